/*
 * Operation types the logger endpoint accepts, each paired with the word a caller sends in the
 * type parameter. ofType turns that word into a constant, and invoke switches on the result.
 */
package com.wellebex.jrescloud.monitor.health.log;

import com.wellebex.jrescloud.common.util.StringUtils;

public enum LoggerOperationEnum {

    CHANGE("change"),
    RESET("reset"),
    QUERY("query"),
    ADD("add"),
    DELETE("delete"),
    RESET_LEVEL("resetLevel");

    /**
     * operation type
     */
    private final String type;

    LoggerOperationEnum(String type) {
        this.type = type;
    }

    /**
     * Convert operation type string into LoggerOperationEnum.
     *
     * @param value string value.
     * @return the corresponding LoggerOperationEnum
     */
    public static LoggerOperationEnum ofType(String value) {
        // Matching trims the value and ignores case, so " Change " gives CHANGE and "resetlevel"
        // gives RESET_LEVEL. An empty value means QUERY, and any other word throws.
        if (StringUtils.isEmpty(value)) {
            return QUERY;
        }
        if (CHANGE.type.equalsIgnoreCase(value.trim())) {
            return CHANGE;
        }
        if (ADD.type.equalsIgnoreCase(value.trim())) {
            return ADD;
        }
        if (DELETE.type.equalsIgnoreCase(value.trim())) {
            return DELETE;
        }
        if (RESET.type.equalsIgnoreCase(value.trim())) {
            return RESET;
        }
        if (QUERY.type.equalsIgnoreCase(value.trim())) {
            return QUERY;
        }
        if (RESET_LEVEL.type.equalsIgnoreCase(value.trim())) {
            return RESET_LEVEL;
        }
        throw new IllegalArgumentException("Not supported operation type!");
    }

}
