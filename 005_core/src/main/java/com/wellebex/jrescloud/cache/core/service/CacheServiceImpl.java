/*
 * Implements the cache service as a stateless dispatcher. Every cache operation resolves a named
 * cache manager through HSCacheUtils.get and takes its cache with getCache(). It then forwards the
 * arguments unchanged: to that cache for key-value calls, to its collection cache for list, map
 * and set calls, or to its counter for numeric counters. Methods without an instance id call their
 * ForInstance twin with the literal id "default", so both forms reach the same cache for that id.
 * The class keeps no fields, so it imposes no call order. Beyond a few unchecked casts, its only
 * logic of its own is unwrapping Spring's Cache.ValueWrapper in the untyped get.
 */
package com.wellebex.jrescloud.cache.core.service;

import com.alibaba.fastjson.TypeReference;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.cache.core.HSCacheUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cache.Cache;

/**
 * 缓存服务接口实现类
 */
public class CacheServiceImpl implements ICacheService {
    /**
     * Untyped read of the default instance. V is inferred from the caller's assignment, so a wrong
     * target type fails at that assignment, not inside this method.
     */
    @Override
    public <V> V get(Object key) {
        return getForInstance("default", key);
    }

    /**
     * Reads the whole list stored under key. The single-element read is the overload with an extra
     * int index parameter further down.
     */
    @Override
    public <E> List<E> listGet(String key, Class<E> elementType) {
        return listGetForInstance("default", key, elementType);
    }

    /**
     * No override flag is chosen here: the call goes to the three-argument renameForInstance, so
     * the cache's own two-argument rename decides what happens when newKey already exists.
     */
    @Override
    public boolean rename(Object oldKey, Object newKey) {
        return renameForInstance("default", oldKey, newKey);
    }

    /**
     * The four put overloads cover every combination of expiry and override. Each maps onto the
     * cache call of the same shape, and this class fills in no default expiry or override value.
     */
    @Override
    public void put(Object key, Object value) {
        putForInstance("default", key, value);
    }

    @Override
    public void put(Object key, Object value, long expiry) {
        putForInstance("default", key, value, expiry);
    }

    /**
     * Overload choice depends on the argument type. put(k, v, true) lands here, while put(k, v,
     * 60) and put(k, v, 60L) go to the expiry overload, because an int widens to long but never to
     * boolean.
     */
    @Override
    public void put(Object key, Object value, boolean override) {
        putForInstance("default", key, value, override);
    }

    @Override
    public void put(Object key, Object value, long expiry, boolean override) {
        putForInstance("default", key, value, expiry, override);
    }

    /**
     * A family parallel to put, forwarded to the cache's putSerialized. How the value is encoded
     * is decided by the cache; the matching read in this class is getSerialized.
     */
    @Override
    public void putSerialized(Object key, Object value) {
        putSerializedForInstance("default", key, value);
    }

    @Override
    public void putSerialized(Object key, Object value, long expiry) {
        putSerializedForInstance("default", key, value, expiry);
    }

    @Override
    public void putSerialized(Object key, Object value, boolean override) {
        putSerializedForInstance("default", key, value, override);
    }

    @Override
    public void putSerialized(Object key, Object value, long expiry, boolean override) {
        putSerializedForInstance("default", key, value, expiry, override);
    }

    /**
     * Unlike put, which accepts any Object, append takes only a String value, and it always
     * targets the default instance.
     */
    @Override
    public void append(Object key, String value) {
        appendForInstance("default", key, value);
    }

    /**
     * Typed read: valueType goes to the cache call. The untyped get above instead unwraps a
     * ValueWrapper and casts.
     */
    @Override
    public <V> V get(Object key, Class<V> valueType) {
        return getForInstance("default", key, valueType);
    }

    /**
     * The localCache flag passes through unchanged. This class holds no local store, so any local
     * caching happens inside the cache implementation.
     */
    @Override
    public <V> V get(Object key, Class<V> valueType, boolean localCache) {
        return getForInstance("default", key, valueType, localCache);
    }

