/*
 * Validation helpers that raise LackConfigItemException with the caller's message when a
 * configuration value is empty or is not all digits.
 */
package com.wellebex.jrescloud.cache.util;

import com.wellebex.jrescloud.cache.exception.LackConfigItemException;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.regex.Pattern;

/**
 * 配置项校验器
 */
public class ConfigItemChecker {
    /**
     * Matches digits only, but also the empty string, which is why isNumber checks emptiness
     * first: "" and "12a" fail while "6379" passes.
     */
    public static final Pattern NUMBER = Pattern.compile("^\\d*$");

    public static void checkStr(String item, String msg) {
        if(StringUtils.isEmpty(item)) {
            LackConfigItemException.lackConfigItem(msg);
        }
    }

    public static void checkNumber(String item, String msg) {
        if(!isNumber(item)){
            LackConfigItemException.lackConfigItem(msg);
        }
    }

    public static boolean isNumber(String item)  {
        return StringUtils.isNotEmpty(item) && NUMBER.matcher(item).matches();
    }
}
