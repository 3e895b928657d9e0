/*
 * Compares classes after mapping each primitive type to its wrapper class, so a primitive counts
 * as equal to its boxed form.
 */
package com.wellebex.jrescloud.rpc.def.util;

public class TypeUtils {
    /**
     * int.class and Integer.class compare equal; a primitive and a different wrapper do not.
     */
    public static boolean equals(Class<?> src, Class<?> target) {
        Class<?> newSrc = getWrapperClass(src);
        Class<?> newTarget = getWrapperClass(target);
        return newSrc.equals(newTarget);
    }

    /**
     * 获取原始类型的包装类型。
     * @param src
     * @return
     */
    public static Class<?> getWrapperClass(Class<?> src) {
        return src.isPrimitive() ? src == int.class ? Integer.class: src == short.class ? Short.class : src == long.class ? Long.class : src == byte.class ? Byte.class: src == float.class ? Float.class : src == double.class ? Double.class : src == char.class ? Character.class : src == boolean.class ? Boolean.class : src : src;
    }
}
