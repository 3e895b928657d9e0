/*
 * Gathers the operations of HSCache, HSCollectionCache and HSCounter into one facade: plain
 * values, lists, hash maps, sets and counters, each addressed by key. Each operation appears
 * twice, once plain and once under a ForInstance name that takes a leading instanceName.
 * getCacheManager hands out an HSCacheManager by service name. Every method here is abstract, so
 * an implementation must provide all of them, including those that are no-op or null-returning
 * defaults on HSCache and HSCollectionCache. No sorted-set or geo operations are exposed.
 */
package com.wellebex.jrescloud.cache.api;

import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface extends nothing, so its close is not Closeable.close, and try-with-resources does
 * not accept an ICacheService.
 */
public interface ICacheService {

    void put(Object key, Object value);

    /**
     * put("k", v, 60) binds to this long form because int widens to long. put("k", v, true) picks
     * the boolean form, and the four-argument form takes both.
     */
    void put(Object key, Object value, long seconds);

    void put(Object key, Object value, boolean overwrite);

    void put(Object key, Object value, long seconds, boolean overwrite);

    /**
     * The Serialized variants mirror the four put shapes: key and value, plus seconds, an
     * overwrite flag, or both.
     */
    void putSerialized(Object key, Object value);

    void putSerialized(Object key, Object value, long seconds);

    void putSerialized(Object key, Object value, boolean overwrite);

    void putSerialized(Object key, Object value, long seconds, boolean overwrite);

    void append(Object key, String value);

    <V> V get(Object key);

    /**
     * Here clazz binds V, whereas in the single-argument get just above, V is inferred only from
     * where the result is assigned.
     */
    public <V> V get(Object key, Class<V> clazz);

    public <V> V get(Object key, Class<V> clazz, boolean useLocalCache);

    /**
     * No Class is passed, so V comes from the assignment target. A stored value of another type
     * surfaces as ClassCastException where the caller assigns or uses it.
     */
    public <V> V getSerialized(Object key);

    public <V> V getSerialized(Object key, boolean useLocalCache);

    boolean exists(Object key);

    long ttl(Object key);

    public boolean updateExpires(Object key, long seconds);

    boolean rename(Object oldKey, Object newKey);

    public boolean rename(Object oldKey, Object newKey, boolean overwrite);

    void evict(Object key);

    public void delByNamespace(Object namespace);

    void clear();

    public void close();

    /**
     * cacheServiceName selects the HSCacheManager, and that manager in turn hands out HSCache
     * instances by name.
     */
    HSCacheManager getCacheManager(String cacheServiceName);

    <E> boolean listPush(String key, E e);

    /**
     * This is abstract here, while HSCollectionCache gives the same signature a default that
     * returns false.
     */
    public <E> boolean listPush(String key, E e, long seconds);

    public <E> boolean listSet(String key, int index, E e);

    /**
     * The final on this parameter has no effect on implementations, which may declare it without
     * final.
     */
    public <E> boolean listSet(String key, int index, E e, final long seconds);

    public boolean listPop(String key);

    /**
     * LPop and RPop return the element typed through clazz, whereas listPop only reports a
     * boolean.
     */
    public <E> E listLPop(String key, Class<E> clazz);

    public <E> E listRPop(String key, Class<E> clazz);

    public boolean listRemove(String key, int index);

    /**
     * This is the index read. listGet(key, clazz) without an index returns the whole list instead.
     */
    public <E> E listGet(String key, int index, Class<E> clazz);

    public <E> List<E> listGet(String key, Class<E> clazz);

    public <E> E listGet(String key, int index, Class<E> clazz, boolean useLocalCache);

    public <E> int listIndexOf(String key, E e);

    public <E> int listIndexOf(String key, E e, boolean useLocalCache);

    public int listSize(String key);

    public int listSize(String key, boolean useLocalCache);

    public <E> boolean listContains(String key, E e);

    public <E> boolean listContains(String key, E e, boolean useLocalCache);

