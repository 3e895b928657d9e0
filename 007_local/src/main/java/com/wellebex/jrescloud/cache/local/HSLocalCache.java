/*
 * Implements the HSCache interface, including the Spring Cache methods, over an embedded DB whose
 * key-value view getrKv() holds every entry. Before any key reaches the store it passes through
 * TypeConvert.convertObjToStr and then ValueFilter.prefixKey. Plain values are converted with
 * TypeConvert.convertObjToByte and convertByteToObj, while the putSerialized and getSerialized
 * family uses JDK serialization on the same keys. Most methods pass a failure to
 * ExceptionFilter.checkException, log it and return a fallback value. The counter and the
 * collection cache are built on the same DB, and clear and close act on all of it.
 */
package com.wellebex.jrescloud.cache.local;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.local.collection.HSLocalCollectionCache;
import com.wellebex.jrescloud.cache.local.counter.HSLocalCounter;
import com.wellebex.jrescloud.cache.proxy.TraceLogCglibProxy;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

import top.thinkin.lightd.base.KeyLock;
import top.thinkin.lightd.base.LockEntity;
import top.thinkin.lightd.base.SegmentStrLock;
import top.thinkin.lightd.db.DB;

public class HSLocalCache implements HSCache {

    private final static Logger LOGGER = LoggerFactory.getLogger(HSLocalCache.class);

    private String name;
    /**
     * The store behind every method here; getNativeCache and getDB hand out this same object.
     */
    private DB db;
    private HSCounter counter;
    private HSCollectionCache collectionCache;
    //本地加锁更新数据
    KeyLock lock = new SegmentStrLock(128);

    /**
     * With this constructor db, counter and collectionCache stay null, so cache calls need an
     * instance built with the two-argument constructor.
     */
    public HSLocalCache() {
    }

    /**
     * The counter and the collection cache are built on this same DB. When
     * ConfigInfo.traceEnabled() is true, the collection cache is made by TraceLogCglibProxy
     * through the (DB) constructor, so the constructor's parameter types and values are passed as
     * matching arrays.
     */
    public HSLocalCache(String name, DB db) {
        this.name = name;
        this.db = db;

        counter = new HSLocalCounter(db);
        if (ConfigInfo.traceEnabled()) {
            Class<?>[] paramsClass = {DB.class};
            Object[] params = {db};
            collectionCache = (HSLocalCollectionCache) TraceLogCglibProxy.getProxyObject(HSLocalCollectionCache.class, paramsClass, params);
        } else {
            collectionCache = new HSLocalCollectionCache(db);
        }

    }

    @Override
    public HSCollectionCache getCollectionCache() {
        return collectionCache;
    }

    @Override
    public HSCounter getCounter() {
        return counter;
    }

    /**
     * Put.
     */
    @Override
    public void put(Object key, Object value) {
        put(key, value, true);
    }

    /**
     * Put.
     */
    @Override
    public void put(Object key, Object value, long expiry) {
        put(key, value, expiry, true);
    }

    /**
     * Put.
     */
    @Override
    public void put(Object key, Object value, boolean override) {
        put(key, value, 0, override);
    }

    /**
     * Put.
     */
    @Override
    public void put(Object key, Object value, long expiry, boolean override) {
        // The key is converted before the expiry check. A negative expiry returns without writing,
        // zero means no TTL, and a positive value is cast to int and used as the TTL.
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        if (expiry < 0) {
            return;
        }
        try {
            // With override set, one set call writes the value and any TTL, replacing an older
            // value.
            if (override) {
                if (expiry == 0) {
                    db.getrKv().set(keyStr, TypeConvert.convertObjToByte(value));
                } else {
                    db.getrKv().set(keyStr, TypeConvert.convertObjToByte(value), (int) expiry);
                }
            }
           else {
                // Without override, an existing key raises 2201, which goes to the catch block
                // below like any store error.
                if (db.getrKv().get(keyStr) != null) {
                    throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
                }
                db.getrKv().set(keyStr, TypeConvert.convertObjToByte(value));
                // In this branch the TTL is applied by a second call after the set, e.g. expiry 60
                // gives set and then ttl(key, 60).
                if (expiry != 0) {
                    db.getrKv().ttl(keyStr, (int) expiry);
                }
            }

        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("put: ", e);
        }
    }

