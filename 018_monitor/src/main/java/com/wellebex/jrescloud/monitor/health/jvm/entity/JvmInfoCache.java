/*
 * Holds the JVM health state in static fields shared by the whole process. A scan sets the
 * generation and collector names, the GC totals and the initialized flag, and each GC is passed to
 * addGcInfo, which appends it to a bounded deque of its kind and, when it is slow, to a warning
 * deque as well. toInfoMap first drops entries older than the remain hours and then returns copies
 * of the four deques with the names and totals. Every setting is read when it is used, so a change
 * takes effect on the next add or read.
 */
package com.wellebex.jrescloud.monitor.health.jvm.entity;

import com.wellebex.jrescloud.monitor.api.constants.HealthConstants;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the JVM health check reports: the generations and collectors found, their GC totals, and
 * the recent GCs of each kind, with those lasting at least the alert duration kept apart as
 * warnings. Each list holds at most its queue size and nothing older than the remain hours.
 */
public class JvmInfoCache {

    /**
     * Alert thresholds use the same unit as GcDetail.getGcDurationOrigin and are compared with >=.
     * With the young default of 200, a young GC of 200 is a warning and one of 199 is not.
     */
    private static volatile long alertGcDuration = 3000L;
    private static volatile long alertYoungGcDuration = 200L;
    /**
     * Only stored and returned through the accessors below; nothing in this class reads it.
     */
    private static volatile long scanInterval = 10 * 1000L;
    /**
     * Read on every expire call, so a change applies at the next toInfoMap. With 0, the limit is
     * the current moment and every entry that occurred before it is dropped.
     */
    private static volatile int remainHours = 24;
    /**
     * 3 * 1024 = 3072 entries per GC deque. The bound is read on each append, so lowering it trims
     * a deque only when the next GC of that kind is added.
     */
    private static volatile int gcQueueSize = 3 * 1024;
    private static volatile int warnQueueSize = 10;

    private static volatile boolean initialized = false;

    private static volatile String oldGenName;
    private static final List<String> youngGenNames = new CopyOnWriteArrayList<>();
    private static final List<String> allGenNames = new CopyOnWriteArrayList<>();

    private static volatile String oldGcCollectorName;
    private static volatile long oldGcTotalTime;
    private static volatile long oldGcTotalCounts;
    private static volatile String youngGcCollectorName;
    private static volatile long youngGcTotalTime;
    private static volatile long youngGcTotalCounts;

    /**
     * Oldest entry at the head, newest at the tail. A warning deque holds the same GcDetail
     * objects as its main deque, not copies, and keeps them after the main deque has trimmed them.
     */
    private static final ConcurrentLinkedDeque<GcDetail> oldGcs = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<GcDetail> warningOldGcs = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<GcDetail> youngGcs = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<GcDetail> warningYoungGcs = new ConcurrentLinkedDeque<>();

    /**
     * Records one GC; it is also a warning when it lasted at least the alert duration of its kind.
     */
    public static void addGcInfo(GcDetail detail, boolean isOldGc) {
        // The threshold is chosen by kind: alertGcDuration for old GCs and alertYoungGcDuration
        // for young ones.
        long alert = isOldGc ? alertGcDuration : alertYoungGcDuration;
        append(isOldGc ? oldGcs : youngGcs, detail, gcQueueSize);
        // The detail always goes into the main deque first; the warning deque is an extra entry,
        // not a move.
        if (detail.getGcDurationOrigin() >= alert) {
            append(isOldGc ? warningOldGcs : warningYoungGcs, detail, warnQueueSize);
        }
    }

    private static void append(ConcurrentLinkedDeque<GcDetail> queue, GcDetail detail, int maxSize) {
        // Append at the tail, then poll from the head until the bound holds. With maxSize 2 and a
        // third entry added, the size is 3, so the oldest is polled and 2 remain. Math.max turns a
        // negative size into 0, which empties the deque.
        queue.addLast(detail);
        while (queue.size() > Math.max(maxSize, 0)) {
            queue.pollFirst();
        }
    }

