package com.wellebex.jrescloud.trace.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Trace id generation.
 */
public class IDUtils {

    /**
     * A random UUID without dashes followed by 16 lowercase hex digits of a random long, 48
     * characters in all.
     */
    public static String generatorTraceId() {
        return UUID.randomUUID().toString().replace("-", "")
                + String.format("%016x", ThreadLocalRandom.current().nextLong());
    }
}
