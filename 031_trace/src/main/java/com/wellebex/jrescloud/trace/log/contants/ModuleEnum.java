/*
 * Marks the four points a traced call passes: client send, server receive, client reply, server
 * reply; each code equals its constant's name.
 */
package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 节点标识 枚举
 */
@Deprecated
public enum ModuleEnum {
    // 客户端发送
    CS("CS"),
    // 服务端接收
    SR("SR"),
    // 客户端应答
    CR("CR"),
    // 服务端应答
    SS("SS");

    private final String module;

    ModuleEnum(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }
}