    /**
     * Untyped read of a value written by putSerialized. The result is inferred from the caller's
     * assignment, as with get.
     */
    @Override
    public <V> V getSerialized(Object key) {
        return getSerializedForInstance("default", key);
    }

    @Override
    public <V> V getSerialized(Object key, boolean localCache) {
        return getSerializedForInstance("default", key, localCache);
    }

    /**
     * Returns the cache's exists answer for the default instance without reinterpreting it.
     */
    @Override
    public boolean exists(Object key) {
        return existsForInstance("default", key);
    }

    /**
     * The ttl value comes back exactly as the cache reports it. Units, and the value for a missing
     * key, are defined there and are not converted here.
     */
    @Override
    public long ttl(Object key) {
        return ttlForInstance("default", key);
    }

    /**
     * expiry is passed untouched. The boolean result reflects whatever the cache reports for a key
     * that is absent.
     */
    @Override
    public boolean updateExpires(Object key, long expiry) {
        return updateExpiresForInstance("default", key, expiry);
    }

    /**
     * This overload passes the caller's override flag straight to the cache's three-argument
     * rename.
     */
    @Override
    public boolean rename(Object oldKey, Object newKey, boolean override) {
        return renameForInstance("default", oldKey, newKey, override);
    }

    /**
     * Removes the key from the default instance only. Use evictForInstance for other ids.
     */
    @Override
    public void evict(Object key) {
        evictForInstance("default", key);
    }

    /**
     * Only the default instance is touched. Namespaces held in other instances need
     * delByNamespaceForInstance with their id.
     */
    @Override
    public void delByNamespace(Object namespace) {
        delByNamespaceForInstance("default", namespace);
    }

    /**
     * Clears only the default instance's cache, not every manager reachable through HSCacheUtils.
     */
    @Override
    public void clear() {
        clearForInstance("default");
    }

    /**
     * Closes the default instance's cache. Later calls still resolve the manager again through
     * HSCacheUtils.get, so what they do afterwards depends on the cache, not on any state here.
     */
    @Override
    public void close() {
        closeForInstance("default");
    }

    /**
     * Exposes the same registry lookup that the ForInstance methods use, so
     * getCacheManager("default").getCache() is the cache behind every method without an instance
     * id. Unlike them, it applies no default name.
     */
    @Override
    public HSCacheManager getCacheManager(String name) {
        return HSCacheUtils.get(name);
    }

    /**
     * List, map and set operations take a String key, while the plain key-value ones take Object.
     * They are forwarded to the collection cache rather than to the cache itself.
     */
    @Override
    public <E> boolean listPush(String key, E element) {
        return listPushForInstance("default", key, element);
    }

    @Override
    public <E> boolean listPush(String key, E element, long expiry) {
        return listPushForInstance("default", key, element, expiry);
    }

    /**
     * index and element go through unchanged. Bounds handling for index and the meaning of the
     * boolean result are left to the collection cache.
     */
    @Override
    public <E> boolean listSet(String key, int index, E element) {
        return listSetForInstance("default", key, index, element);
    }

    @Override
    public <E> boolean listSet(String key, int index, E element, long expiry) {
        return listSetForInstance("default", key, index, element, expiry);
    }

    /**
     * Returns only a boolean, whereas listLPop and listRPop return the removed element converted
     * by elementType.
     */
    @Override
    public boolean listPop(String key) {
        return listPopForInstance("default", key);
    }

    @Override
    public <E> E listLPop(String key, Class<E> elementType) {
        return listLPopForInstance("default", key, elementType);
    }

    @Override
    public <E> E listRPop(String key, Class<E> elementType) {
        return listRPopForInstance("default", key, elementType);
    }

    /**
     * Removes by position rather than by value. The index is not checked here.
     */
    @Override
    public boolean listRemove(String key, int index) {
        return listRemoveForInstance("default", key, index);
    }

    /**
     * Single-element read by position. A Class parameter plus an int index distinguishes it from
     * the whole-list listGet.
     */
    @Override
    public <E> E listGet(String key, int index, Class<E> elementType) {
        return listGetForInstance("default", key, index, elementType);
    }

