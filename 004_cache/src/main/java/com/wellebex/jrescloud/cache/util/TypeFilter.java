/*
 * Decides whether a value or class counts as a simple type that TypeConvert handles without JSON.
 */
package com.wellebex.jrescloud.cache.util;

import java.util.HashSet;
import java.util.Set;

/**
 * 类型过滤
 */
public class TypeFilter {
    private static final Set<String> valueTypes = new HashSet<String>();

    static {
        valueTypes.add("java.lang.String");
        valueTypes.add("java.lang.Integer");
        valueTypes.add("java.lang.Long");
        valueTypes.add("java.lang.Double");
        valueTypes.add("java.lang.Boolean");
        valueTypes.add("java.lang.Float");
        valueTypes.add("java.lang.Byte");
        valueTypes.add("java.lang.Character");
    }

    /**
     * Accepts null, and does not include Byte or Character, which the class form accepts.
     */
    public static boolean checkType(final Object item) {
        return item == null || item instanceof String
                || item instanceof Integer || item instanceof Long
                || item instanceof Double || item instanceof Boolean
                || item instanceof Float;
    }

    /**
     * Matches the exact class name, so subclasses and primitive classes such as int.class are not
     * listed; a null class throws.
     */
    public static boolean checkType(final Class<?> type) {
        return valueTypes.contains(type.getName());
    }

}
