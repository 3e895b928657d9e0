/*
 * Keeps static caches, shared by all callers and keyed by metric name and then Tags: one holds the
 * AtomicLong that each gauge reads, the other the Meter.Ids registered under each key.
 * registerGaugeMetricAndCacheValue gets or updates the AtomicLong through toCachedValue, registers
 * a gauge on it and records the gauge's id. The gauge keeps that same object, so a later call with
 * the same name and tags changes what it reports without registering again. The unRegister methods
 * read the recorded ids, remove those meters from the registry, and then drop the cache entries.
 */
package com.wellebex.jrescloud.monitor.prometheus.util;

import com.wellebex.jrescloud.common.util.StringUtils;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.lang.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToDoubleFunction;

/**
 * 监控指标缓存器
 * 用于解决同步器无法实现update的问题
 */
public class MetricCacheUtils {

    /**
     * Metric name to tags to the AtomicLong a gauge reads. The instance for a key is kept across
     * updates because the registered gauge points at it.
     */
    private static Map<String, Map<Tags, AtomicLong>> cacheMetrics = new HashMap<>();

    /**
     * Metric name to tags to the ids registered under them; a Set, so recording the same id twice
     * stores it once.
     */
    private static Map<String, Map<Tags, Set<Meter.Id>>> cacheMeterId = new HashMap<>();

    /**
     * Returned for an empty name or null tags; it is not stored in the cache.
     */
    public static final AtomicLong DEFAULT_VALUE = new AtomicLong(0);


    /**
     * Only AtomicLong and Long are read. Null and every other type give 0, so an Integer 5 is
     * cached as 0.
     */
    protected static Long toLongValue(Object input){

        // 为空或者没有值
        if(null == input) {
            return 0L;
        }

        // AtomicLong可更新
        if(input instanceof AtomicLong) {
            return ((AtomicLong) input).get();
        }

        // 原始值
        if(input instanceof Long) {
            return (Long) input;
        }

        return 0L;
    }

    /**
     * 添加key缓存,并返回该key对应的对象引用
     *
     * @param metricName
     * @param tags
     * @return
     */
    public static AtomicLong toCachedValue(String metricName, Tags tags, Object input){
        if(StringUtils.isEmpty(metricName) || null == tags){
            return DEFAULT_VALUE;
        }

        if(!cacheMetrics.containsKey(metricName)) {
            cacheMetrics.put(metricName, new HashMap<>());
        }

        // For an existing key the same AtomicLong is updated in place. Example: a first call with
        // 3 creates AtomicLong(3), and a second call with 7 sets that same object to 7, so a gauge
        // built on the first call now reports 7.
        if(!cacheMetrics.get(metricName).containsKey(tags)){
            cacheMetrics.get(metricName).put(tags, new AtomicLong(toLongValue(input)));
        }else {

            // 新值
            cacheMetrics.get(metricName).get(tags).set(toLongValue(input));
        }

        return cacheMetrics.get(metricName).get(tags);
    }

    public static void removeCachedValue(String metricName, Tags tags){
        if(StringUtils.isEmpty(metricName)){
            return;
        }

        // 如果只删除metricName
        if(null == tags){
            if(cacheMetrics.containsKey(metricName)) {
                cacheMetrics.remove(metricName);
            }

            return;
        }

        if(cacheMetrics.containsKey(metricName)) {
            if(cacheMetrics.get(metricName).containsKey(tags)) {
                cacheMetrics.get(metricName).remove(tags);
                // An emptied name is removed, so containsKey(metricName) holds only while the name
                // still has entries.
                if(cacheMetrics.get(metricName).size() == 0) {
                    cacheMetrics.remove(metricName);
                }
            }
        }
    }


    public static void cacheMeterId(String metricName, Tags tags, Meter.Id id){
        if(StringUtils.isEmpty(metricName) || null == tags){
            return;
        }

        if(!cacheMeterId.containsKey(metricName)){
            cacheMeterId.put(metricName, new HashMap<>());
        }

        if(!cacheMeterId.get(metricName).containsKey(tags)){
            cacheMeterId.get(metricName).put(tags, new HashSet<>());
        }

        cacheMeterId.get(metricName).get(tags).add(id);
    }

