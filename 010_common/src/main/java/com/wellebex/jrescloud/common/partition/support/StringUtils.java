/*
 * Null-tolerant blank checks for strings; trim() removes only characters up to the space
 * character, so other Unicode whitespace counts as content.
 */
package com.wellebex.jrescloud.common.partition.support;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
