/*
 * Spreads one logical cache over several named caches. Each key-based call turns the key into a
 * prefixed string and runs the rule algorithm on it to get an integer index. It then looks that
 * index up in redisHashMap to get a cache name and forwards the call, with the original key, to
 * the cache that HSCacheUtils returns for that name. The counter and collection cache are built
 * from the same algorithm and map, so they route the same way. clear and close reach every shard,
 * while rename, mGet and mSet always throw a RuntimeException.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.RuleAlgorithm;
import com.wellebex.jrescloud.cache.core.HSCacheUtils;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * 分片规则Cache
 */
public class HSShardingCache implements HSCache {

    private final static Logger LOGGER = LoggerFactory.getLogger(HSShardingCache.class);

    private String name;

    /**
     * Turns the prefixed key string into a shard index; the two-argument constructor leaves it
     * null until setRuleAlgorithm is called.
     */
    private RuleAlgorithm ruleAlgorithm;

    /**
     * Maps a shard index to the name of a registered cache, and the name is resolved through
     * HSCacheUtils on every call rather than held as a cache object.
     */
    private Map<Integer, String> redisHashMap = new HashMap<Integer, String>();

    private HSShardingCounter counter;

    private HSShardingCollectionCache collectionCache;


    public HSShardingCache(String name, RuleAlgorithm ruleAlgorithm, Map<Integer, String> redisHashMap) {
        this.name = name;
        this.ruleAlgorithm = ruleAlgorithm;
        this.redisHashMap = redisHashMap;
        // The counter and collection cache get the algorithm and map only here, so later
        // setRuleAlgorithm or setRedisHashMap calls do not change how they route.
        counter = new HSShardingCounter(ruleAlgorithm, redisHashMap);
        collectionCache = new HSShardingCollectionCache(ruleAlgorithm, redisHashMap);
    }

    /**
     * Without an algorithm, every routed call fails in getShardingCache until setRuleAlgorithm
     * supplies one.
     */
    public HSShardingCache(String name, Map<Integer, String> redisHashMap) {
        this.name = name;
        this.redisHashMap = redisHashMap;
        counter = new HSShardingCounter(redisHashMap);
        collectionCache = new HSShardingCollectionCache(redisHashMap);
    }

    public void setRuleAlgorithm(RuleAlgorithm ruleAlgorithm) {
        this.ruleAlgorithm = ruleAlgorithm;
    }

    public Map<Integer, String> getRedisHashMap() {
        return redisHashMap;
    }

    public void setRedisHashMap(Map<Integer, String> redisHashMap) {
        this.redisHashMap = redisHashMap;
    }

    /**
     * 写入key value
     *
     * @param key
     * @param value
     */
    @Override
    public void put(Object key, Object value) {
        put(key, value, true);
    }

    /**
     * 写入key value，并设定过期时间
     *
     * @param key
     * @param value
     * @param expiry 等同于redis的EXPIRE命令
     */
    @Override
    public void put(Object key, Object value, long expiry) {
        put(key, value, expiry, true);
    }

    /**
     * 写入key value
     *
     * @param key
     * @param value
     * @param override 等同于redis的SET命令
     */
    @Override
    public void put(Object key, Object value, boolean override) {
        put(key, value, 0L, override);
    }

    @Override
    public void put(Object key, Object value, long expiry, boolean override) {
        String keyStr = checkKey(key);
        // A negative expiry drops the write silently; 0, which the overloads without an expiry
        // pass in, goes through to the shard unchanged.
        if (expiry < 0L) {
            return;
        }
        // The prefixed string only chooses the shard; the shard cache receives the caller's
        // original key object.
        getShardingCache(keyStr).put(key, value, expiry, override);
    }

    /**
     * 追加key value
     *
     * @param key
     * @param value
     */
    @Override
    public void append(Object key, String value) {
        String keyStr = checkKey(key);
        getShardingCache(keyStr).append(key, value);
    }


