package com.wellebex.jrescloud.mq.util;

import java.util.UUID;

/**
 * Names of temporary broker objects.
 */
public class NameUtil {

    private NameUtil() {
    }

    /**
     * A name that no other call returns: the prefix followed by a random UUID.
     */
    public static String getAnonymousName(String prefix) {
        return prefix + UUID.randomUUID();
    }
}
