/*
 * Creates an object from a class name through its no-argument constructor, and returns null
 * instead of throwing on any failure.
 */
package com.wellebex.jrescloud.registry.util;

import com.wellebex.jrescloud.common.util.StringUtils;

public class ClassUtils {
    /**
     * 根据类名创建实例，失败时返回 null
     *
     * @param className class name
     * @param <T>       instance type
     * @return 新实例或 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        // A null or empty name returns null without touching the class loader.
        if (StringUtils.isNotEmpty(className)) {
            try {
                Class<?> clazz = Class.forName(className);
                if (clazz == null) {
                    return null;
                }
                // The cast is unchecked, so a wrong type fails only where the caller assigns the
                // result.
                return (T) clazz.newInstance();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