    @Override
    public <V> V get(Object key, Class<V> valueType) {
        return get(key, valueType, false);
    }

    @Override
    public <V> V get(Object key, Class<V> valueType, boolean localCache) {
        String keyStr = checkKey(key);
        try {
            return getShardingCache(keyStr).get(key, valueType, localCache);
        } catch (Exception e) {
            // ExceptionFilter looks at the failure first; if it returns, the error is logged and
            // the read yields null, the same result as a miss.
            ExceptionFilter.checkException(e);
            LOGGER.error("get: ", e);
        }
        return null;
    }

    @Override
    public boolean exists(Object key) {
        String keyStr = checkKey(key);
        return getShardingCache(keyStr).exists(key);
    }


    @Override
    public long ttl(Object key) {
        String keyStr = checkKey(key);
        return getShardingCache(keyStr).ttl(key);
    }

    /**
     * 根据key更新有效时间
     *
     * @param key
     * @param expiry 等同于redis的EXPIRE命令
     * @return 执行成功返回true
     */
    @Override
    public boolean updateExpires(Object key, long expiry) {
        String keyStr = checkKey(key);
        return getShardingCache(keyStr).updateExpires(key, expiry);
    }


    /**
     * 修改名字
     *
     * @param oldKey
     * @param newKey
     * @return
     */
    @Override
    public boolean rename(Object oldKey, Object newKey) {
        return rename(oldKey, newKey, true);
    }

    /**
     * 修改名字
     *
     * @param oldKey
     * @param newKey
     * @param override true表示新key存在,会覆盖
     * @return
     */
    @Override
    public boolean rename(Object oldKey, Object newKey, boolean override) {
        // Both rename overloads end here, so any rename call on a sharded cache throws.
        throw new RuntimeException("HSShardingCache不支持rename");
    }

    /**
     * 获取namespace
     */
    public String getName() {
        return name;
    }

    /**
     * 获取本地缓存以及其它 扩展缓存组件暂时不支持
     */
    public Object getNativeCache() {
        return null;
    }

    /**
     * 获取key对应的ValueWrapper
     */
    @Override
    public Cache.ValueWrapper get(Object key) {
        // Reads the value as a String, so the wrapper holds text, and a null read, whether a miss
        // or a swallowed error, gives a null wrapper.
        Object result = get(key, String.class);
        return (result == null ? null : new SimpleValueWrapper(result));
    }

    public <T> T get(Object key, Callable<T> valueLoader) {
        // A cached value is returned as is; otherwise the loader's value is stored and returned.
        org.springframework.cache.Cache.ValueWrapper wrapper = get(key);
        if (wrapper != null) {
            return (T) wrapper.get();
        }
        try {
            T value = valueLoader.call();
            put(key, value);
            return value;
        } catch (Exception e) {
            // A loader failure is wrapped in Spring's ValueRetrievalException carrying the key and
            // the loader, and nothing is stored.
            throw new org.springframework.cache.Cache.ValueRetrievalException(key, valueLoader, e);
        }
    }

    public Cache.ValueWrapper putIfAbsent(Object key, Object value) {
        // Returns the existing wrapper unchanged when a value is found; otherwise it writes with
        // no expiry and returns null, following Spring's putIfAbsent contract.
        Cache.ValueWrapper valueWrapper = get(key);
        if (valueWrapper == null) {
            put(key, value);
            return null;
        } else {
            return valueWrapper;
        }

    }

    /**
     * 删除key
     *
     * @param key
     */
    @Override
    public void evict(Object key) {
        String keyStr = checkKey(key);
        getShardingCache(keyStr).evict(key);
    }

    /**
     * 根据namespace删除key
     *
     * @param namespace
     */
    @Override
    public void delByNamespace(Object namespace) {
        String keyStr = checkKey(namespace);
        getShardingCache(keyStr).delByNamespace(namespace);
    }

