/*
 * Declares list, hash-map, set, sorted-set and geo operations addressed by a string key, with
 * optional per-call expiry, local-cache reads and compression flags. The list, map and set basics
 * are abstract. Many variants are defaults that return false, 0 or null: expiry, left and right
 * pop, decompress, unlink, and every sorted-set and geo operation. Geo parameters and results use
 * Spring Data's geo model and Redis geo-command types.
 */
package com.wellebex.jrescloud.cache.api;

import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands.GeoLocation;
import org.springframework.data.redis.connection.RedisGeoCommands.GeoRadiusCommandArgs;

public interface HSCollectionCache {

    public <E> boolean listPush(String key, E e);

    /**
     * Without an override, the expiry form returns false and its body does nothing.
     */
    default public <E> boolean listPush(String key, E e, long seconds) {
        return false;
    }

    public <E> boolean listSet(String key, int index, E e);

    /**
     * The final on this parameter binds no implementation, and overrides may drop it.
     */
    default public <E> boolean listSet(String key, int index, E e, final long seconds) {
        return false;
    }

    public boolean listPop(String key);

    /**
     * Both pop directions return null by default without touching the key, while listPop above is
     * abstract and reports only a boolean.
     */
    default public <E> E listLPop(String key, Class<E> clazz) {
        return null;
    }

    default public <E> E listRPop(String key, Class<E> clazz) {
        return null;
    }

    public boolean listRemove(String key, int index);

    public <E> List<E> listGet(String key, Class<E> clazz);

    public <E> E listGet(String key, int index, Class<E> clazz);

    public <E> E listGet(String key, int index, Class<E> clazz, boolean useLocalCache);

    public <E> int listIndexOf(String key, E e);

    public <E> int listIndexOf(String key, E e, boolean useLocalCache);

    public int listSize(String key);

    public int listSize(String key, boolean useLocalCache);

    public <E> boolean listContains(String key, E e);

    public <E> boolean listContains(String key, E e, boolean useLocalCache);

    public <K, V> boolean mapSet(String key, Map<K, V> map);

    public <K, V> boolean mapAdd(String key, K k, V v);

    default public <K, V> boolean mapAdd(String key, K k, V v, long seconds) {
        return false;
    }

    default public <K, V> boolean mapAdd(String key, K k, V v, long seconds, boolean compress) {
        return false;
    }

    /**
     * mapDel("h") with only a key binds to mapDel(String) below, because fixed-arity overloads are
     * tried before varargs. At least one field must be passed to reach this form.
     */
    public <K> long mapDel(String key, K... ks);

    public long mapDel(String key);

    default public long mapUnlink(String key) {
        return 0;
    }

    /**
     * mapGet("h", "f", String.class) binds here. mapGet("h", String.class, "f") matches no
     * fixed-arity form and falls through to the varargs list read further down.
     */
    public <K, V> V mapGet(String key, K k, Class<V> v);

    /**
     * TypeReference is raw here, so V comes from the call site and is not checked against the
     * reference's type argument.
     */
    public <K, V> V mapGet(String key, K k, TypeReference typeReference);

    public <K, V> V mapGet(String key, K k, TypeReference typeReference, boolean useLocalCache);

    /**
     * Without an override, both decompress reads, this one and the Class form below, return null
     * whatever is stored.
     */
    default public <K, V> V mapGet(String key, K k, TypeReference typeReference, boolean useLocalCache, boolean decompress) {
        return null;
    }

    public <K, V> V mapGet(String key, K k, Class<V> v, boolean useLocalCache);

    default public <K, V> V mapGet(String key, K k, Class<V> v, boolean useLocalCache, boolean decompress) {
        return null;
    }

    /**
     * This reads a whole map, and the pair of Class arguments fixes the key and value types of the
     * returned Map.
     */
    public <K, V> Map<K, V> mapGet(String key, Class<K> k, Class<V> v);

    public <K, V> Map<K, V> mapGet(String key, Class<K> k, Class<V> v, boolean useLocalCache);

    default public <K, V> Map<K, V> mapGet(String key, Class<K> k, TypeReference typeReference) {
        return null;
    }

    public int mapSize(String key);

    public int mapSize(String key, boolean useLocalCache);

    public <K> boolean mapContainsField(String key, K k);

    public <K> boolean mapContainsField(String key, K k, boolean useLocalCache);

    public <V> boolean mapContainsValue(String key, V v);

    public <V> boolean mapContainsValue(String key, V v, boolean useLocalCache);

    /**
     * This takes and returns double only, while HSCounter also offers long forms.
     */
    public <K> double mapCounter(String key, K k, double value);