    public <K, V> boolean mapSet(String key, Map<K, V> map);

    public <K, V> boolean mapAdd(String key, K k, V v);

    public <K, V> boolean mapAdd(String key, K k, V v, long seconds);

    <K, V> boolean mapAdd(String key, K k, V v, long seconds, boolean compress);

    /**
     * mapDel("h") with only the key binds to mapDel(String) below, because fixed-arity overloads
     * win before varargs are tried. mapDel("h", "a", "b") reaches this form.
     */
    public <K> long mapDel(String key, K... ks);

    public long mapDel(String key);

    long mapUnlink(String key);

    public <K, V> V mapGet(String key, K k, Class<V> clazz);

    /**
     * mapGet("h", "f", String.class, true) binds here. mapGet("h", true, String.class, "f")
     * matches no fixed-arity form and goes to the varargs list read, so the position of the
     * boolean decides which form runs.
     */
    public <K, V> V mapGet(String key, K k, Class<V> clazz, boolean useLocalCache);

    <K, V> V mapGet(String key, K k, Class<V> clazz, boolean useLocalCache, boolean decompress);

    /**
     * The raw TypeReference leaves V to inference at the call site, unchecked against the
     * reference's type argument.
     */
    public <K, V> V mapGet(String key, K k, TypeReference typeReference);

    public <K, V> V mapGet(String key, K k, TypeReference typeReference, boolean useLocalCache);

    <K, V> V mapGet(String key, K k, TypeReference typeReference, boolean useLocalCache, boolean decompress);

    /**
     * mapGet("h", String.class, Integer.class) binds here rather than to the single-field form,
     * because Class<K> is more specific than a bare K. A Class object passed as a field name
     * therefore selects the whole-map read.
     */
    public <K, V> Map<K, V> mapGet(String key, Class<K> k, Class<V> v);

    public <K, V> Map<K, V> mapGet(String key, Class<K> k, Class<V> v, boolean useLocalCache);

    public <K, V> Map<K, V> mapGet(String key, Class<K> k, TypeReference typeReference);

    public int mapSize(String key);

    public int mapSize(String key, boolean useLocalCache);

    public <K> boolean mapContainsField(String key, K k);

    public <K> boolean mapContainsField(String key, K k, boolean useLocalCache);

    public <V> boolean mapContainsValue(String key, V v);

    public <V> boolean mapContainsValue(String key, V v, boolean useLocalCache);

    /**
     * This works in double only, while the counter methods below also have long forms.
     */
    public <K> double mapCounter(String key, K k, double value);

    public <K, V> List<V> mapGet(String key, Class<V> clazz, K... ks);

    public <K, V> List<V> mapGet(String key, TypeReference typeReference, K... ks);

    public <K, V> List<V> mapGet(String key, boolean useLocalCache, Class<V> clazz, K... ks);

    /**
     * Only single-element setAdd and setRemove exist here, unlike the varargs forms on
     * HSCollectionCache.
     */
    public <E> boolean setAdd(String key, E e);

    public <E> boolean setRemove(String key, E e);

    public <E> boolean setContains(String key, E e);

    public <E> boolean setContains(String key, E e, boolean useLocalCache);

    public int setSize(String key);

    public int setSize(String key, boolean useLocalCache);

    public <E> Set<E> setGet(String key, Class<E> clazz);

    public <E> Set<E> setGet(String key, Class<E> clazz, boolean useLocalCache);

    /**
     * counter("k", 1, 0) binds to the long three-argument form. counter("k", 1, 0.0) cannot bind
     * there, since 0.0 does not convert to long, so it goes to the double form with 1 widened to
     * 1.0.
     */
    public long counter(String key);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public long counter(String key, long delta);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public long counter(String key, long delta, long initValue);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public long counter(String key, long delta, long initValue, long seconds);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public double counter(String key, double delta);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public double counter(String key, double delta, double initValue);

