package com.wellebex.jrescloud.middleware.common.model;

/**
 * 错误等级: the one-digit level that ErrorCode.getErrorCode() places between the module code and
 * the five-digit error number.
 */
public enum ErrorLevel {

    ERROR(2);

    private final Integer code;

    ErrorLevel(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
