package com.wellebex.jrescloud.middleware.common.utils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * 雪花算法id: 41 bits of milliseconds since EPOCH, 10 bits of worker id (from the host name and
 * the process id), 12 bits of sequence within the millisecond. Ids of one process only grow.
 */
public class SnowFlakeHelper {

    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z

    private static final long WORKER_BITS = 10L;

    private static final long SEQUENCE_BITS = 12L;

    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static final long WORKER_ID = workerId();

    private static long lastTimestamp = -1L;

    private static long sequence = 0L;

    public static synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            // the clock went back: keep counting on the last timestamp
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // this millisecond is used up: wait for the next one
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
    }

    private static long workerId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        String seed = host + "@" + ManagementFactory.getRuntimeMXBean().getName();
        return (seed.hashCode() & 0x7fffffff) % (1L << WORKER_BITS);
    }
}
