package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 日志类型 枚举
 */
@Deprecated
public enum LogTypeEnum {
    // 链路日志, the same "type" value the JSON trace segments carry
    TRACE("1");

    private final String type;

    LogTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
