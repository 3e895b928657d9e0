package com.wellebex.jrescloud.trace.util;

/**
 * Blank checks used by the trace modules. Whitespace-only strings count as blank.
 */
public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
