/*
 * Flattens any object into metric names mapped to long values by recursion. Maps recurse per key
 * and collections per index. Number-like values become leaves. Other objects are walked by
 * reflection over their declared non-static fields. Because metrics cannot hold strings, the
 * string values of a map or object are added to the name prefix through detailToPrefix.
 * objectToMetricsWithTags then moves each flattened name into a single "desc" tag. A per-thread
 * identity set stops an object from being walked again while it is still being converted higher
 * up.
 */
package com.wellebex.jrescloud.monitor.prometheus.util;

import com.wellebex.jrescloud.common.util.StringUtils;

import io.micrometer.core.instrument.Tags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricConvertUtils {

    public static final Logger logger = LoggerFactory.getLogger(MetricConvertUtils.class);

    public static final String DOT = ".";

    /**
     * The objects whose fields this thread is converting, by identity.
     */
    private static final ThreadLocal<Set<Object>> VISITING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * 空字符串转换
     *
     * @param input
     * @return
     */
    public static String toNotNullValue(String input) {
        return StringUtils.isEmpty(input) ? "" : input;
    }


    /**
     * 单条数据转为Metric
     *
     * @param metricName
     * @param input
     * @return
     */
    public static Map<Tags, Long> objectToMetricsWithTags(String metricName, Object input) {
        Map<Tags, Long> metricsWithTags = new HashMap<>();

        try {
            // Example: name "pool" and input {name:"db", active:3}. detailToPrefix turns the
            // prefix into "pool.db". The "name" entry is a String and yields nothing, while
            // "active" yields "pool.db.active"=3, which becomes tag desc=pool.db.active.
            final Map<String, Long> metrics = objectToMetrics(input, new StringBuilder(metricName));
            for (Map.Entry<String, Long> entry : metrics.entrySet()) {
                metricsWithTags.put(toTags(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            logger.warn("数据转为维度失败", e);
        }

        return metricsWithTags;
    }

    /**
     * 将描述性字符串放到tag上展示
     *
     * @param key
     * @return
     */
    protected static Tags toTags(String key) {
        // Each value carries only this one tag, so values of one metric name differ only by the
        // desc text.
        return Tags.concat(Tags.empty(), "desc", null == key ? "" : key);
    }

    /**
     * 吧对象转换为指标, 简单类型直接做log
     * 其余类型逐步递归转换
     * 方法内需控制数量大小
     *
     * @param input
     * @param inputPrefixBuilder
     * @return
     */
    public static Map<String, Long> objectToMetrics(Object input, StringBuilder inputPrefixBuilder) {
        final Map<String, Long> subMetrics = new HashMap<>();

        try {
            if (null == input) {
                return subMetrics;
            }

            // 确定前缀
            StringBuilder prefix = (null == inputPrefixBuilder ? new StringBuilder() : inputPrefixBuilder);
            // A trailing dot is trimmed so that appending DOT below does not produce "a..b".
            prefix = (prefix.toString().endsWith(DOT) ? new StringBuilder(prefix.toString().substring(0, prefix.length() - 1)) : prefix);

            // Map类型
            if (input instanceof Map) {
                // Each child gets its own copy of prefix, so segments added for one entry or field
                // do not leak into its siblings.
                prefix.append(detailToPrefix(input, prefix.toString()));

                try {
                    // A non-String key throws when it is appended, and the catch ends the loop
                    // while keeping entries already converted.
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) input).entrySet()) {
                        subMetrics.putAll(objectToMetrics(entry.getValue(), new StringBuilder(prefix).append(DOT).append(entry.getKey())));
                    }
                } catch (Exception e) {
                    logger.warn("前缀: {} 无法支持的转换的map类型, map类型key必须为string, 实际map类型为: {}, {}",
                            prefix.toString(), input.getClass(), e.getMessage());
                }

                return subMetrics;
            }

            // 列表模式
            if (input instanceof Collection) {
                // Indexes follow iteration order. For example, the list [5,7] under "q" gives
                // "q.0"=5 and "q.1"=7.
                int idx = 0;
                for (Object it : (Collection) input) {
                    subMetrics.putAll(objectToMetrics(it, new StringBuilder(prefix).append(DOT).append(idx++)));
                }

                return subMetrics;
            }


            // 基本类型及包装类
            if (MetricClassUtils.isPrimitive(input)) {
                // 可以转换为long类型,不需要拼接其它字符串
                if (MetricClassUtils.isLongConvertable(input)) {
                    try {
                        subMetrics.put(prefix.toString(), MetricClassUtils.toLong(input));
                    } catch (Exception e) {
                        logger.warn("前缀: {} 虽然是数值类型 {},但转换成long时报错, {}",
                                prefix.toString(), prefix.getClass(), e.getMessage());
                    }
                }

                // Non-convertible primitives such as String or Boolean add no entry here; Strings
                // reach the name only through the parent's detailToPrefix.
                return subMetrics;
            }

            // 其余复杂类型
            final Field[] fields = input.getClass().getDeclaredFields();

            // 特殊字段值补充
            prefix.append(detailToPrefix(input, prefix.toString()));

            // An object that is already being converted further up (a back-reference) adds nothing.
            if (!VISITING.get().add(input)) {
                return subMetrics;
            }
            try {
                for (Field field : fields) {
                    // Static fields (an enum's constants, a singleton) are not the object's data.
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        // Failures are caught for each field separately, so one unreadable field
                        // does not stop the others.
                        field.setAccessible(true);
                        subMetrics.putAll(objectToMetrics(field.get(input), new StringBuilder(prefix).append(DOT).append(field.getName())));
                    } catch (Exception e) {
                        logger.warn("{} 尝试转换对象 {} 的字段 {} 时遇到异常, {}", prefix.toString(), input.getClass(), field.getName(), e.getMessage());
                    }
                }
            } finally {
                // The object is removed in finally, so the same object reached later by another,
                // non-cyclic path is still converted, even after an exception.
                VISITING.get().remove(input);
            }
        } catch (Exception e) {
            logger.warn("数据转为维度失败", e);
        }

        return subMetrics;
    }

    /**
     * 因为指标不支持字符串，所以将对象的描述性字符串放到指标前缀上
     *
     * @param input
     * @return
     */
    protected static String detailToPrefix(Object input, String inputPrefix) {
        // Returns the non-null String values of a map or object, each preceded by a dot, in
        // iteration or declared-field order. Names containing "time" are skipped. Example: fields
        // host="a" and startTime="b" give ".a". Collections and primitives give "".
        if (null == input) {
            return "";
        }

        inputPrefix = (null == inputPrefix ? "" : inputPrefix);

        final StringBuilder prefixBuilder = new StringBuilder();

        // Map类型
        if (input instanceof Map) {
            try {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) input).entrySet()) {
                    if (null != entry.getValue() && entry.getValue() instanceof String) {
                        if (MetricClassUtils.shouldBeIgnored(entry.getKey())) {
                            continue;
                        }
                        prefixBuilder.append(DOT).append(entry.getValue());
                    }
                }
            } catch (Exception e) {
                logger.warn("前缀: {} 在获取map对象属性时报错, 对象类型 {}, {}",
                        prefixBuilder.toString(), input.getClass(), e.getMessage());
            }

            return prefixBuilder.toString();
        }

        // List集合,不进行提取String
        if (input instanceof Collection) {
            return prefixBuilder.toString();
        }

        // 基本类型及包装类
        if (MetricClassUtils.isPrimitive(input)) {
            return prefixBuilder.toString();
        }

        // 其余复杂类型
        final Field[] fields = input.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);

                if (null != field.get(input) && field.get(input) instanceof String) {
                    if (MetricClassUtils.shouldBeIgnored(field.getName())) {
                        continue;
                    }

                    prefixBuilder.append(DOT).append(field.get(input));
                }

            } catch (Exception e) {
                logger.warn("前缀: {} 在获取复杂对象属性时报错, 对象类型 {}, 字段名 {}, {}",
                        inputPrefix, input.getClass(), field.getName(), e.getMessage());
            }
        }

        return prefixBuilder.toString();
    }
}
