/*
 * Default partition scan interval in milliseconds.
 */
package com.wellebex.jrescloud.common.constants;

public class PartitionConstants {

    /**
     * 分区巡检默认定时巡检时间 30分钟
     */
    public static final long DEFAULT_SCAN_INTERVAL = 30 * 60 * 1000L;
}
