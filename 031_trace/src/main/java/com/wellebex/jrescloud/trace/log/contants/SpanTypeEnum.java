/*
 * Lists the kinds of traced operation (message, proc, database and cache), each with a numeric
 * code string and a Chinese description, exposed through read-only getters.
 */
package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 操作类型 枚举
 */
@Deprecated
public enum SpanTypeEnum {
    // 消息
    MSG("0", "消息处理"),

    // proc
    PROC("1", "proc处理"),

    // 数据库
    DB("2", "数据库处理"),

    // 缓存
    CACHE("3", "缓存处理");

    private final String type;
    private final String desc;

    SpanTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
