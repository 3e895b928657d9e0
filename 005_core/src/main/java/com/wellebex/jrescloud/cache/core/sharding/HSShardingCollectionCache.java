/*
 * Routes list, map, set, sorted-set and geo calls to one of several backing collection caches,
 * chosen per key. Each routed method prefixes the key with ValueFilter.prefixKey and hands that
 * prefixed form to getShardingCollectionCache. That method asks ruleAlgorithm for a shard number,
 * looks the number up in redisHashMap to get a cache name, and resolves the name through
 * HSCacheUtils. The chosen cache then receives the original, unprefixed key and the other
 * arguments unchanged. ruleAlgorithm and redisHashMap are the only shared state, and ruleAlgorithm
 * must be non-null before any routed call.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.alibaba.fastjson.TypeReference;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.RuleAlgorithm;
import com.wellebex.jrescloud.cache.core.HSCacheUtils;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;

/**
 * Holds no per-key state of its own. Every call picks its target cache anew, so a new
 * ruleAlgorithm, or a change to the entries of the map passed in, affects the very next call.
 */
public class HSShardingCollectionCache implements HSCollectionCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(HSShardingCollectionCache.class);

    /**
     * Turns a prefixed key into an integer shard number. Routing finds a cache only when that
     * number is a key of redisHashMap.
     */
    private RuleAlgorithm ruleAlgorithm;
    /**
     * Maps a shard number to a cache name in the form HSCacheUtils.get accepts. Both constructors
     * replace this empty map with the map they receive and keep it by reference, so later changes
     * to that map change routing.
     */
    private Map <Integer, String> redisHashMap = new HashMap <>();

    public HSShardingCollectionCache(RuleAlgorithm ruleAlgorithm, Map <Integer, String> redisHashMap) {
        this.ruleAlgorithm = ruleAlgorithm;
        this.redisHashMap = redisHashMap;
    }

    /**
     * Takes only the shard map, so ruleAlgorithm keeps the field's default of null.
     * setRuleAlgorithm must be called before any routed method; otherwise
     * getShardingCollectionCache fails with a RuntimeException that wraps a NullPointerException.
     */
    public HSShardingCollectionCache(Map <Integer, String> redisHashMap) {
        this.ruleAlgorithm = ruleAlgorithm;
        this.redisHashMap = redisHashMap;
    }

    public RuleAlgorithm getRuleAlgorithm() {
        return ruleAlgorithm;
    }

    /**
     * Replaces the routing rule for all later calls. Keys already written under the old rule are
     * not moved, so if the new rule gives a key another number, later reads of that key go to a
     * different cache.
     */
    public void setRuleAlgorithm(RuleAlgorithm ruleAlgorithm) {
        this.ruleAlgorithm = ruleAlgorithm;
    }

    @Override
    public <E> boolean listPush(String key, E element) {
        // The prefixed form is used only to pick the shard, and the delegate receives key exactly
        // as passed in. The same two steps, prefix then route, repeat in each routed method below.
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listPush(key, element);
    }

    @Override
    public <E> boolean listPush(String key, E element, long expiry) {
        // expiry is passed through untouched. Its unit, and what zero or a negative value means,
        // are decided by the chosen cache.
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listPush(key, element, expiry);
    }

    @Override
    public <E> boolean listSet(String key, int index, E element) {
        // index and element go to the shard chosen from key alone, so every element of one list
        // lives in the same backing cache.
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listSet(key, index, element);
    }

    @Override
    public <E> boolean listSet(String key, int index, E element, long expiry) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listSet(key, index, element, expiry);
    }

    @Override
    public boolean listPop(String key) {
        // Pops by removing index 0 through listRemove, so it is routed the same way. It returns
        // the delegate's boolean, not the removed element; listLPop and listRPop return the
        // element itself.
        return listRemove(key, 0);
    }

    @Override
    public <E> E listLPop(String key, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        // Nothing is checked here. A wrong elementType shows up only when the caller uses the
        // result.
        return getShardingCollectionCache(keyStr).listLPop(key, elementType);
    }

    @Override
    public <E> E listRPop(String key, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listRPop(key, elementType);
    }

    @Override
    public boolean listRemove(String key, int index) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listRemove(key, index);
    }

    @Override
    public <E> List <E> listGet(String key, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listGet(key, elementType);
    }

    @Override
    public <E> E listGet(String key, int index, Class <E> elementType) {
        // This and the other overloads that take no localCache argument fill it in as false and
        // then route as usual.
        return listGet(key, index, elementType, false);
    }

    @Override
    public <E> E listGet(String key, int index, Class <E> elementType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listGet(key, index, elementType, localCache);
    }

    @Override
    public int listSize(String key) {
        return listSize(key, false);
    }

    @Override
    public int listSize(String key, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listSize(key, localCache);
    }

    @Override
    public <K, V> boolean mapSet(String key, Map <K, V> map) {
        String keyStr = ValueFilter.prefixKey(key);
        // The whole map is written to the single shard chosen from key. Its fields are never
        // spread across shards.
        return getShardingCollectionCache(keyStr).mapSet(key, map);
    }

    @Override
    public <K, V> boolean mapAdd(String key, K field, V value) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapAdd(key, field, value);
    }

    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapAdd(key, field, value, expiry);
    }

    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry, boolean isCompress) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapAdd(key, field, value, expiry, isCompress);
    }

    @Override
    public <K> long mapDel(String key, K... fields) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapDel(key, fields);
    }

    @Override
    public long mapDel(String key) {
        String keyStr = ValueFilter.prefixKey(key);
        // Without fields, the whole key is handed to the routed cache's mapDel, and its count is
        // returned as is.
        return getShardingCollectionCache(keyStr).mapDel(key);
    }

    @Override
    public long mapUnlink(String key) {
        String keyStr = ValueFilter.prefixKey(key);
        // Routed like mapDel. Any difference between delete and unlink is left to the chosen
        // cache.
        return getShardingCollectionCache(keyStr).mapUnlink(key);
    }

    @Override
    public <K, V> V mapGet(String key, K field, Class <V> valueType) {
        return mapGet(key, field, valueType, false);
    }

    @Override
    public <K, V> V mapGet(String key, K field, TypeReference typeReference) {
        return mapGet(key, field, typeReference, false);
    }

    @Override
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        // The delegate's result is cast to V without a check, because the TypeReference here is
        // raw. A mismatch shows up as a ClassCastException only where the caller assigns the
        // value.
        return (V) getShardingCollectionCache(keyStr).mapGet(key, field, valueType, localCache);
    }

    @Override
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache, boolean isCompress) {
        String keyStr = ValueFilter.prefixKey(key);
        // Same unchecked cast as the overload above. The isCompress flag is forwarded so that the
        // chosen cache decides how to read the stored value.
        return (V) getShardingCollectionCache(keyStr).mapGet(key, field, valueType, localCache, isCompress);
    }

    @Override
    public <K, V> V mapGet(String key, K field, Class <V> valueType, boolean localCache, boolean isCompress) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapGet(key, field, valueType, localCache, isCompress);
    }

    @Override
    public <K, V> V mapGet(String key, K field, Class <V> valueType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapGet(key, field, valueType, localCache);
    }

    @Override
    public <K, V> Map <K, V> mapGet(String key, Class <K> fieldType, Class <V> valueType) {
        return mapGet(key, fieldType, valueType, false);
    }

    @Override
    public <K, V> Map <K, V> mapGet(String key, Class <K> fieldType, Class <V> valueType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapGet(key, fieldType, valueType, localCache);
    }

    @Override
    public <K, V> Map <K, V> mapGet(String key, Class <K> fieldType, TypeReference valueType) {
        String keyStr = ValueFilter.prefixKey(key);
        // Unlike the Class-based whole-map reads, this TypeReference form has no localCache
        // variant in this class and routes directly.
        return getShardingCollectionCache(keyStr).mapGet(key, fieldType, valueType);
    }

    @Override
    public int mapSize(String key) {
        return mapSize(key, false);
    }

    @Override
    public int mapSize(String key, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapSize(key, localCache);
    }

    @Override
    public <K> boolean mapContainsField(String key, K field) {
        return mapContainsField(key, field, false);
    }

    @Override
    public <K> boolean mapContainsField(String key, K field, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapContainsField(key, field, localCache);
    }

    @Override
    public <E> boolean setAdd(String key, E element) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setAdd(key, element);
    }

    @Override
    public <E> boolean setAdd(String key, E... element) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setAdd(key, element);
    }

    @Override
    public <E> boolean setRemove(String key, E element) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setRemove(key, element);
    }

    @Override
    public <E> boolean setRemove(String key, E... element) {
        String keyStr = ValueFilter.prefixKey(key);
        // All elements are removed from the one set on the shard chosen from key. The boolean
        // comes straight from that cache.
        return getShardingCollectionCache(keyStr).setRemove(key, element);
    }

    @Override
    public <E> boolean setContains(String key, E element) {
        return setContains(key, element, false);
    }

    @Override
    public <E> boolean setContains(String key, E element, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setContains(key, element, localCache);
    }

    @Override
    public int setSize(String key) {
        return setSize(key, false);
    }

    @Override
    public int setSize(String key, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setSize(key, localCache);
    }

    @Override
    public <E> Set <E> setGet(String key, Class <E> elementType) {
        return setGet(key, elementType, false);
    }

    @Override
    public <E> Set <E> setGet(String key, Class <E> elementType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).setGet(key, elementType, localCache);
    }

    @Override
    public <E> boolean zsetAdd(String key, double score, E value) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetAdd(key, score, value);
    }

    @Override
    public <E> boolean zsetAdd(String key, double score, E value, long expiry) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetAdd(key, score, value, expiry);
    }

    @Override
    public long zsetCard(String key) {
        String keyStr = ValueFilter.prefixKey(key);
        // Cardinality is read from one shard only. A sorted set is never split, because all of its
        // members share the key that picks the shard.
        return getShardingCollectionCache(keyStr).zsetCard(key);
    }

    @Override
    public long zsetCount(String key, double min, double max) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetCount(key, min, max);
    }

    @Override
    public <E> double zsetScore(String key, E value) {
        String keyStr = ValueFilter.prefixKey(key);
        // Returns the delegate's primitive double as is. Any value it gives for a missing member
        // is passed through unchanged.
        return getShardingCollectionCache(keyStr).zsetScore(key, value);
    }

    @Override
    public <E> Set <E> zsetRangeByLex(String key, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetRangeByLex(key, elementType);
    }

    @Override
    public <E> double zsetIncrBy(String key, double increment, E value) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetIncrBy(key, increment, value);
    }

    @Override
    public <E> long zsetRem(String key, E... value) {
        String keyStr = ValueFilter.prefixKey(key);
        // The varargs members are all removed from the same shard, and the count returned is that
        // shard's count.
        return getShardingCollectionCache(keyStr).zsetRem(key, value);
    }

    @Override
    public long zsetRemRangeByScore(String key, double min, double max) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetRemRangeByScore(key, min, max);
    }

    @Override
    public <E> Set <E> zsetRevRange(String key, long start, long end, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetRevRange(key, start, end, elementType);
    }

    public <E> Set <E> zsetRange(String key, long start, long end, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        // start and end are forwarded unchanged to the shard chosen from key, the same way
        // zsetRevRange forwards them.
        return getShardingCollectionCache(keyStr).zsetRange(key, start, end, elementType);
    }

    /**
     * Always throws a RuntimeException before any routing. destKey and keys are never read and no
     * shard is touched, so callers cannot use this operation through this class.
     */
    public long zsetInterStore(String destKey, String... keys) {
        RuntimeException exception = new RuntimeException("HSShardingCollectionCache不支持zsetInterStore操作");
        throw exception;
    }

    /**
     * Like zsetInterStore, this always throws at once and contacts no backing cache.
     */
    public long zsetUnionStore(String destKey, String... keys) {
        RuntimeException exception = new RuntimeException("HSShardingCollectionCache不支持zsetUnionStore操作");
        throw exception;
    }

    @Override
    public <E> Set <E> zsetRangeByScore(String key, double start, double end, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetRangeByScore(key, start, end, elementType);
    }

    @Override
    public <E> Set <E> zsetRevRangeByScore(String key, double start, double end, Class <E> elementType) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).zsetRevRangeByScore(key, start, end, elementType);
    }

    @Override
    public <E> boolean listContains(String key, E element) {
        return listContains(key, element, false);
    }

    @Override
    public <E> boolean listContains(String key, E element, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        // The membership check runs only against the list on the routed shard, with localCache
        // passed on.
        return getShardingCollectionCache(keyStr).listContains(key, element, localCache);
    }

    @Override
    public <V> boolean mapContainsValue(String key, V value) {
        return mapContainsValue(key, value, false);
    }

    @Override
    public <V> boolean mapContainsValue(String key, V value, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapContainsValue(key, value, localCache);
    }

    @Override
    public <E> int listIndexOf(String key, E element) {
        return listIndexOf(key, element, false);
    }

    @Override
    public <E> int listIndexOf(String key, E element, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).listIndexOf(key, element, localCache);
    }

    @Override
    public <K> double mapCounter(String key, K field, double delta) {
        String keyStr = ValueFilter.prefixKey(key);
        // delta is added on the shard chosen from key, and that cache's resulting double is
        // returned.
        return getShardingCollectionCache(keyStr).mapCounter(key, field, delta);
    }

    @Override
    public <K, V> List <V> mapGet(String key, Class <V> valueType, K... fields) {
        return mapGet(key, false, valueType, fields);
    }

    @Override
    public <K, V> List <V> mapGet(String key, boolean localCache, Class <V> valueType, K... fields) {
        String keyStr = ValueFilter.prefixKey(key);
        // All requested fields are read from the one shard chosen from key. The list comes back in
        // whatever order that cache returns it.
        return getShardingCollectionCache(keyStr).mapGet(key, localCache, valueType, fields);
    }

    @Override
    public <K, V> List <V> mapGet(String key, TypeReference valueType, K... fields) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).mapGet(key, valueType, fields);
    }

    @Override
    public <M> Long geoAdd(String key, Point point, M member) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoAdd(key, point, member);
    }

    public <M> Long geoAdd(String key, RedisGeoCommands.GeoLocation <M> location) {
        // Unpacks the location into its point and name and reuses the Point-based overload, so the
        // key is prefixed and routed only once, there.
        return geoAdd(key, location.getPoint(), location.getName());
    }

    @Override
    public <M> Long geoAdd(String key, Map <M, Point> memberCoordinateMap) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoAdd(key, memberCoordinateMap);
    }

    public <M> Long geoAdd(String key, Iterable <RedisGeoCommands.GeoLocation <M>> locations) {
        // LinkedHashMap keeps the order in which the locations are iterated. A member named twice
        // keeps its first position but its last point: locations (a,p1), (b,p2), (a,p3) become
        // {a=p3, b=p2}, so two members are sent, not three.
        Map <M, Point> memberCoordinateMap = new LinkedHashMap <>();
        for (RedisGeoCommands.GeoLocation <M> location : locations) {
            memberCoordinateMap.put(location.getName(), location.getPoint());
        }
        // The collected map goes through the map-based overload, so every location lands on the
        // one shard chosen from key.
        return geoAdd(key, memberCoordinateMap);
    }

    @Override
    public <M> Distance geoDist(String key, M member1, M member2) {
        String keyStr = ValueFilter.prefixKey(key);
        // Both members are looked up on the same shard. A distance between members stored under
        // different keys is not possible through this method.
        return getShardingCollectionCache(keyStr).geoDist(key, member1, member2);
    }

    @Override
    public <M> Distance geoDist(String key, M member1, M member2, Metric metric) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoDist(key, member1, member2, metric);
    }

    @Override
    public <M> List <String> geoHash(String key, M... members) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoHash(key, members);
    }

    @Override
    public <M> List <Point> geoPos(String key, M... members) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoPos(key, members);
    }

    @Override
    public <M> GeoResults <RedisGeoCommands.GeoLocation <M>> geoRadius(String key, Circle within) {
        String keyStr = ValueFilter.prefixKey(key);
        // The circle is searched only within the geo set on the routed shard. Members stored under
        // other keys, even on the same shard, are not included.
        return getShardingCollectionCache(keyStr).geoRadius(key, within);
    }

    @Override
    public <M> GeoResults <RedisGeoCommands.GeoLocation <M>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoRadius(key, within, args);
    }

    @Override
    public <M> GeoResults <RedisGeoCommands.GeoLocation <M>> geoRadiusByMember(String key, M member, double radius) {
        String keyStr = ValueFilter.prefixKey(key);
        // radius is a bare double here. Its unit is whatever the chosen cache applies; the
        // Distance overloads below carry their metric explicitly.
        return getShardingCollectionCache(keyStr).geoRadiusByMember(key, member, radius);
    }

    @Override
    public <M> GeoResults <RedisGeoCommands.GeoLocation <M>> geoRadiusByMember(String key, M member, Distance distance) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoRadiusByMember(key, member, distance);
    }

    @Override
    public <M> GeoResults <RedisGeoCommands.GeoLocation <M>> geoRadiusByMember(String key, M member, Distance distance, RedisGeoCommands.GeoRadiusCommandArgs args) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCollectionCache(keyStr).geoRadiusByMember(key, member, distance, args);
    }

    @Override
    public <M> Long geoRemove(String key, M... members) {
        String keyStr = ValueFilter.prefixKey(key);
        // All members are removed from the one shard chosen from key, and that cache's Long count
        // is returned.
        return getShardingCollectionCache(keyStr).geoRemove(key, members);
    }

    /**
     * Picks the collection cache for a prefixed key. ruleAlgorithm turns the key into a shard
     * number h, redisHashMap turns h into a cache name, and HSCacheUtils.get resolves that name to
     * a holder whose cache supplies the collection cache. For example, if calculate returns 2 and
     * the map holds an entry for 2, the collection cache registered under that entry's name is
     * returned.
     */
    public HSCollectionCache getShardingCollectionCache(String shardingKey) {
        try {
            int h = ruleAlgorithm.calculate(shardingKey);
            // h is boxed to an Integer for the lookup, so the map must be keyed by exactly the
            // values calculate returns. A missing h yields null, and that null is what
            // HSCacheUtils.get receives.
            return HSCacheUtils.get(redisHashMap.get(h)).getCache().getCollectionCache();
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as an unchecked RuntimeException with the
            // original exception kept as its cause. Unlike the counter router, nothing is logged
            // first.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean updateExpires(Object key,long expiry){
        // key may be any object. TypeConvert turns it into a string only to pick the shard, while
        // the delegate gets the original object. A key that converts to the same string as a
        // String key therefore routes to the same cache.
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return getShardingCollectionCache(keyStr).updateExpires(key,expiry);
    }
}
