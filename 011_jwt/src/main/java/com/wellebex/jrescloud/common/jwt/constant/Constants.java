package com.wellebex.jrescloud.common.jwt.constant;

/**
 * @Description: 请求相关类静态常量类
 */
public class Constants {
    public static final String JWT_SECRET = "hs.auth.jwt.secret";
    /**
     * jwt 功能开关
     */
    public static final String JWT_ENABLE = "hs.auth.jwt.enable";
    /**
     * jwt 功能跳过路径，多条path以,或;分隔。支持 Ant 风格通配符
     */
    public static final String JWT_SKIP = "hs.auth.jwt.skip";
    /**
     * jwt 默认跳过 monitor 相关请求 默认 true  即跳过
     */
    public static final String JWT_SKIP_MONITOR = "hs.auth.jwt.skip.monitor";
    /**
     * jwt 默认跳过其他 httpPath 相关请求 默认 false 即不跳过
     */
    public static final String JWT_SKIP_HTTP = "hs.auth.jwt.skip.http";
    /**
     * 自定义监控地址
     */
    public static final String JWT_EXTRA_MONITOR_PATH = "hs.auth.jwt.extra.monitor";

}
