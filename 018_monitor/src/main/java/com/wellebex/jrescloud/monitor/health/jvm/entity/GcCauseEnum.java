/*
 * Maps raw garbage-collection cause strings to a small set of categories, each carrying a Chinese
 * description. Callers pass a cause name to ofName, which looks it up in a fixed static table and
 * falls back to UNKOWN. GcDetail uses the result to replace a recognised cause with its category
 * description.
 */
package com.wellebex.jrescloud.monitor.health.jvm.entity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * JVM GC原因分类
 */
public enum GcCauseEnum {
    /**
     * jvm老年代空间没有足够内存用于分配导致的gc
     */
    INSUFFICIENT_MEMORY("JVM老年代空间没有足够内存用于分配导致的gc"),

    /**
     * jvm元数据空间没有足够内存用于分配导致的gc
     */
    METADATA_INSUFFICIENT_MEMORY("JVM元数据空间没有足够内存用于分配导致的gc"),

    /**
     * G1中新建了大量大对象，没有足够的内存用于分配导致的gc
     */
    LARGE_ELEMENT("G1中新建大量大对象,没有足够内存用于分配导致的gc"),

    /**
     * CMS回收器老年代空间不足导致的gc
     */
    CMS_GENERATION_FULL("CMS回收器执行回收时，由于碎片过多、对象过大或者触发回收的比例设置过小时导致的gc"),

    /**
     * 频繁FullGc，可能是对象创建频繁、jvm参数不合理、元数据空间使用异常或者空间不足等导致
     */
    FREQUENT_GC("频繁FullGc,可能是对象创建频繁、jvm参数不合理、元数据空间使用异常或者空间不足等导致"),

    /**
     * 主动调用System.gc()导致的gc
     */
    SYSTEM_GC("主动调用System.gc()方法导致的gc"),

    /**
     * jvm分析工具导致的gc
     */
    TOOL_GC("使用JVM分析工具导致的gc"),

    /**
     * JVM内部逻辑执行导致的gc或停顿
     */
    JVM_INTERNAL("JVM内部逻辑执行时导致的停顿,例对象拷贝整理"),

    /**
     * 默认的未知情况
     */
    UNKOWN("未知")
    ;

    /**
     * Human-readable text returned by getDescription; GcDetail stores it in place of the raw cause
     * when the cause is recognised.
     */
    private final String description;

    /**
     * Keys must match the cause string exactly, case and spacing included. Several keys can share
     * one category, e.g. both "Allocation Failure" and "Tenured Generation Full" map to
     * INSUFFICIENT_MEMORY. The table is filled once when the enum class initialises and is never
     * exposed outside the enum.
     */
    private static final Map<String, GcCauseEnum> KNOWN_GC_CAUSE = new HashMap<String, GcCauseEnum>() {{
        put("Allocation Failure", INSUFFICIENT_MEMORY);
        put("Tenured Generation Full", INSUFFICIENT_MEMORY);
        put("Old Generation Too Full To Scavenge", INSUFFICIENT_MEMORY);
        put("Metadata GC Threshold", METADATA_INSUFFICIENT_MEMORY);
        put("G1 Humongous Allocation", LARGE_ELEMENT);
        put("CMS Generation Full", CMS_GENERATION_FULL);
        put("FullGCAlot", FREQUENT_GC);
        put("Ergonomics", FREQUENT_GC);
        put("System.gc()", SYSTEM_GC);
        put("GCLocker Initiated GC", JVM_INTERNAL);
        put("WhiteBox Initiated Young GC", JVM_INTERNAL);
        put("WhiteBox Initiated Concurrent Mark", JVM_INTERNAL);
        put("WhiteBox Initiated Full GC", JVM_INTERNAL);
        put("Metadata GC Clear Soft References", JVM_INTERNAL);
        put("CMS Initial Mark", JVM_INTERNAL);
        put("CMS Final Remark", JVM_INTERNAL);
        put("CMS Concurrent Mark", JVM_INTERNAL);
        put("Old Generation Expanded On Last Scavenge", JVM_INTERNAL);
        put("G1 Evacuation Pause", JVM_INTERNAL);
        put("Allocation Profiler", TOOL_GC);
        put("JvmtiEnv ForceGarbageCollection", TOOL_GC);
        put("Heap Inspection Initiated GC", TOOL_GC);
        put("Heap Dump Initiated GC", TOOL_GC);
        put("Diagnostic Command", TOOL_GC);
    }};

    GcCauseEnum(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null or empty input returns UNKOWN before the lookup. Any other name absent from the table,
     * such as "allocation failure" in lower case, also yields UNKOWN through getOrDefault.
     */
    public static GcCauseEnum ofName(String name) {
        if (StringUtils.isEmpty(name)) {
            return UNKOWN;
        }

        return KNOWN_GC_CAUSE.getOrDefault(name, UNKOWN);
    }
}
