/*
 * Enumerates middleware modules, each pairing a numeric code with a descriptive name.
 */
package com.wellebex.jrescloud.middleware.common.constants;

/**
 * 各中间件全局模块编码
 */
public enum MiddlewareGlobalModelCode {
    HSDTS_MYSQL(1, "斗转星移mysql"),
    HSDTS_ORACLE(2, "斗转星移oracle"),
    HS_LOCALCACHE(3, "UF3极速缓存"),
    HS_DBPROXY(4, "数据库代理(服务端)"),
    HS_MQ(5, "消息中间件"),
    HS_CONFIG(6, "配置中心"),
    HS_CACHE(7, "redis缓存"),
    HS_FILE(8, "分布式文件"),
    HS_FMS(9, "分布式文件管理系统"),
    HS_DBAGENT(10, "数据库代理(客户端)"),
    ;

    /**
     * Boxed Integer; the codes are distinct and run from 1 to 10 in declaration order.
     */
    private Integer code;
    private String name;

    MiddlewareGlobalModelCode(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
