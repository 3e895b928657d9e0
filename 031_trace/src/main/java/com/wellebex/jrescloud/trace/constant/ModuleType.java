/*
 * Pairs each of the four module kinds with a short code and a Chinese description; both values are
 * fixed per constant and exposed only through getters.
 */
package com.wellebex.jrescloud.trace.constant;

/**
 * Module type
 */
@Deprecated
public enum ModuleType {
    CLIENT_SEND("CS", "客户端发送"),
    CLIENT_RECEIVE("CR", "客户端应答"),
    SERVER_SEND("SS", "服务端应答"),
    SERVER_RECEIVE("SR", "服务端接收");

    private final String type;
    private final String desc;

    ModuleType(String type, String desc) {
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
