/*
 * Classifies values by their exact runtime class, using a lookup table, to decide whether they can
 * become a long metric value and how. toLong performs the conversion and falls back to 0.
 * shouldBeIgnored rejects field or key names that contain "time" in any letter case.
 * MetricConvertUtils uses these checks to decide which values become leaves and which strings go
 * into prefixes.
 */
package com.wellebex.jrescloud.monitor.prometheus.util;

import com.wellebex.jrescloud.common.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 用于类型转换的工具类
 */
public class MetricClassUtils {

    /**
     * Two flags per class: isLongConvertable means a value of that class yields a metric, and
     * isSimpleToLong means toLong may parse its toString text directly.
     */
    public static class MetricClassMetadata {

        // 是否可以转换为long
        private boolean isLongConvertable;

        // 是否可以直接简单转换为long
        private boolean isSimpleToLong;

        public MetricClassMetadata(boolean isLongConvertable, boolean isSimpleToLong) {
            this.isLongConvertable = isLongConvertable;
            this.isSimpleToLong = isSimpleToLong;
        }

        public boolean isLongConvertable() {
            return isLongConvertable;
        }

        public void setLongConvertable(boolean longConvertable) {
            isLongConvertable = longConvertable;
        }

        public boolean isSimpleToLong() {
            return isSimpleToLong;
        }

        public void setSimpleToLong(boolean simpleToLong) {
            isSimpleToLong = simpleToLong;
        }
    }

    /**
     * Keyed by exact class, so a subclass of a listed type is not found. Boolean, Byte, Character,
     * String and AtomicBoolean count as primitive but are not convertible, so they never yield a
     * value.
     */
    private static final Map<Class, MetricClassMetadata> PRIMITIVE_WRAPPER_TYPE_MAP = new HashMap<Class, MetricClassMetadata>(8);

    private static final Set<String> PREFIX_IGNORE_FIELDS = new HashSet<>();

    static {
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Boolean.class, new MetricClassMetadata(false, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Byte.class, new MetricClassMetadata(false, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Character.class, new MetricClassMetadata(false, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Double.class, new MetricClassMetadata(true, true));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Float.class, new MetricClassMetadata(true, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Integer.class, new MetricClassMetadata(true, true));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Long.class, new MetricClassMetadata(true, true));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(Short.class, new MetricClassMetadata(true, true));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(BigDecimal.class, new MetricClassMetadata(true, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(BigInteger.class, new MetricClassMetadata(true, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(String.class, new MetricClassMetadata(false, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(AtomicLong.class, new MetricClassMetadata(true, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(AtomicInteger.class, new MetricClassMetadata(true, false));
        PRIMITIVE_WRAPPER_TYPE_MAP.put(AtomicBoolean.class, new MetricClassMetadata(false, false));

        // The check uses contains, not startsWith, so "startTime", "timeout" and "runtimeMs" are
        // all ignored.
        PREFIX_IGNORE_FIELDS.add("time");
    }

    /**
     * 判断属性名是否需要被忽略, 忽略返回true
     *
     * @param inputName
     * @return
     */
    public static boolean shouldBeIgnored(String inputName){
        if(StringUtils.isEmpty(inputName)){
            return false;
        }

        // The name is lowercased before matching, so "TimeStamp" also matches "time".
        for(String key: PREFIX_IGNORE_FIELDS){
            if(inputName.toLowerCase().contains(key)){
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否为是基本类型或基本类型的包装类
     *
     * @param input
     * @return
     */
    public static boolean isPrimitive(Object input) {
        return (null != input && (input.getClass().isPrimitive() || PRIMITIVE_WRAPPER_TYPE_MAP.containsKey(input.getClass())));
    }

    /**
     * 判断数据是否可以转换long
     *
     * @param input
     * @return
     */
    public static boolean isLongConvertable(Object input) {
        // isPrimitive runs first, which ensures the table lookup finds an entry before
        // isLongConvertable is read from it.
        return isPrimitive(input) && PRIMITIVE_WRAPPER_TYPE_MAP.get(input.getClass()).isLongConvertable();
    }

    /**
     * 判断数据可以转为long，不需要拼接字符串
     *
     * @param input
     * @return
     */
    public static boolean isSimpleToLong(Object input) {
        return isLongConvertable(input) && PRIMITIVE_WRAPPER_TYPE_MAP.get(input.getClass()).isSimpleToLong();
    }

    /**
     * Branches are tried in order: Double and Float are truncated, Integer, Long and Short are
     * parsed from their text, BigDecimal and BigInteger go through their text, and the atomics are
     * read. Any other type, or any exception, gives 0. Example: Float 3.9f becomes 3.
     */
    public static Long toLong(Object input) {
        if (null == input) {
            return 0l;
        }

        try {
            // Double的字符串形式带小数点, 无法直接解析为long
            if (input instanceof Double) {
                return ((Double) input).longValue();
            }

            if (MetricClassUtils.isSimpleToLong(input)) {
                // For example, Short 12 gives "12", which parses to 12.
                return Long.parseLong(input.toString() + "");
            }

            if (input instanceof BigDecimal) {
                // Any fraction is truncated toward zero, and an out-of-range value throws, so the
                // catch returns 0. So 2 and 2.0 give 2, while 1.5 gives 1.
                return Long.parseLong(((BigDecimal) input).toBigInteger().toString());
            }

            if (input instanceof BigInteger) {
                // A value outside the long range, such as 2^63, makes parseLong throw, and the
                // catch returns 0.
                return Long.parseLong(((BigInteger) input).toString());
            }

            if (input instanceof AtomicInteger) {
                return Long.valueOf(((AtomicInteger) input).get());
            }

            if (input instanceof AtomicLong) {
                return ((AtomicLong) input).get();
            }

            if (input instanceof Float) {
                return ((Float) input).longValue();
            }

        } catch (Exception e) {
            return 0l;
        }

        return 0l;
    }
}
