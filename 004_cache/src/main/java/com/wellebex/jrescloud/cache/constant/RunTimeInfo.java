/*
 * Label strings naming runtime metrics, such as command rate, memory use and hit rate, and
 * instance traits, such as role, replica count and persistence.
 */
package com.wellebex.jrescloud.cache.constant;

public class RunTimeInfo {
    public static String OPS = "ops"; //每秒执行多少次命令
    public static String MEMORY = "memory"; //内存消耗百分比
    public static String CPU = "cpu";
    public static String KEY = "key"; //redis中key的个数
    public static String UPTIME = "uptime"; //运行时间
    public static String MEMHITS = "memHits"; //命中率

    public static String PERSONALITY = "personality"; //redis功能是缓存还是存储
    public static String REPLICATION = "replication"; //副本数
    public static String PERSISTENCE = "persistence"; //持久化
}