    /**
     * delta正数为自增，负数为自减
     *
     * @param key
     * @param delta
     * @return
     */
    public double counter(String key, double delta, double initValue, long seconds);

    /**
     * Each ForInstance method takes instanceName first and otherwise has the parameters of the
     * like-named method above, so the same overload rules apply.
     */
    void putForInstance(String instanceName, Object key, Object value);

    void putForInstance(String instanceName, Object key, Object value, long seconds);

    void putForInstance(String instanceName, Object key, Object value, boolean overwrite);

    void putForInstance(String instanceName, Object key, Object value, long seconds, boolean overwrite);

    void putSerializedForInstance(String instanceName, Object key, Object value);

    void putSerializedForInstance(String instanceName, Object key, Object value, long seconds);

    void putSerializedForInstance(String instanceName, Object key, Object value, boolean overwrite);

    void putSerializedForInstance(String instanceName, Object key, Object value, long seconds, boolean overwrite);

    void appendForInstance(String instanceName, Object key, String value);

    <V> V getForInstance(String instanceName, Object key);

    public <V> V getForInstance(String instanceName, Object key, Class<V> clazz);

    public <V> V getForInstance(String instanceName, Object key, Class<V> clazz, boolean useLocalCache);

    public <V> V getSerializedForInstance(String instanceName, Object key);

    public <V> V getSerializedForInstance(String instanceName, Object key, boolean useLocalCache);

    boolean existsForInstance(String instanceName, Object key);

    long ttlForInstance(String instanceName, Object key);

    public boolean updateExpiresForInstance(String instanceName, Object key, long seconds);

    boolean renameForInstance(String instanceName, Object oldKey, Object newKey);

    public boolean renameForInstance(String instanceName, Object oldKey, Object newKey, boolean overwrite);

    void evictForInstance(String instanceName, Object key);

    public void delByNamespaceForInstance(String instanceName, Object namespace);

    void clearForInstance(String instanceName);

    public void closeForInstance(String instanceName);

    <E> boolean listPushForInstance(String instanceName, String key, E e);

    public <E> boolean listPushForInstance(String instanceName, String key, E e, long seconds);

    public <E> boolean listSetForInstance(String instanceName, String key, int index, E e);

    public <E> boolean listSetForInstance(String instanceName, String key, int index, E e, final long seconds);

    public boolean listPopForInstance(String instanceName, String key);

    public <E> E listLPopForInstance(String instanceName, String key, Class<E> clazz);

    public <E> E listRPopForInstance(String instanceName, String key, Class<E> clazz);

    public boolean listRemoveForInstance(String instanceName, String key, int index);

    public <E> E listGetForInstance(String instanceName, String key, int index, Class<E> clazz);

    public <E> E listGetForInstance(String instanceName, String key, int index, Class<E> clazz, boolean useLocalCache);

    public <E> List<E> listGetForInstance(String instanceName, String key, Class<E> clazz);

    public <E> int listIndexOfForInstance(String instanceName, String key, E e);

    public <E> int listIndexOfForInstance(String instanceName, String key, E e, boolean useLocalCache);

    public int listSizeForInstance(String instanceName, String key);

    public int listSizeForInstance(String instanceName, String key, boolean useLocalCache);

    public <E> boolean listContainsForInstance(String instanceName, String key, E e);

    public <E> boolean listContainsForInstance(String instanceName, String key, E e, boolean useLocalCache);

    public <K, V> boolean mapSetForInstance(String instanceName, String key, Map<K, V> map);

    public <K, V> boolean mapAddForInstance(String instanceName, String key, K k, V v);

    public <K, V> boolean mapAddForInstance(String instanceName, String key, K k, V v, long seconds);

    <K, V> boolean mapAddForInstance(String instanceName, String key, K k, V v, long seconds, boolean compress);

    /**
     * mapDelForInstance("i", "h") binds to the key-only form below, as with mapDel.
     */
    public <K> long mapDelForInstance(String instanceName, String key, K... ks);

    public long mapDelForInstance(String instanceName, String key);

