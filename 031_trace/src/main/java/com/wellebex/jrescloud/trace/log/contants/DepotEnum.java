/*
 * Pairs the request-side and response-side depth markers with their code strings and Chinese
 * descriptions, fixed per constant and read through getters.
 */
package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 链路、层次 枚举
 */
@Deprecated
public enum DepotEnum {
    // 请求时深度
    REQ("r0", "请求时深度"),
    // 响应时深度
    RES("a0", "响应时深度");

    private final String depot;
    private final String desc;

    DepotEnum(String depot, String desc) {
        this.depot = depot;
        this.desc = desc;
    }

    public String getDepot() {
        return depot;
    }

    public String getDesc() {
        return desc;
    }
}