    /**
     * Append.
     */
    @Override
    public void append(Object key, String value) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // Only append takes this lock, so two appends to one key cannot interleave their read
            // and rewrite. The finally block releases it even if the store call throws.
            LockEntity lockEntity = lock.lock(keyStr);
            try {
                byte[] bytes = db.getrKv().get(keyStr);
                // A missing key is treated as empty text, so appending "ab" to an absent key
                // stores "ab". Decoding and encoding use the platform default charset.
                String oldValue = "";
                if (bytes != null) {
                    oldValue = new String(bytes);
                }
                // The rewrite passes no TTL argument.
                db.getrKv().set(keyStr, (oldValue + value).getBytes());
            } finally {
                lock.unlock(lockEntity);
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("append: ", e);
        }
    }

    /**
     * Get.
     */
    @Override
    public <V> V get(Object key, Class<V> valueType) {
        return get(key, valueType, false);
    }

    /**
     * Get.
     */
    @Override
    public <V> V get(Object key, Class<V> valueType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // A missing key returns null before any conversion; stored bytes go through
            // TypeConvert.convertByteToObj with the requested type.
            byte[] value = db.getrKv().get(keyStr);
            if (value == null) {
                return null;
            }
            //本地最小化 localCache配置不会生效
            return (V) TypeConvert.convertByteToObj(value, valueType);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("get: ", e);
            return null;
        }
    }

    /**
     * Exists.
     */
    @Override
    public boolean exists(Object key) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // A key counts as present only when the store returns non-null bytes.
            if (db.getrKv().get(keyStr) == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("exists: ", e);
            return false;
        }
    }

    /**
     * Ttl.
     */
    @Override
    public long ttl(Object key) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // exists(key) converts and prefixes the raw key again for this check.
            if (!exists(key)) {
                throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
            }
            final Long ttl = new Long(db.getrKv().getTtl(keyStr));
            // A store TTL of -1 is reported as 0, the value put takes for no expiry. Any other
            // value, e.g. 30, is returned as is.
            return ttl == -1 ? 0 : ttl;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("ttl: ", e);
            // This fallback is reached for a missing key (error 2202) as well as for store errors.
            return -1;
        }
    }

    /**
     * Update expires boolean.
     */
    @Override
    public boolean updateExpires(Object key, long expiry) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            boolean result = false;
            result = exists(key);
            if (!result) {
                throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
            }
            // An expiry of 0 keeps the current TTL, and a positive one sets a new TTL. A negative
            // one deletes the key, so updateExpires(k, -1) removes k and returns true.
            if (expiry == 0) {
                return true;
            } else if (expiry >= 0) {
                db.getrKv().ttl(keyStr, (int) expiry);
                return true;
            } else {
                db.getrKv().del(keyStr);
                return true;
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("updateExipres: ", e);
            return false;
        }
    }

    /**
     * Rename boolean.
     */
    @Override
    public boolean rename(Object oldKey, Object newKey) {
        return rename(oldKey, newKey, true);
    }

    /**
     * Rename boolean.
     */
    @Override
    public boolean rename(Object oldKey, Object newKey, boolean override) {
        String oldKeyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(oldKey));
        String newKeyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(newKey));
        // Both checks run outside the try block, so whatever ValueFilter.checkKey throws reaches
        // the caller.
        ValueFilter.checkKey(oldKeyStr);
        ValueFilter.checkKey(newKeyStr);
        // Renaming a key to itself returns true before the existence check, even for an absent
        // key.
        if (oldKeyStr.equals(newKeyStr)) {
            return true;
        }
        try {
            if (!exists(oldKey)) {
                throw new BaseCacheException(2202, new String[]{"Key[" + oldKeyStr + "]不存在!"});
            }
            if (override) {
                // The move is a copy of the old bytes followed by a delete of the old key, as two
                // separate store calls.
                db.getrKv().set(newKeyStr, db.getrKv().get(oldKeyStr));
                db.getrKv().del(oldKeyStr);
                return true;
            }
            // Without override an existing new key raises 2201 and nothing is renamed.
            if (exists(newKey)) {
                throw new BaseCacheException(2201, new String[]{"Key[" + newKeyStr + "]已存在!"});
            }
            db.getrKv().set(newKeyStr, db.getrKv().get(oldKeyStr));
            db.getrKv().del(oldKeyStr);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("rename: ", e);
            return false;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return db;
    }

    @Override
    public Cache.ValueWrapper get(Object key) {
        // This Spring view always reads the entry as String; a missing key yields a null wrapper,
        // not a wrapper holding null.
        Object result = this.get(key, String.class);
        return (result == null ? null : new SimpleValueWrapper(result));
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        // A cached value is returned as is; otherwise the loader's value is stored and returned.
        org.springframework.cache.Cache.ValueWrapper wrapper = this.get(key);
        if (wrapper != null) {
            return (T) wrapper.get();
        }
        try {
            // The loader runs only on a miss. put stores its value with override and no TTL, and
            // an exception reaching this catch is wrapped in ValueRetrievalException.
            T value = valueLoader.call();
            put(key, value);
            return value;
        } catch (Exception e) {
            throw new org.springframework.cache.Cache.ValueRetrievalException(key, valueLoader, e);
        }
    }

    @Override
    public Cache.ValueWrapper putIfAbsent(Object key, Object value) {
        // Returns null when it stored the value and the existing wrapper otherwise; the presence
        // test is the String read in get(key).
        Cache.ValueWrapper valueWrapper = this.get(key);
        if (valueWrapper == null) {
            this.put(key, value);
            return null;
        }
        return valueWrapper;
    }

    /**
     * Evict.
     */
    @Override
    public void evict(Object key) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // Evicting a missing key raises 2202 into the catch block, where it is handled like a
            // store error.
            if (!exists(key)) {
                throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
            }
            db.getrKv().del(keyStr);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("evict: ", e);
        }
    }

    /**
     * Evict by namespace.
     */
    @Override
    public void delByNamespace(Object namespace) {
        // Thrown outside any try block, so every call ends with BaseCacheException 2200 at the
        // caller.
        throw new BaseCacheException(2200, new String[]{"本地最小化不支持此方法!"});
    }

    /**
     * Clear.
     */
    @Override
    public void clear() {
        try {
            // Clears the whole DB that counter and collectionCache were also built on.
            db.clear();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("evict: ", e);
        }
    }

    @Override
    public void close() {
        try {
            // Closes the DB shared with counter and collectionCache.
            db.close();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("close: ", e);
        }
    }

    /**
     * Evict.
     */
    @Override
    public void evict(Object... keys) {
        // Keys are evicted one at a time in array order, each through evict(Object).
        for (Object key : keys) {
            this.evict(key);
        }
    }

    // ----------------------------批量操作----------------------------

    @Override
    public List<String> mGet(String... keys) {
        // Null or empty input returns null, not an empty list.
        if (keys == null || keys.length == 0) {
            return null;
        }
        List<String> back = new ArrayList<>();
        try {
            for (String keyStr : keys) {
                // Each key is prefixed and read twice, once for the null test and once to decode.
                // A missing key adds null at its position, so keys a,b with only b stored give
                // [null, b's text].
                back.add(db.getrKv().get(ValueFilter.prefixKey(keyStr)) == null ? null : new String(db.getrKv().get(ValueFilter.prefixKey(keyStr))));
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mGet: ", e);
        }
        // After a store error the list holds only the entries read before it.
        return back;

    }

    @Override
    public boolean mSet(Map<String, String> keyValues) {
        // Null and empty maps both return true without touching the store.
        if (keyValues == null) {
            return true;
        } else if (keyValues.isEmpty()) {
            return true;
        }
        try {
            Map<String, byte[]> tuple = new HashMap<>();
            int count = 0;
            for (String key : keyValues.keySet()) {
                count++;
                // Keys are prefixed and values encoded with ConfigInfo.UTF8. A null value raises
                // NullPointerException into the catch block.
                tuple.put(ValueFilter.prefixKey(key), keyValues.get(key).getBytes(ConfigInfo.UTF8));

                // Entries are written in batches of 10000: for 25000 entries, two batches of 10000
                // go inside the loop and 5000 after it. tuple is cleared so each batch starts
                // empty.
                if (count == 10000) {
                    mset(tuple);
                    tuple.clear();
                    count = 0;
                }
            }
            if (!tuple.isEmpty()) {
                mset(tuple);
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mSet: ", e);
            return false;
        }
        return true;
    }

    /**
     * Errors are logged here and rethrown, so a failed batch stops the later batches and mSet
     * returns false.
     */
    private void mset(Map<String, byte[]> map) throws Exception {
        try {
            db.getrKv().set(map);
        } catch (Exception e) {
            LOGGER.error("mset: ", e);
            throw e;
        }
    }

    @Override
    public String type(Object key) {
        // The key is converted and prefixed, then 2201 is thrown outside any try block, so every
        // call fails.
        ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        throw new BaseCacheException(2201, new String[]{"本地最小化不支持此方法!"});
    }


    /**
     * Putvalue serialized.
     */
    @Override
    public void putSerialized(Object key, Object value) {
        // JDK serialization takes the place of TypeConvert.convertObjToByte. A null or zero-length
        // result is only logged and nothing is stored.
        byte[] valueBytes = TypeConvert.jdkSerialize(value);
        if (valueBytes == null || valueBytes.length <= 0) {
            LOGGER.error("putSerialized : value is not valid");
        } else {
            doPutSerialized(key, valueBytes, 0, true);
        }
    }

    /**
     * Putvalue serialized.
     */
    @Override
    public void putSerialized(Object key, Object value, long expiry) {
        byte[] valueBytes = TypeConvert.jdkSerialize(value);
        if (valueBytes == null || valueBytes.length <= 0) {
            LOGGER.error("putSerialized : value is not valid");
        } else {
            doPutSerialized(key, valueBytes, expiry, true);
        }
    }

    /**
     * Putvalue serialized.
     */
    @Override
    public void putSerialized(Object key, Object value, boolean override) {
        byte[] valueBytes = TypeConvert.jdkSerialize(value);
        if (valueBytes == null || valueBytes.length <= 0) {
            LOGGER.error("putSerialized : value is not valid");
        } else {
            doPutSerialized(key, valueBytes, 0, override);
        }
    }

    /**
     * Putvalue serialized.
     */
    @Override
    public void putSerialized(Object key, Object value, long expiry, boolean override) {
        byte[] valueBytes = TypeConvert.jdkSerialize(value);
        if (valueBytes == null || valueBytes.length <= 0) {
            LOGGER.error("putSerialized : value is not valid");
        } else {
            doPutSerialized(key, valueBytes, expiry, override);
        }
    }

    /**
     * The Do putvalue serialized.
     */
    private void doPutSerialized(Object key, byte[] value, long expiry, boolean override) {
        // Uses the same expiry and override rules as put(key, value, expiry, override), but on
        // bytes that are already serialized.
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        if (expiry < 0) {
            return;
        }
        try {
            if (override) {
                if (expiry == 0) {
                    db.getrKv().set(keyStr, value);
                } else {
                    db.getrKv().set(keyStr, value, (int) expiry);
                }
            }
            else {
                if (db.getrKv().get(keyStr) != null) {
                    throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
                }
                db.getrKv().set(keyStr, value);
                if (expiry != 0) {
                    db.getrKv().ttl(keyStr, (int) expiry);
                }
            }

        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("put: ", e);
        }
    }

    /**
     * Get value serialized.
     */
    @Override
    public <V> V getSerialized(Object key) {
        // Reads through doGetSerialized with Object.class, so only the caller's cast fixes V.
        return (V) doGetSerialized(key, Object.class, false);
    }

    /**
     * The Do get value serialized.
     */
    public <V> V doGetSerialized(Object key, Class<V> valueType, boolean localCache) {
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // A missing key returns null; stored bytes are restored with
            // TypeConvert.jdkUnserialize and cast to V.
            byte[] value = db.getrKv().get(keyStr);
            if (value == null) {
                return null;
            }
            return (V) TypeConvert.jdkUnserialize(value);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("get: ", e);
            return null;
        }
    }

    /**
     * Get value serialized.
     */
    @Override
    public <V> V getSerialized(Object key, boolean localCache) {
        return (V) doGetSerialized(key, Object.class, localCache);
    }

    /**
     * Unlink.
     */
    @Override
    public Long unlink(Object key) {
        // Returns 1 once evict has run, whether or not the key was present.
        this.evict(key);
        return 1L;
    }

    /**
     * Unlink.
     */
    @Override
    public void unlink(Object... keys) {
        for (Object key : keys) {
            this.evict(key);
        }
    }

    /**
     * Returns the same DB object as getNativeCache.
     */
    public DB getDB() {
        return db;
    }
}