    /**
     * This varargs field-list read is reached when a Class comes second and the fields follow it,
     * as in mapGet("h", String.class, "a", "b").
     */
    public <K, V> List<V> mapGet(String key, Class<V> clazz, K... ks);

    default public <K, V> List<V> mapGet(String key, TypeReference typeReference, K... ks) {
        return null;
    }

    public <K, V> List<V> mapGet(String key, boolean useLocalCache, Class<V> clazz, K... ks);

    public <E> boolean setAdd(String key, E e);

    /**
     * setAdd(key, x) with one element binds to the single form above, so only zero or several
     * elements reach this varargs form. The same holds for setRemove.
     */
    public <E> boolean setAdd(String key, E... es);

    public <E> boolean setRemove(String key, E e);

    public <E> boolean setRemove(String key, E... es);

    public <E> boolean setContains(String key, E e);

    public <E> boolean setContains(String key, E e, boolean useLocalCache);

    public int setSize(String key);

    public int setSize(String key, boolean useLocalCache);

    public <E> Set<E> setGet(String key, Class<E> clazz);

    public <E> Set<E> setGet(String key, Class<E> clazz, boolean useLocalCache);

    /**
     * Every sorted-set method here defaults to false, 0 or null, so a store that does not override
     * them returns those values instead of failing.
     */
    default public <E> boolean zsetAdd(String key, double score, E e) {
        return false;
    }

    default public <E> boolean zsetAdd(String key, double score, E e, final long seconds) {
        return false;
    }

    default public long zsetCard(String key) {
        return 0;
    }

    default public long zsetCount(String key, double min, double max) {
        return 0;
    }

    default public <E> double zsetScore(String key, E e) {
        return 0;
    }

    default public <E> Set<E> zsetRangeByLex(String key, Class<E> clazz) {
        return null;
    }

    default <E> double zsetIncrBy(String key, double incr, E e) {
        return 0;
    }

    default <E> long zsetRem(String key, E... es) {
        return 0;
    }

    default long zsetRemRangeByScore(String key, double min, double max) {
        return 0;
    }

    default <E> Set<E> zsetRevRange(String key, long start, long end, Class<E> clazz) {
        return null;
    }

    default <E> Set<E> zsetRange(String key, long start, long end, Class<E> clazz) {
        return null;
    }

    default long zsetInterStore(String destination, String... sets) {
        return 0;
    }

    ;

    default long zsetUnionStore(String destination, String... sets) {
        return 0;
    }

    ;

    default <E> Set<E> zsetRangeByScore(String key, double min, double max, Class<E> clazz) {
        return null;
    }

    ;

    default <E> Set<E> zsetRevRangeByScore(String key, double start, double end, Class<E> clazz) {
        return null;
    }

    /**
     * All geo methods default to null. M is the member type, and Point, Circle, Distance and
     * Metric come from Spring Data's geo model.
     */
    default <M> Long geoAdd(String key, Point point, M member) {
        return null;
    }

    default <M> Long geoAdd(String key, GeoLocation<M> location) {
        return null;
    }

    /**
     * The map keys members to their Points, and because Map keys are unique, each member appears
     * at most once per call.
     */
    default <M> Long geoAdd(String key, Map<M, Point> memberCoordinateMap) {
        return null;
    }

    default <M> Long geoAdd(String key, Iterable<GeoLocation<M>> locations) {
        return null;
    }

    default <M> Distance geoDist(String key, M member1, M member2) {
        return null;
    }

    default <M> Distance geoDist(String key, M member1, M member2, Metric metric) {
        return null;
    }

    default <M> List<String> geoHash(String key, M... members) {
        return null;
    }

    default <M> List<Point> geoPos(String key, M... members) {
        return null;
    }

    default <M> GeoResults<GeoLocation<M>> geoRadius(String key, Circle within) {
        return null;
    }

    default <M> GeoResults<GeoLocation<M>> geoRadius(String key, Circle within, GeoRadiusCommandArgs args) {
        return null;
    }

    /**
     * The plain double radius carries no Metric, unlike the Distance overloads below.
     */
    default <M> GeoResults<GeoLocation<M>> geoRadiusByMember(String key, M member, double radius) {
        return null;
    }

    default <M> GeoResults<GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance) {
        return null;
    }

    default <M> GeoResults<GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance, GeoRadiusCommandArgs args) {
        return null;
    }

    default <M> Long geoRemove(String key, M... members) {
        return null;
    }

    /**
     * This has the same signature as HSCache.updateExpires. A concrete class implementing both
     * interfaces supplies one body that serves both and replaces this false default.
     */
    default boolean updateExpires(Object key, long seconds) {
        return false;
    }


}
