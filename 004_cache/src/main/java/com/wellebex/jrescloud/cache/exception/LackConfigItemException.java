/*
 * Signals a missing or invalid configuration item; it can be raised only through the static
 * lackConfigItem, which always throws.
 */
package com.wellebex.jrescloud.cache.exception;

/**
 * 配置项缺失
 */
public class LackConfigItemException extends BaseCacheException {

    private LackConfigItemException(String msg) {
        super(msg);
    }

    public static final void lackConfigItem(String msg) {
        throw new LackConfigItemException(msg);
    }

}
