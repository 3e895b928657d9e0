/*
 * Declares a keyed cache that builds on Spring's Cache and Closeable, adding expiry in seconds,
 * overwrite flags, append, rename, a ttl query and Serialized put and get forms. It also hands out
 * an HSCounter and an HSCollectionCache. Several methods have empty defaults or defaults that
 * return null or false, so an implementation compiles without them and callers then get null,
 * false or no effect.
 */
package com.wellebex.jrescloud.cache.api;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.springframework.cache.Cache;

public interface HSCache extends Cache, Closeable {

    @Override
    public void put(Object key, Object value);

    public void put(Object key, Object value, long seconds);

    public void put(Object key, Object value, boolean overwrite);

    public void put(Object key, Object value, long seconds, boolean overwrite);

    public void append(Object key, String value);

    @Override
    public <V> V get(Object key, Class<V> clazz);

    public <V> V get(Object key, Class<V> clazz, boolean useLocalCache);

    public boolean exists(Object key);

    public long ttl(Object key);

    public boolean updateExpires(Object key, long seconds);

    public boolean rename(Object oldKey, Object newKey);

    public boolean rename(Object oldKey, Object newKey, boolean overwrite);

    public void evict(Object key);

    /**
     * A call with one key binds to evict(Object), because Java tries fixed-arity overloads first.
     * Without an override, this varargs form does nothing.
     */
    default void evict(Object... keys) {
    }

    public default void delByNamespace(Object namespace) {
    }

    public void clear();

    /**
     * Declared without IOException, so callers closing an HSCache need no catch, unlike
     * Closeable.close.
     */
    public void close();

    public HSCounter getCounter();

    public HSCollectionCache getCollectionCache();

    default List<String> mGet(String... keys) {
        return null;
    }

    default boolean mSet(Map<String, String> keyValueMap) {
        return false;
    }

    default String type(Object key) {
        return null;
    }

    default void putSerialized(Object key, Object value) {
    }

    default void putSerialized(Object key, Object value, long seconds) {
    }

    default void putSerialized(Object key, Object value, boolean overwrite) {
    }

    default void putSerialized(Object key, Object value, long seconds, boolean overwrite) {
    }

    default <V> V getSerialized(Object key) {
        return null;
    }

    default <V> V getSerialized(Object key, boolean useLocalCache) {
        return null;
    }

    default Long unlink(Object key) {
        return null;
    }

    /**
     * unlink(k) with one key binds to the Long-returning overload above, so only calls with zero
     * or several keys reach this form.
     */
    default void unlink(Object... keys) {
    }


}
