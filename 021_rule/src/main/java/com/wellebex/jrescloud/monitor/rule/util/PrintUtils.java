/*
 * Turns any object into JSON text with the ObjectMapper from JsonUtils. It returns an empty string
 * for null input or on any serialization exception.
 */
package com.wellebex.jrescloud.monitor.rule.util;

import com.wellebex.jrescloud.common.util.JsonUtils;

public class PrintUtils {

    public static String print(Object input) {
        try {
            if (null == input) {
                return "";
            }
            return JsonUtils.getObjectMapper().writeValueAsString(input);
        } catch (Exception e) {
            return "";
        }
    }

}
