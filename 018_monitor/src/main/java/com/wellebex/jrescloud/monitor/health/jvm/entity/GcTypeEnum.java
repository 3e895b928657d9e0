package com.wellebex.jrescloud.monitor.health.jvm.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of a garbage collector, by the name of its GarbageCollectorMXBean.
 */
public enum GcTypeEnum {

    OLD,

    YOUNG;

    private static final Map<String, GcTypeEnum> KNOWN_COLLECTORS = new HashMap<>();

    static {
        KNOWN_COLLECTORS.put("Copy", YOUNG);
        KNOWN_COLLECTORS.put("PS Scavenge", YOUNG);
        KNOWN_COLLECTORS.put("ParNew", YOUNG);
        KNOWN_COLLECTORS.put("G1 Young Generation", YOUNG);
        KNOWN_COLLECTORS.put("MarkSweepCompact", OLD);
        KNOWN_COLLECTORS.put("PS MarkSweep", OLD);
        KNOWN_COLLECTORS.put("ConcurrentMarkSweep", OLD);
        KNOWN_COLLECTORS.put("G1 Old Generation", OLD);
    }

    /**
     * The kind of the named collector; null for a collector that is neither (or unknown).
     */
    public static GcTypeEnum ofName(String collectorName) {
        return collectorName == null ? null : KNOWN_COLLECTORS.get(collectorName.trim());
    }
}
