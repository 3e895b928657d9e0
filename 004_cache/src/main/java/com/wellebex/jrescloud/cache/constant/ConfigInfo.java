/*
 * Holds the property names and key labels the cache module uses to describe a Redis setup, plus a
 * check that reads the trace switch from configuration.
 */
package com.wellebex.jrescloud.cache.constant;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

public class ConfigInfo {

    public static String OS = "os"; //操作系统
    public static String VERSION = "version"; //版本
    public static String PORT = "port"; //连接端口
    public static String ROLE = "role"; // hs or open
    public static String MODE = "mode"; // single,cluser,sentinel
    public static String PERSONALITY = "personality"; // cache or store
    public static String REPLICANUM = "replicaNum"; // replication
    public static String PREFIX_ENABLE = "hs.cache.prefix"; //key前加前缀
    public static String CONFIG = "hs.cache.config";
    public static String CONFIG_TRACE = CONFIG + ".trace";  //分布式跟踪开关
    /**
     * Returns true only when the value under hs.cache.config.trace equals "true" ignoring case, so
     * "TRUE" turns tracing on while an empty or any other value leaves it off.
     */
    public static final boolean traceEnabled() {
        String trace = ConfigUtils.get(CONFIG_TRACE);
        return StringUtils.isNotEmpty(trace) && Boolean.TRUE.toString().equalsIgnoreCase(trace);
    }
    public static String UTF8 = "utf-8";
    public static String RIGHTBRACKET = "]";
}
