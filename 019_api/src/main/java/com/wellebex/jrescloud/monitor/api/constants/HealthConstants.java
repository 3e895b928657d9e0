/*
 * Shared string constants for monitoring. It holds the three status values that HealthInfo stores,
 * plus further labels and dotted keys that callers look up by name.
 */
package com.wellebex.jrescloud.monitor.api.constants;

public class HealthConstants {


	/**
	 * HealthInfo starts at STATUS_UNKNOW, and its factories set one of these three values. Callers
	 * must compare statuses by string equality, not by reference.
	 */
	public static final String STATUS_NORMAL = "normal";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_UNKNOW = "unknow";

	public static final String OLD_GEN = "Old Gen";
	public static final String TENURED_GEN = "Tenured Gen";
	public static final String EDEN_GEN = "Eden";
	public static final String SURVIVOR_GEN = "Survivor";
	public static final String META = "Meta";



	public static final String NO_GC = "No GC";
	public static final String MINOR_GC = "minor";


	public static final String WARNING_GC_INFO = "warning_gc_info";
	public static final String WARNING_YOUNG_GC_INFO = "warning_young_gc_info";
	public static final String GC_INFO = "old_gc_info";
	public static final String YOUNG_GC_INFO = "young_gc_info";


	/**
	 * These are dotted property-style keys; no default values are attached to them here.
	 */
	public static final String GC_ALERT_DURATION = "hs.monitor.gc.warn.min.duration";
	public static final String GC_YOUNG_ALERT_DURATION = "hs.monitor.young.gc.warn.min.duration";
	public static final String GC_QUEUE_SIZE = "hs.monitor.gc.queue.size";
	public static final String GC_WARN_QUEUE_SIZE = "hs.monitor.gc.warn.queue.size";
	public static final String GC_KEEP_HOURS = "hs.monitor.gc.remain.hours";
	public static final String GC_SCAN_INTERVAL = "hs.monitor.gc.scan.interval";



}