    long mapUnlinkForInstance(String instanceName, String key);

    public <K, V> V mapGetForInstance(String instanceName, String key, K k, Class<V> clazz);

    public <K, V> V mapGetForInstance(String instanceName, String key, K k, Class<V> clazz, boolean useLocalCache);

    <K, V> V mapGetForInstance(String instanceName, String key, K k, Class<V> clazz, boolean useLocalCache, boolean decompress);

    public <K, V> V mapGetForInstance(String instanceName, String key, K k, TypeReference typeReference);

    public <K, V> V mapGetForInstance(String instanceName, String key, K k, TypeReference typeReference, boolean useLocalCache);

    <K, V> V mapGetForInstance(String instanceName, String key, K k, TypeReference typeReference, boolean useLocalCache, boolean decompress);

    public <K, V> Map<K, V> mapGetForInstance(String instanceName, String key, Class<K> k, Class<V> v);

    public <K, V> Map<K, V> mapGetForInstance(String instanceName, String key, Class<K> k, Class<V> v, boolean useLocalCache);

    public <K, V> Map<K, V> mapGetForInstance(String instanceName, String key, Class<K> k, TypeReference typeReference);

    public int mapSizeForInstance(String instanceName, String key);

    public int mapSizeForInstance(String instanceName, String key, boolean useLocalCache);

    public <K> boolean mapContainsFieldForInstance(String instanceName, String key, K k);

    public <K> boolean mapContainsFieldForInstance(String instanceName, String key, K k, boolean useLocalCache);

    public <V> boolean mapContainsValueForInstance(String instanceName, String key, V v);

    public <V> boolean mapContainsValueForInstance(String instanceName, String key, V v, boolean useLocalCache);

    public <K> double mapCounterForInstance(String instanceName, String key, K k, double value);

    public <K, V> List<V> mapGetForInstance(String instanceName, String key, Class<V> clazz, K... ks);

    public <K, V> List<V> mapGetForInstance(String instanceName, String key, TypeReference typeReference, K... ks);

    /**
     * mapGetForInstance("i", "h", true, String.class, "f") reaches this form, because no
     * fixed-arity overload accepts the boolean third with a field fifth.
     */
    public <K, V> List<V> mapGetForInstance(String instanceName, String key, boolean useLocalCache, Class<V> clazz, K... ks);

    public <E> boolean setAddForInstance(String instanceName, String key, E e);

    public <E> boolean setRemoveForInstance(String instanceName, String key, E e);

    public <E> boolean setContainsForInstance(String instanceName, String key, E e);

    public <E> boolean setContainsForInstance(String instanceName, String key, E e, boolean useLocalCache);

    public int setSizeForInstance(String instanceName, String key);

    public int setSizeForInstance(String instanceName, String key, boolean useLocalCache);

    public <E> Set<E> setGetForInstance(String instanceName, String key, Class<E> clazz);

    public <E> Set<E> setGetForInstance(String instanceName, String key, Class<E> clazz, boolean useLocalCache);

    /**
     * counterForInstance("i", "k", 1) binds to the long form, because int widens to long ahead of
     * double.
     */
    public long counterForInstance(String instanceName, String key);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public long counterForInstance(String instanceName, String key, long delta);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public long counterForInstance(String instanceName, String key, long delta, long initValue);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public long counterForInstance(String instanceName, String key, long delta, long initValue, long seconds);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public double counterForInstance(String instanceName, String key, double delta);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public double counterForInstance(String instanceName, String key, double delta, double initValue);

    /**
     * delta正数为自增，负数为自减
     *
     * @param instanceName
     * @param key
     * @param delta
     * @return
     */
    public double counterForInstance(String instanceName, String key, double delta, double initValue, long seconds);

    /**
     * This returns a boxed Long, so a null result is possible, and unboxing it to long throws
     * NullPointerException.
     */
    Long unlink(Object key);

    Long unlinkForInstance(String instanceName, Object key);
}