    /**
     * With null tags, the ids under every tags key are merged into a new set. With given tags, the
     * cached set itself is returned, so changing it changes the cache.
     */
    public static Set<Meter.Id> getCachedMeterIds(String metricName, Tags tags){
        if(StringUtils.isEmpty(metricName)){
            return new HashSet<>();
        }

        // 如果对应tag为空表示拿到metricName对应的全部
        if(null == tags){
            final Set<Meter.Id> allIds = new HashSet<>();
            if(!cacheMeterId.containsKey(metricName)){
                return allIds;
            }

            final Map<Tags, Set<Meter.Id>>  tagsIdMap = cacheMeterId.get(metricName);

            if(null == tagsIdMap || tagsIdMap.size() == 0){
                return allIds;
            }

            tagsIdMap.forEach((it, value) -> {
                if(null != value){
                    allIds.addAll(value);
                }
            });

            return allIds;
        }

        if(!cacheMeterId.containsKey(metricName) || !cacheMeterId.get(metricName).containsKey(tags)){
            return new HashSet<>();
        }

        return cacheMeterId.get(metricName).get(tags);
    }

    public static void removeCachedMeterId(String metricName, Tags tags){
        if(StringUtils.isEmpty(metricName)){
            return;
        }

        // If tags is null and the name is absent, the next condition is also false and nothing
        // happens.
        if(null == tags && cacheMeterId.containsKey(metricName)){
            cacheMeterId.remove(metricName);
            return;
        }

        if(null != tags && cacheMeterId.containsKey(metricName) && cacheMeterId.get(metricName).containsKey(tags)){
            cacheMeterId.get(metricName).remove(tags);
            if(cacheMeterId.get(metricName).size() == 0){
                cacheMeterId.remove(metricName);
            }
        }
    }

    /**
     * tags 如果设置为空, 则清空该metricName下的所有非缓存值
     *
     * @param metricName
     * @param tags
     */
    public static void unRegisterMetricAndCacheValueInRegistry(String metricName, Tags tags, MeterRegistry registry){
        // 只会清除相应metric缓存使用,也就是cacheMetrics和cacheMeterId使用
        // 只需要获取Id即可
        final Set<Meter.Id> idSet = getCachedMeterIds(metricName, tags);

        // Ids are gathered for the given tags only, or for the whole name when tags is null. Cache
        // entries are then removed the same way.
        if(null != registry) {
            // The ids come from the cache, so the registry has to be cleaned before the cache
            // entries are removed below.
            for (Meter.Id id : idSet) {
                registry.remove(id);
            }
        }

        removeCachedValue(metricName, tags);

        removeCachedMeterId(metricName, tags);
    }

    /**
     * 注册指标并缓存其对应的注册Id
     *
     * @param name
     * @param tags
     * @param input
     */
    public static void registerGaugeMetricAndCacheValue(String name, Tags tags, String units, MeterRegistry registry, Object input){
        if(StringUtils.isEmpty(name) || null == tags || null == registry) {
            return;
        }

        // The cache keeps a strong reference to the AtomicLong, which a Micrometer gauge holds
        // only weakly by default, and AtomicLong::get reads its current value on each scrape.
        final Gauge.Builder builder = Gauge.builder(name, toCachedValue(name, tags, input), AtomicLong::get).tags(tags);
        if(StringUtils.isNotEmpty(units)) {
            builder.baseUnit(units);
        }

        final Gauge gauge = builder.register(registry);

        // The id is recorded so the unRegister methods can later remove this gauge.
        cacheMeterId(name, tags, gauge.getId());
    }

    /**
     * The value comes from applying f to obj. Only the id is cached, so unRegisterMetricInRegistry
     * is the matching removal. Unlike the method above, there is no guard for an empty name, null
     * tags or a null registry.
     */
    public static <T> void registerGaugeMetric(String name, Tags tags, MeterRegistry registry, @Nullable T obj,
                                               ToDoubleFunction<T> f){
        final Gauge gauge = Gauge.builder(name, obj, f).tags(tags).register(registry);
        cacheMeterId(name, tags, gauge.getId());
    }

    /**
     * 结合metricName和tags清除registry和缓存信息
     *
     * @param name
     * @param tags
     * @param registry
     */
    public static void unRegisterMetricInRegistry(String name, Tags tags, MeterRegistry registry){
        // Unlike unRegisterMetricAndCacheValueInRegistry, this leaves the cached AtomicLong values
        // in place.
        final Set<Meter.Id> idSet = getCachedMeterIds(name, tags);
        for(Meter.Id id: idSet){
            if(null != id) {
                registry.remove(id);
            }
        }

        removeCachedMeterId(name, tags);
    }


}
