package com.wellebex.jrescloud.common.util;

/**
 * Per-thread sequence of log indexes within one trace: 1, 2, 3, ... until {@link #remove()}.
 */
public final class LogIndexGenerator {

    private static final ThreadLocal<LogIndexGenerator> CURRENT = ThreadLocal.withInitial(LogIndexGenerator::new);

    private int idx;

    private LogIndexGenerator() {
    }

    public static LogIndexGenerator get() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    public int nextIdx() {
        return ++idx;
    }
}