    /** drops the GCs that occurred more than remainHours ago */
    private static void expire(ConcurrentLinkedDeque<GcDetail> queue) {
        // The limit is computed once per call. isBefore is strict, and a detail without an occur
        // time never expires.
        LocalDateTime limit = LocalDateTime.now().minusHours(remainHours);
        queue.removeIf(d -> d.getOccurTime() != null && d.getOccurTime().isBefore(limit));
    }

    /**
     * old_gc_info and young_gc_info, each with the collector, generation(s), totals, the recent
     * GCs and (under warning_gc_info / warning_young_gc_info) the slow ones.
     */
    public static Map<String, Object> toInfoMap() {
        // Expiry happens only here, when the data is read. addGcInfo never expires entries, so old
        // entries stay in the deques until the next toInfoMap.
        for (ConcurrentLinkedDeque<GcDetail> queue : List.of(oldGcs, warningOldGcs, youngGcs, warningYoungGcs)) {
            expire(queue);
        }
        Map<String, Object> old = new LinkedHashMap<>();
        old.put("collector_name", oldGcCollectorName);
        old.put("gen_name", oldGenName);
        // total_time is a string with "ms" appended, while total_counts stays a number.
        old.put("total_time", oldGcTotalTime + "ms");
        old.put("total_counts", oldGcTotalCounts);
        // New deques give the caller a snapshot that later appends and expiries do not change; the
        // GcDetail elements themselves are shared.
        old.put("recent_gc", new ConcurrentLinkedDeque<>(oldGcs));
        old.put(HealthConstants.WARNING_GC_INFO, new ConcurrentLinkedDeque<>(warningOldGcs));

        Map<String, Object> young = new LinkedHashMap<>();
        young.put("collector_name", youngGcCollectorName);
        // The old part has a single gen_name, but the young part lists every young generation name
        // under gen_names, as a copy.
        young.put("gen_names", new ArrayList<>(youngGenNames));
        young.put("total_time", youngGcTotalTime + "ms");
        young.put("total_counts", youngGcTotalCounts);
        young.put("recent_gc", new ConcurrentLinkedDeque<>(youngGcs));
        young.put(HealthConstants.WARNING_YOUNG_GC_INFO, new ConcurrentLinkedDeque<>(warningYoungGcs));

        Map<String, Object> info = new LinkedHashMap<>();
        info.put(HealthConstants.GC_INFO, old);
        info.put(HealthConstants.YOUNG_GC_INFO, young);
        return info;
    }

    public static void addGenName(String name) {
        // Duplicates are skipped, so repeated scans do not grow the list.
        if (!allGenNames.contains(name)) {
            allGenNames.add(name);
        }
    }

    public static void addYoungGenName(String name) {
        if (!youngGenNames.contains(name)) {
            youngGenNames.add(name);
        }
    }

    public static List<String> getAllGenNames() {
        // Returns the live list itself, not a copy.
        return allGenNames;
    }

    public static List<String> getYoungGenNames() {
        return youngGenNames;
    }

    public static String getOldGenName() {
        return oldGenName;
    }

    public static void setOldGenName(String name) {
        oldGenName = name;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markAsInitialized() {
        initialized = true;
    }

    public static long getScanInterval() {
        return scanInterval;
    }

    public static void setScanInterval(long interval) {
        scanInterval = interval;
    }

    public static void setAlertGcDuration(long duration) {
        alertGcDuration = duration;
    }

    public static void setAlertYoungGcDuration(long duration) {
        alertYoungGcDuration = duration;
    }

    public static void setRemainHours(int hours) {
        remainHours = hours;
    }

    public static void setGcQueueSize(int size) {
        gcQueueSize = size;
    }

    public static void setWarnQueueSize(int size) {
        warnQueueSize = size;
    }

    public static void setOldGcCollectorName(String name) {
        oldGcCollectorName = name;
    }

    public static void setOldGcTotalTime(long time) {
        oldGcTotalTime = time;
    }

    public static void setOldGcTotalCounts(long counts) {
        oldGcTotalCounts = counts;
    }

    public static void setYoungGcCollectorName(String name) {
        youngGcCollectorName = name;
    }

    public static void setYoungGcTotalTime(long time) {
        youngGcTotalTime = time;
    }

    public static void setYoungGcTotalCounts(long counts) {
        youngGcTotalCounts = counts;
    }
}
