package com.wellebex.jrescloud.common.util;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {

    private RandomUtils() {
    }

    public static Long nextLong() {
        return ThreadLocalRandom.current().nextLong();
    }
}