    /**
     * 清空
     */
    @Override
    public void clear() {
        // Visits the names stored under indices 0 to size-1, so all shards are cleared only when
        // the map's keys are exactly that contiguous range; for example, keys {0,1,2} reach all
        // three shards.
        for (int i = 0; i < redisHashMap.size(); i++) {
            HSCache hsCache = HSCacheUtils.get(redisHashMap.get(i)).getCache();
            hsCache.clear();
        }
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Closes the shard caches the same way clear does, by looking up each index from 0 to
        // size-1.
        for (int i = 0; i < redisHashMap.size(); i++) {
            HSCache hsCache = HSCacheUtils.get(redisHashMap.get(i)).getCache();
            hsCache.close();
        }
    }

    @Override
    public HSShardingCounter getCounter() {
        return counter;
    }

    @Override
    public HSShardingCollectionCache getCollectionCache() {
        return collectionCache;
    }

    /**
     * Each key is routed on its own, so a single call can evict from several shards.
     */
    public void evict(Object... keys) {
        for (Object key : keys) {
            evict(key);
        }
    }

    /**
     * Multi-key reads and writes are not split across shards; mGet, mSet and the private mset all
     * throw.
     */
    public List<String> mGet(String... keys) {
        throw new RuntimeException("HSShardingCache不支持mGet");
    }

    public boolean mSet(Map<String, String> keyValues) {
        throw new RuntimeException("HSShardingCache不支持mSet");
    }

    private void mset(Map<byte[], byte[]> map) {
        throw new RuntimeException("HSShardingCache不支持mSet");
    }

    /**
     * 获取key的类型或者说底层存储的数据结构
     *
     * @param key
     * @return 数据结构名称
     */
    @Override
    public String type(Object key) {
        String keyStr = checkKey(key);
        return getShardingCache(keyStr).type(key);
    }


    @Override
    public void putSerialized(Object key, Object value) {
        getShardingCache(checkKey(key)).putSerialized(key, value);
    }

    /**
     * 检验key
     *
     * @param key
     * @return
     */
    private String checkKey(Object key) {
        // Converts the key to a string and then adds the common prefix; the result is only used as
        // the input to ruleAlgorithm.calculate.
        return ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
    }


    @Override
    public void putSerialized(Object key, Object value, long expiry) {
        getShardingCache(checkKey(key)).putSerialized(key, value, expiry);

    }

    @Override
    public void putSerialized(Object key, Object value, boolean override) {
        getShardingCache(checkKey(key)).putSerialized(key, value, override);
    }


    @Override
    public void putSerialized(Object key, Object value, long expiry, boolean override) {
        getShardingCache(checkKey(key)).putSerialized(key, value, expiry, override);

    }

    @Override
    public <V> V getSerialized(Object key) {
        return (V) getShardingCache(checkKey(key)).getSerialized(key);
    }

    @Override
    public <V> V getSerialized(Object key, boolean localCache) {
        return (V) getShardingCache(checkKey(key)).getSerialized(key, localCache);
    }

    @Override
    public Long unlink(Object key) {
        String keyStr = checkKey(key);
        return getShardingCache(keyStr).unlink(key);
    }

    /**
     * Routes each key separately and discards the Long that unlink(Object) returns for each one.
     */
    public void unlink(Object... keys) {
        for (Object key : keys) {
            unlink(key);
        }
    }


    /**
     * 获取ShardingCache
     *
     * @param shardingKey
     * @return
     */
    public HSCache getShardingCache(String shardingKey) {
        try {
            // For example, if calculate returns 2 and redisHashMap is {0:"a",1:"b",2:"c"}, the
            // call goes to the cache registered as "c".
            int h = ruleAlgorithm.calculate(shardingKey);
            return HSCacheUtils.get(redisHashMap.get(h)).getCache();
        } catch (NullPointerException e) {
            throw new RuntimeException("请检查配置文件中分片算法定义", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