    @Override
    public <E> E listGet(String key, int index, Class<E> elementType, boolean localCache) {
        return listGetForInstance("default", key, index, elementType, localCache);
    }

    /**
     * The int position is computed by the collection cache, including its value when element is
     * absent.
     */
    @Override
    public <E> int listIndexOf(String key, E element) {
        return listIndexOfForInstance("default", key, element);
    }

    @Override
    public <E> int listIndexOf(String key, E element, boolean localCache) {
        return listIndexOfForInstance("default", key, element, localCache);
    }

    /**
     * Size of the list under key, read from the default instance's collection cache.
     */
    @Override
    public int listSize(String key) {
        return listSizeForInstance("default", key);
    }

    @Override
    public int listSize(String key, boolean localCache) {
        return listSizeForInstance("default", key, localCache);
    }

    /**
     * Membership test forwarded as is. The element comparison happens in the collection cache.
     */
    @Override
    public <E> boolean listContains(String key, E element) {
        return listContainsForInstance("default", key, element);
    }

    @Override
    public <E> boolean listContains(String key, E element, boolean localCache) {
        return listContainsForInstance("default", key, element, localCache);
    }

    /**
     * Writes the whole map in one collection-cache call. This class offers no expiry overload for
     * mapSet.
     */
    @Override
    public <K, V> boolean mapSet(String key, Map<K, V> map) {
        return mapSetForInstance("default", key, map);
    }

