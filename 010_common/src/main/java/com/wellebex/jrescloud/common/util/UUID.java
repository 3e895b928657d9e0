package com.wellebex.jrescloud.common.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random (version 4) UUIDs from a thread-local generator, without the contention of
 * {@link java.util.UUID#randomUUID()}'s shared secure random.
 */
public final class UUID {

    private UUID() {
    }

    public static java.util.UUID randomUUID() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long msb = (random.nextLong() & 0xffffffffffff0fffL) | 0x0000000000004000L;
        long lsb = (random.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L;
        return new java.util.UUID(msb, lsb);
    }
}