    /**
     * The three mapAdd overloads add expiry and then isCompress in turn. Each calls the
     * collection-cache method of the same arity, so no default expiry or compression flag is
     * supplied here.
     */
    @Override
    public <K, V> boolean mapAdd(String key, K field, V value) {
        return mapAddForInstance("default", key, field, value);
    }

    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry) {
        return mapAddForInstance("default", key, field, value, expiry);
    }

    /**
     * Only map writes and single-field map reads expose isCompress. No other family in this class
     * takes that flag.
     */
    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry, boolean isCompress) {
        return mapAddForInstance("default", key, field, value, expiry, isCompress);
    }

    /**
     * Deletes the listed fields and returns the collection cache's long result. The one-argument
     * mapDel below takes no field array.
     */
    @Override
    public <K> long mapDel(String key, K[] fields) {
        return mapDelForInstance("default", key, fields);
    }

    @Override
    public long mapDel(String key) {
        return mapDelForInstance("default", key);
    }

    /**
     * A separate entry point from mapDel(key). Both return the collection cache's long result
     * unchanged.
     */
    @Override
    public long mapUnlink(String key) {
        return mapUnlinkForInstance("default", key);
    }

    /**
     * Single-field read. A field argument that is itself a Class object binds to the whole-map
     * overload instead; see the note there.
     */
    @Override
    public <K, V> V mapGet(String key, K field, Class<V> valueType) {
        return mapGetForInstance("default", key, field, valueType);
    }

    @Override
    public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache) {
        return mapGetForInstance("default", key, field, valueType, localCache);
    }

    @Override
    public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache, boolean isCompress) {
        return mapGetForInstance("default", key, field, valueType, localCache, isCompress);
    }

    /**
     * fastjson's TypeReference can carry a full generic type such as Map<String, List<Integer>>,
     * which a Class object cannot express. It is forwarded untouched.
     */
    @Override
    public <K, V> V mapGet(String key, K field, TypeReference valueType) {
        return mapGetForInstance("default", key, field, valueType);
    }

    @Override
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache) {
        return mapGetForInstance("default", key, field, valueType, localCache);
    }

    @Override
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache, boolean isCompress) {
        return mapGetForInstance("default", key, field, valueType, localCache, isCompress);
    }

    /**
     * mapGet("k", String.class, Integer.class) resolves to this whole-map overload, not the
     * single-field one, because Class<K> is a more specific parameter type than a bare K.
     */
    @Override
    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType) {
        return mapGetForInstance("default", key, fieldType, valueType);
    }

    @Override
    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType, boolean localCache) {
        return mapGetForInstance("default", key, fieldType, valueType, localCache);
    }

    /**
     * Whole-map read where only the value type needs a TypeReference. The field type still goes as
     * a plain Class.
     */
    @Override
    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, TypeReference valueType) {
        return mapGetForInstance("default", key, fieldType, valueType);
    }

    /**
     * Field count of the map under key, as reported by the collection cache.
     */
    @Override
    public int mapSize(String key) {
        return mapSizeForInstance("default", key);
    }

    @Override
    public int mapSize(String key, boolean localCache) {
        return mapSizeForInstance("default", key, localCache);
    }

    @Override
    public <K> boolean mapContainsField(String key, K field) {
        return mapContainsFieldForInstance("default", key, field);
    }

    @Override
    public <K> boolean mapContainsField(String key, K field, boolean localCache) {
        return mapContainsFieldForInstance("default", key, field, localCache);
    }

    /**
     * Searches by value rather than by field. The comparison is done in the collection cache.
     */
    @Override
    public <V> boolean mapContainsValue(String key, V value) {
        return mapContainsValueForInstance("default", key, value);
    }

    @Override
    public <V> boolean mapContainsValue(String key, V value, boolean localCache) {
        return mapContainsValueForInstance("default", key, value, localCache);
    }

    /**
     * Forwards a double delta for one field to the collection cache's mapCounter. The standalone
     * counter methods below go through a separate counter object instead.
     */
    @Override
    public <K> double mapCounter(String key, K field, double delta) {
        return mapCounterForInstance("default", key, field, delta);
    }

    /**
     * Here valueType comes before the fields array, whereas the single-field overloads put field
     * before valueType. fields is a plain array, not varargs, so callers build it explicitly.
     */
    @Override
    public <K, V> List<V> mapGet(String key, Class<V> valueType, K[] fields) {
        return mapGetForInstance("default", key, valueType, fields);
    }

    @Override
    public <K, V> List<V> mapGet(String key, TypeReference valueType, K[] fields) {
        return mapGetForInstance("default", key, valueType, fields);
    }

    /**
     * In this multi-field variant, localCache sits second, before valueType. The argument order
     * differs from the other localCache overloads.
     */
    @Override
    public <K, V> List<V> mapGet(String key, boolean localCache, Class<V> valueType, K[] fields) {
        return mapGetForInstance("default", key, localCache, valueType, fields);
    }

    /**
     * Set operations follow the list and map pattern: a String key, delegated to the collection
     * cache of the default instance.
     */
    @Override
    public <E> boolean setAdd(String key, E element) {
        return setAddForInstance("default", key, element);
    }

    @Override
    public <E> boolean setRemove(String key, E element) {
        return setRemoveForInstance("default", key, element);
    }

    @Override
    public <E> boolean setContains(String key, E element) {
        return setContainsForInstance("default", key, element);
    }

    @Override
    public <E> boolean setContains(String key, E element, boolean localCache) {
        return setContainsForInstance("default", key, element, localCache);
    }

    @Override
    public int setSize(String key) {
        return setSizeForInstance("default", key);
    }

    @Override
    public int setSize(String key, boolean localCache) {
        return setSizeForInstance("default", key, localCache);
    }

    /**
     * Returns the whole set, converting elements with elementType inside the collection cache.
     */
    @Override
    public <E> Set<E> setGet(String key, Class<E> elementType) {
        return setGetForInstance("default", key, elementType);
    }

    @Override
    public <E> Set<E> setGet(String key, Class<E> elementType, boolean localCache) {
        return setGetForInstance("default", key, elementType, localCache);
    }

    /**
     * Only the key is forwarded. Any default step or starting value is chosen by the counter, not
     * here.
     */
    @Override
    public long counter(String key) {
        return counterForInstance("default", key);
    }

    @Override
    public long counter(String key, long delta) {
        return counterForInstance("default", key, delta);
    }

    /**
     * initial is handed to the counter together with delta. How the two combine for a missing key
     * is defined by the counter.
     */
    @Override
    public long counter(String key, long delta, long initial) {
        return counterForInstance("default", key, delta, initial);
    }

    @Override
    public long counter(String key, long delta, long initial, long expiry) {
        return counterForInstance("default", key, delta, initial, expiry);
    }

    /**
     * Overload resolution picks the numeric family. counter("k", 5) binds to the long version,
     * because long is more specific than double. counter("k", 1, 2.0) binds to the double version,
     * since 2.0 cannot convert to long.
     */
    @Override
    public double counter(String key, double delta) {
        return counterForInstance("default", key, delta);
    }

    @Override
    public double counter(String key, double delta, double initial) {
        return counterForInstance("default", key, delta, initial);
    }

    /**
     * The expiry stays a long even in the double family.
     */
    @Override
    public double counter(String key, double delta, double initial, long expiry) {
        return counterForInstance("default", key, delta, initial, expiry);
    }

    /**
     * Each ForInstance method calls HSCacheUtils.get afresh. No reference is kept, so whatever
     * that lookup returns for instanceId at call time is used.
     */
    @Override
    public void putForInstance(String instanceId, Object key, Object value) {
        HSCacheUtils.get(instanceId).getCache().put(key, value);
    }

    @Override
    public void putForInstance(String instanceId, Object key, Object value, long expiry) {
        HSCacheUtils.get(instanceId).getCache().put(key, value, expiry);
    }

    @Override
    public void putForInstance(String instanceId, Object key, Object value, boolean override) {
        HSCacheUtils.get(instanceId).getCache().put(key, value, override);
    }

    @Override
    public void putForInstance(String instanceId, Object key, Object value, long expiry, boolean override) {
        HSCacheUtils.get(instanceId).getCache().put(key, value, expiry, override);
    }

    /**
     * Serialized writes target getCache() directly, not the collection cache.
     */
    @Override
    public void putSerializedForInstance(String instanceId, Object key, Object value) {
        HSCacheUtils.get(instanceId).getCache().putSerialized(key, value);
    }

    @Override
    public void putSerializedForInstance(String instanceId, Object key, Object value, long expiry) {
        HSCacheUtils.get(instanceId).getCache().putSerialized(key, value, expiry);
    }

    @Override
    public void putSerializedForInstance(String instanceId, Object key, Object value, boolean override) {
        HSCacheUtils.get(instanceId).getCache().putSerialized(key, value, override);
    }

    @Override
    public void putSerializedForInstance(String instanceId, Object key, Object value, long expiry, boolean override) {
        HSCacheUtils.get(instanceId).getCache().putSerialized(key, value, expiry, override);
    }

    @Override
    public void appendForInstance(String instanceId, Object key, String value) {
        HSCacheUtils.get(instanceId).getCache().append(key, value);
    }

    /**
     * The only method with its own logic: Spring's get(key) returns a ValueWrapper instead of the
     * value.
     */
    @Override
    public <V> V getForInstance(String instanceId, Object key) {
        Cache.ValueWrapper valueWrapper = HSCacheUtils.get(instanceId).getCache().get(key);
        // A null wrapper is Spring's signal that the key has no mapping, and it becomes a null
        // result.
        if (valueWrapper == null) {
            return null;
        } else {
            // A mapping whose stored value is null also yields null here, so this method alone
            // cannot tell an absent key from a stored null. The cast to V is unchecked because of
            // erasure.
            return (V) valueWrapper.get();
        }
    }

    /**
     * The typed read skips the wrapper step: the cache's get(key, valueType) returns the value
     * directly.
     */
    @Override
    public <V> V getForInstance(String instanceId, Object key, Class<V> valueType) {
        return HSCacheUtils.get(instanceId).getCache().get(key, valueType);
    }

    @Override
    public <V> V getForInstance(String instanceId, Object key, Class<V> valueType, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().get(key, valueType, localCache);
    }

    @Override
    public <V> V getSerializedForInstance(String instanceId, Object key) {
        return HSCacheUtils.get(instanceId).getCache().getSerialized(key);
    }

    @Override
    public <V> V getSerializedForInstance(String instanceId, Object key, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getSerialized(key, localCache);
    }

    /**
     * Answers the question on the cache of instanceId; no cross-instance lookup is made.
     */
    @Override
    public boolean existsForInstance(String instanceId, Object key) {
        return HSCacheUtils.get(instanceId).getCache().exists(key);
    }

    /**
     * Passes the cache's ttl answer through as a long for the given instance.
     */
    @Override
    public long ttlForInstance(String instanceId, Object key) {
        return HSCacheUtils.get(instanceId).getCache().ttl(key);
    }

    @Override
    public boolean updateExpiresForInstance(String instanceId, Object key, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().updateExpires(key, expiry);
    }

    /**
     * Both keys belong to the same instance; this class offers no rename across instances.
     */
    @Override
    public boolean renameForInstance(String instanceId, Object oldKey, Object newKey) {
        return HSCacheUtils.get(instanceId).getCache().rename(oldKey, newKey);
    }

    @Override
    public boolean renameForInstance(String instanceId, Object oldKey, Object newKey, boolean override) {
        return HSCacheUtils.get(instanceId).getCache().rename(oldKey, newKey, override);
    }

    /**
     * Eviction is a void call, unlike unlinkForInstance, which returns the cache's Long result.
     */
    @Override
    public void evictForInstance(String instanceId, Object key) {
        HSCacheUtils.get(instanceId).getCache().evict(key);
    }

    /**
     * Removal by namespace is carried out entirely by the cache of instanceId.
     */
    @Override
    public void delByNamespaceForInstance(String instanceId, Object namespace) {
        HSCacheUtils.get(instanceId).getCache().delByNamespace(namespace);
    }

    @Override
    public void clearForInstance(String instanceId) {
        HSCacheUtils.get(instanceId).getCache().clear();
    }

    /**
     * Closes the cache of instanceId only; other managers are unaffected by this call.
     */
    @Override
    public void closeForInstance(String instanceId) {
        HSCacheUtils.get(instanceId).getCache().close();
    }

    /**
     * Collection calls add one more step to the chain, getCollectionCache(), between the cache and
     * the list operation.
     */
    @Override
    public <E> boolean listPushForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listPush(key, element);
    }

    @Override
    public <E> boolean listPushForInstance(String instanceId, String key, E element, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listPush(key, element, expiry);
    }

    /**
     * Both listSet overloads differ only by the trailing expiry, which is forwarded as given.
     */
    @Override
    public <E> boolean listSetForInstance(String instanceId, String key, int index, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listSet(key, index, element);
    }

    @Override
    public <E> boolean listSetForInstance(String instanceId, String key, int index, E element, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listSet(key, index, element, expiry);
    }

    /**
     * The boolean from the collection cache's listPop is returned without interpretation.
     */
    @Override
    public boolean listPopForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listPop(key);
    }

    @Override
    public <E> E listLPopForInstance(String instanceId, String key, Class<E> elementType) {
        // Nothing is checked here at runtime. The elementType argument is handed to the
        // collection cache, and only that call decides what object comes back.
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listLPop(key, elementType);
    }

    /**
     * Mirrors listLPop, and the note there about elementType applies here too.
     */
    @Override
    public <E> E listRPopForInstance(String instanceId, String key, Class<E> elementType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listRPop(key, elementType);
    }

    /**
     * The index goes straight to the collection cache; a negative or out-of-range value is handled
     * there.
     */
    @Override
    public boolean listRemoveForInstance(String instanceId, String key, int index) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listRemove(key, index);
    }

    /**
     * Single-element read for instanceId, with elementType passed on for conversion.
     */
    @Override
    public <E> E listGetForInstance(String instanceId, String key, int index, Class<E> elementType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listGet(key, index, elementType);
    }

    @Override
    public <E> E listGetForInstance(String instanceId, String key, int index, Class<E> elementType, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listGet(key, index, elementType, localCache);
    }

    /**
     * Whole-list read for instanceId. The returned list is whatever object the collection cache
     * builds.
     */
    @Override
    public <E> List<E> listGetForInstance(String instanceId, String key, Class<E> elementType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listGet(key, elementType);
    }

    /**
     * The position reported by the collection cache is returned unchanged.
     */
    @Override
    public <E> int listIndexOfForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listIndexOf(key, element);
    }

    @Override
    public <E> int listIndexOfForInstance(String instanceId, String key, E element, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listIndexOf(key, element, localCache);
    }

    /**
     * List length for instanceId, read without a localCache hint.
     */
    @Override
    public int listSizeForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listSize(key);
    }

    @Override
    public int listSizeForInstance(String instanceId, String key, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listSize(key, localCache);
    }

    @Override
    public <E> boolean listContainsForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listContains(key, element);
    }

    @Override
    public <E> boolean listContainsForInstance(String instanceId, String key, E element, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().listContains(key, element, localCache);
    }

    /**
     * The map argument is handed over as is; nothing here copies it.
     */
    @Override
    public <K, V> boolean mapSetForInstance(String instanceId, String key, Map<K, V> map) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapSet(key, map);
    }

    @Override
    public <K, V> boolean mapAddForInstance(String instanceId, String key, K field, V value) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapAdd(key, field, value);
    }

    @Override
    public <K, V> boolean mapAddForInstance(String instanceId, String key, K field, V value, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapAdd(key, field, value, expiry);
    }

    @Override
    public <K, V> boolean mapAddForInstance(String instanceId, String key, K field, V value, long expiry, boolean isCompress) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapAdd(key, field, value, expiry, isCompress);
    }

    /**
     * Passes the fields array as given. An empty or null array reaches the collection cache
     * unchanged.
     */
    @Override
    public <K> long mapDelForInstance(String instanceId, String key, K[] fields) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapDel(key, fields);
    }

    @Override
    public long mapDelForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapDel(key);
    }

    @Override
    public long mapUnlinkForInstance(String instanceId, String key) {
        // A distinct collection-cache call from mapDel(key), though both return long.
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapUnlink(key);
    }

    /**
     * Same as the list reads: nothing is checked here. A mismatch between valueType and the stored
     * data surfaces at the caller's assignment.
     */
    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, Class<V> valueType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType);
    }

    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, Class<V> valueType, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType, localCache);
    }

    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, Class<V> valueType, boolean localCache, boolean isCompress) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType, localCache, isCompress);
    }

    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, TypeReference valueType) {
        // The explicit cast to V is needed because the TypeReference form does not bind V. The
        // cast is unchecked, so a mismatch surfaces at the caller.
        return (V) HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType);
    }

    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, TypeReference valueType, boolean localCache) {
        return (V) HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType, localCache);
    }

    @Override
    public <K, V> V mapGetForInstance(String instanceId, String key, K field, TypeReference valueType, boolean localCache, boolean isCompress) {
        return (V) HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, field, valueType, localCache, isCompress);
    }

    /**
     * Builds the full map for instanceId with both field and value types given as Class objects.
     */
    @Override
    public <K, V> Map<K, V> mapGetForInstance(String instanceId, String key, Class<K> fieldType, Class<V> valueType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, fieldType, valueType);
    }

    @Override
    public <K, V> Map<K, V> mapGetForInstance(String instanceId, String key, Class<K> fieldType, Class<V> valueType, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, fieldType, valueType, localCache);
    }

    /**
     * Mixed form: a Class for fields and a TypeReference for values, forwarded together.
     */
    @Override
    public <K, V> Map<K, V> mapGetForInstance(String instanceId, String key, Class<K> fieldType, TypeReference valueType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, fieldType, valueType);
    }

    @Override
    public int mapSizeForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapSize(key);
    }

    @Override
    public int mapSizeForInstance(String instanceId, String key, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapSize(key, localCache);
    }

    /**
     * Field lookup only; the stored value is not read back by this call.
     */
    @Override
    public <K> boolean mapContainsFieldForInstance(String instanceId, String key, K field) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapContainsField(key, field);
    }

    @Override
    public <K> boolean mapContainsFieldForInstance(String instanceId, String key, K field, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapContainsField(key, field, localCache);
    }

    @Override
    public <V> boolean mapContainsValueForInstance(String instanceId, String key, V value) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapContainsValue(key, value);
    }

    @Override
    public <V> boolean mapContainsValueForInstance(String instanceId, String key, V value, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapContainsValue(key, value, localCache);
    }

    /**
     * The double result of the collection cache's mapCounter is returned directly.
     */
    @Override
    public <K> double mapCounterForInstance(String instanceId, String key, K field, double delta) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapCounter(key, field, delta);
    }

    @Override
    public <K, V> List<V> mapGetForInstance(String instanceId, String key, Class<V> valueType, K[] fields) {
        // Multi-field read; the list shape and the ordering of the results come from the
        // collection cache.
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, valueType, fields);
    }

    @Override
    public <K, V> List<V> mapGetForInstance(String instanceId, String key, TypeReference valueType, K[] fields) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, valueType, fields);
    }

    @Override
    public <K, V> List<V> mapGetForInstance(String instanceId, String key, boolean localCache, Class<V> valueType, K[] fields) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().mapGet(key, localCache, valueType, fields);
    }

    /**
     * Adds element to the set under key for instanceId; the boolean comes from setAdd.
     */
    @Override
    public <E> boolean setAddForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setAdd(key, element);
    }

    @Override
    public <E> boolean setRemoveForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setRemove(key, element);
    }

    @Override
    public <E> boolean setContainsForInstance(String instanceId, String key, E element) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setContains(key, element);
    }

    @Override
    public <E> boolean setContainsForInstance(String instanceId, String key, E element, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setContains(key, element, localCache);
    }

    /**
     * Set cardinality for instanceId, without a localCache hint.
     */
    @Override
    public int setSizeForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setSize(key);
    }

    @Override
    public int setSizeForInstance(String instanceId, String key, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setSize(key, localCache);
    }

    /**
     * Returns the set built by the collection cache, converted with elementType.
     */
    @Override
    public <E> Set<E> setGetForInstance(String instanceId, String key, Class<E> elementType) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setGet(key, elementType);
    }

    @Override
    public <E> Set<E> setGetForInstance(String instanceId, String key, Class<E> elementType, boolean localCache) {
        return HSCacheUtils.get(instanceId).getCache().getCollectionCache().setGet(key, elementType, localCache);
    }

    /**
     * Counters take a different branch of the chain: getCounter() instead of getCollectionCache().
     */
    @Override
    public long counterForInstance(String instanceId, String key) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key);
    }

    @Override
    public long counterForInstance(String instanceId, String key, long delta) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta);
    }

    @Override
    public long counterForInstance(String instanceId, String key, long delta, long initial) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta, initial);
    }

    @Override
    public long counterForInstance(String instanceId, String key, long delta, long initial, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta, initial, expiry);
    }

    /**
     * The double counter family goes to the same counter object as the long family, selected only
     * by parameter types.
     */
    @Override
    public double counterForInstance(String instanceId, String key, double delta) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta);
    }

    @Override
    public double counterForInstance(String instanceId, String key, double delta, double initial) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta, initial);
    }

    @Override
    public double counterForInstance(String instanceId, String key, double delta, double initial, long expiry) {
        return HSCacheUtils.get(instanceId).getCache().getCounter().counter(key, delta, initial, expiry);
    }

    /**
     * Keeps the boxed Long from the cache. A caller assigning it to a primitive long unboxes it
     * and gets a NullPointerException if it is null.
     */
    @Override
    public Long unlink(Object key) {
        return unlinkForInstance("default", key);
    }

    @Override
    public Long unlinkForInstance(String instanceId, Object key) {
        // Returns the cache's unlink result as is; no conversion to primitive long happens here.
        return HSCacheUtils.get(instanceId).getCache().unlink(key);
    }
}
