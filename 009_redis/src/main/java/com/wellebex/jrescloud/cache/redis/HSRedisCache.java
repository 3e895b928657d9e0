/*
 * Implements a two-level cache in which Redis holds each value under a prefixed string key, and a
 * local Ehcache keyed by the caller's raw key objects is only refreshed on writes when it already
 * holds that key, and only filled on reads when localCache is requested. The mode string picks the
 * targets. With "multi", most writes run on every template in redisTemplates in parallel through
 * doMulti, and reads try the templates in order until one answers. Other modes use the single
 * redisTemplate, and "cluster" also changes how timed non-overriding puts are issued and rejects
 * unlink. Most operations pair a public method that chooses the template or templates with a
 * private ...In method that runs one Redis callback. An expiry of 0 means no expiry throughout.
 */
package com.wellebex.jrescloud.cache.redis;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.proxy.TraceLogCglibProxy;
import com.wellebex.jrescloud.cache.redis.collection.HSRedisCollectionCache;
import com.wellebex.jrescloud.cache.redis.counter.HSRedisCounter;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.support.SimpleValueWrapper;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Redis缓存客户端
 *
 */
public class HSRedisCache implements HSCache {

    /**
     * LOGGER日志类
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HSRedisCache.class);

    /**
     * Template used in every mode except "multi"; only the first constructor sets it, so it stays
     * null when the array constructor is used.
     */
    protected RedisTemplate<?, ?> redisTemplate;

	/**
	 * Templates used in "multi" mode; reads walk them in array order, while writes go through
	 * doMulti on a parallel stream, so no order between nodes is kept.
	 */
	protected RedisTemplate<?, ?>[] redisTemplates;

    private String name;

    /**
     * Local layer keyed by the caller's original key object, not by the prefixed Redis string, so
     * the same entry is looked up differently in the two layers.
     */
    private Cache<Object, Object> ehCache;

    private HSCounter counter;

    private HSCollectionCache collectionCache;

    /**
     * Compared case-insensitively against "multi" and "cluster"; any other value, including null,
     * takes the single-template path.
     */
    private String mode;

    /**
     * Used only by the putSerialized and getSerialized paths, which store JDK-serialized bytes
     * instead of the TypeConvert encoding used by put and get.
     */
    private RedisSerializer jdkSerializer = new JdkSerializationRedisSerializer();

    private static final String CLUSTER = "cluster";

    /**
     * 不存在的key的ttl查询结果
     */
    private static final long MINUSTWO = -2L;

    public HSRedisCache() {
    }

    /**
     * Builds the counter and collection cache on the same single template and Ehcache. When
     * tracing is enabled, each is created through TraceLogCglibProxy with the constructor
     * parameter classes, so mode must be non-null there because its class is read.
     */
    public HSRedisCache(String name, RedisTemplate<?, ?> redisTemplate, Cache<Object, Object> ehcache, String mode) {
        this.name = name;
        this.redisTemplate = redisTemplate;
        this.ehCache = ehcache;

		// The proxy is asked for a constructor taking the template's runtime class and String,
		// which must match a constructor of HSRedisCounter.
		if (ConfigInfo.traceEnabled()) {
			Class<?>[] paramsClass = new Class<?>[] { redisTemplate.getClass(), mode.getClass() };
			Object[] params = new Object[] { redisTemplate, mode };
			counter = (HSRedisCounter) TraceLogCglibProxy.getProxyObject(HSRedisCounter.class, paramsClass, params);
		} else {
			counter = new HSRedisCounter(redisTemplate, mode);
		}

		if (ConfigInfo.traceEnabled()) {
			Class<?>[] paramsClass = new Class<?>[] { redisTemplate.getClass(), Cache.class, mode.getClass() };
			Object[] params = new Object[] { redisTemplate, ehCache, mode };
			collectionCache = (HSRedisCollectionCache) TraceLogCglibProxy.getProxyObject(HSRedisCollectionCache.class, paramsClass, params);
		} else {
			collectionCache = new HSRedisCollectionCache(redisTemplate, ehCache, mode);
		}

        // mode is stored last, but the counter and collection cache already received it as an
        // argument, so they do not depend on this field.
        this.mode = mode;
    }

	/**
	 * Same wiring as the single-template constructor, but every helper receives the template
	 * array, which "multi" mode relies on; redisTemplate stays null here.
	 */
	public HSRedisCache(String name, RedisTemplate<?, ?>[] redisTemplates, Cache<Object, Object> ehcache, String mode) {
		this.name = name;
		this.redisTemplates = redisTemplates;
		this.ehCache = ehcache;

		if (ConfigInfo.traceEnabled()) {
			Class<?>[] paramsClass = new Class<?>[] { redisTemplates.getClass(), mode.getClass() };
			Object[] params = new Object[] { redisTemplates, mode };
			counter = (HSRedisCounter) TraceLogCglibProxy.getProxyObject(HSRedisCounter.class, paramsClass, params);
		} else {
			counter = new HSRedisCounter(redisTemplates, mode);
		}

		if (ConfigInfo.traceEnabled()) {
			Class<?>[] paramsClass = new Class<?>[] { redisTemplates.getClass(), Cache.class, mode.getClass() };
			Object[] params = new Object[] { redisTemplates, ehCache, mode };
			collectionCache = (HSRedisCollectionCache) TraceLogCglibProxy.getProxyObject(HSRedisCollectionCache.class, paramsClass, params);
		} else {
			collectionCache = new HSRedisCollectionCache(redisTemplates, ehCache, mode);
		}

		this.mode = mode;
	}

	public RedisTemplate<?, ?>[] getRedisTemplates() {
		return redisTemplates;
	}

    public void setRedisTemplates(RedisTemplate<?, ?>[] redisTemplates) {
        this.redisTemplates = redisTemplates;
    }

    public void setRedisTemplate(RedisTemplate<?, ?> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public RedisTemplate<?, ?> getRedisTemplate() {
        return redisTemplate;
    }

    @Override
    public HSCollectionCache getCollectionCache() {
        return collectionCache;
    }

    @Override
    public HSCounter getCounter() {
        return counter;
    }

    @Override
    public void put(Object key, Object value) {
        put(key, value, true);
    }

    @Override
    public void put(Object key, Object value, long expiry) {
        put(key, value, expiry, true);
    }

    @Override
    public void put(Object key, Object value, boolean override) {
        put(key, value, 0, override);
    }

    /**
     * Every put overload ends here with defaults expiry 0 and override true. In "multi" mode the
     * combined result from doMulti is discarded, so a failure on one node is only visible in the
     * log.
     */
    @Override
    public void put(Object key, Object value, long expiry, boolean override) {
        if ("multi".equalsIgnoreCase(mode)) {
            doMulti((template) -> {
                return putIn(key, value, expiry, override, template);
            });
        } else {
            putIn(key, value, expiry, override, this.redisTemplate);
        }

    }

	/**
	 * Type parameter T is unused; this only binds the instance's template array to the static
	 * doMulti.
	 */
	private <T> Boolean doMulti(Function<RedisTemplate, Boolean> mapper) {
		return doMulti(redisTemplates, mapper);
	}

    /**
     * Returns false without touching Redis for a negative expiry; 0 writes the key with no expiry.
     */
    private Boolean putIn(Object key, Object value, long expiry, boolean override, RedisTemplate<?, ?> redis) {
        if (expiry < 0) {
            LOGGER.error("无效的过期时间 {} {}", key, expiry);
            return false;
        }

        // 0 表示永久保留(不失效)
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));

        // With override true, a plain SET is issued, or SET with an EX expiry when expiry is
        // positive. With override false, the write only succeeds if the key is absent, and
        // otherwise error 2201 is thrown inside the callback.
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {

                try {
                    if (override) {
                        if (expiry == 0) {
                            connection.set(keyStr.getBytes(), TypeConvert.convertObjToByte(value));
                        } else {
                            connection.set(keyStr.getBytes(), TypeConvert.convertObjToByte(value),
                                    Expiration.from(expiry, TimeUnit.SECONDS),
                                    RedisStringCommands.SetOption.upsert());// 覆盖并设置过期时间
                        }
                    } else {
                        if (expiry == 0) {
                            // SETNX returns false when the key already exists, which is turned
                            // into the 2201 "already exists" error.
                            if (!connection.setNX(keyStr.getBytes(), TypeConvert.convertObjToByte(value))) {// 不覆盖已经存在的key
                                throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
                            }
                        } else {
                    		// cluster模式先SETNX再设置过期时间
                    		if (CLUSTER.equalsIgnoreCase(mode)) {
                    			// In cluster mode the absent-only write and the expiry are two
                    			// commands. For example, put("a", v, 60, false) runs SETNX a, then
                    			// TTL a, and since a fresh key answers -1, EXPIRE a 60 follows.
                    			if (!connection.setNX(keyStr.getBytes(), TypeConvert.convertObjToByte(value))) {// 不覆盖已经存在的key
                            		throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
                            	}
                            	// 设置key的过期时间
                            	long ttl = connection.ttl(keyStr.getBytes());
                            	// EXPIRE is only applied when the key has no expiry yet, so an
                            	// expiry the key already carries is left unchanged.
                            	if (ttl == -1) {
                            		connection.expire(keyStr.getBytes(), expiry);
                            	}
                            	// Returns early, so in cluster mode this branch never refreshes
                            	// the Ehcache entry the way the other branches do below.
                            	return true;
                    		}
                            // SET key value NX EX seconds
							Object execute = connection.execute("set", keyStr.getBytes(),
									TypeConvert.convertObjToByte(value), SafeEncoder.encode("NX"),
									SafeEncoder.encode("EX"), Protocol.toByteArray(expiry));
							// The raw SET with NX replies null when the key already existed and
							// nothing was written.
							if (execute == null) {
								throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
							}
                        }
                    }

                    // Ehcache is only refreshed for keys it already holds; a put never adds a new
                    // local entry.
                    if (ehCache.containsKey(key)) {
                        ehCache.put(key, value);
                    }
                    return true;
                } catch (Exception e) {
                    // Any failure, including the 2201 thrown above, goes to
                    // ExceptionFilter.checkException; if that returns, the error is logged and
                    // false is reported.
                    ExceptionFilter.checkException(e);
                    LOGGER.error("put: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public void append(Object key, String value) {
        // Append is rejected outright in "multi" mode instead of being run against each node.
        if ("multi".equalsIgnoreCase(mode)) {
            throw new BaseCacheException(2200, new String[]{"多写模式不支持append操作!"});
        }
        appendIn(key, value, redisTemplate);
    }

    /**
     * APPEND adds the value's bytes to the end of the stored string, creating the key if it is
     * absent. A locally cached copy is replaced by the full new value, read back with GET.
     */
    private Boolean appendIn(Object key, String value, RedisTemplate<?, ?> redis) {

        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {

                try {
                    connection.append(keyStr.getBytes(), value.toString().getBytes());
                    if (ehCache.containsKey(key)) {
                        // The Redis value is re-read rather than built locally, so the Ehcache
                        // entry matches what Redis now holds after the append.
                        ehCache.put(key, new String(connection.get(keyStr.getBytes())));
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("append: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public <V> V get(Object key, Class<V> valueType) {
        return get(key, valueType, false);
    }

    @Override
    public <V> V get(Object key, Class<V> valueType, boolean localCache) {
    	// Templates are tried in array order and the first non-null value wins. Each miss logs the
    	// host at debug level, which assumes a JedisConnectionFactory. If every node misses, the
    	// result is null.
    	if ("multi".equalsIgnoreCase(mode)) {
        	V result = null;
        	for (int i = 0; i < redisTemplates.length; i++) {
        		result = this.getIn(key, valueType, localCache, redisTemplates[i]);
        		if (null != result) {
        			break;
        		}
				LOGGER.debug("get warning, redis host {}", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
        	}
        	return result;
        }
        return this.getIn(key, valueType, localCache, redisTemplate);
    }

    /**
     * With localCache, an Ehcache hit is returned without a Redis call. On a miss, the Redis bytes
     * are converted to valueType, stored in Ehcache and then read back from it. Without
     * localCache, Ehcache is neither read nor written.
     */
    private <V> V getIn(Object key, Class<V> valueType, boolean localCache, RedisTemplate<?, ?> redis) {
    	final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            if (localCache) {
            	if (ehCache.containsKey(key)) {
            		return  (V) ehCache.get(key);
            	}
                return redis.execute(new RedisCallback<V>() {
                    @Override
                    public V doInRedis(RedisConnection connection) throws DataAccessException {
                        byte[] result = connection.get(keyStr.getBytes());
                        // A missing Redis key yields null and leaves Ehcache untouched, so absent
                        // keys are never cached locally.
                        if (result == null) {
                            return null;
                        }
                        ehCache.put(key, TypeConvert.convertByteToObj(result, valueType));
                        return (V) ehCache.get(key);
                    }
                });
            } else {
            	return redis.execute(new RedisCallback<V>() {
                    @Override
                    public V doInRedis(RedisConnection connection) throws DataAccessException {
                        byte[] value = connection.get(keyStr.getBytes());
                        if (value == null) {
                            return null;
                        }
                        return TypeConvert.convertByteToObj(value, valueType);
                    }
                });
            }
        } catch (Exception e) {
            // Errors from either branch end up here and give null, the same result as a missing
            // key.
            ExceptionFilter.checkException(e);
            LOGGER.error("get: ", e);
        }
        return null;
    }

    @Override
    public boolean exists(Object key) {
    	// Returns true as soon as any node has the key; false means no node reported it.
    	if ("multi".equalsIgnoreCase(mode)) {
        	boolean isExist = false;
        	for (int i = 0; i < redisTemplates.length; i++) {
        		isExist = this.existsIn(key, redisTemplates[i]);
        		if (isExist) {
        			return isExist;
        		}
        	}
        	return isExist;
    	}
    	return this.existsIn(key, redisTemplate);
    }

    private boolean existsIn(Object key, RedisTemplate<?, ?> redis) {
    	final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    // EXISTS on the prefixed key only; the local Ehcache is not consulted.
                    return connection.exists(keyStr.getBytes());
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("exists: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public long ttl(Object key) {
    	// Walks the nodes in order and returns the first answer other than -1. Since ttlIn reports
    	// a missing key or an error as -1, a result of -1 means no node gave a usable TTL.
    	if ("multi".equalsIgnoreCase(mode)) {
    		long ttlTime = 0L;
        	for (int i = 0; i < redisTemplates.length; i++) {
        		ttlTime = this.ttlIn(key, redisTemplates[i]);
        		if (ttlTime != -1L) {
        			return ttlTime; 
        		}
        	}
        	return ttlTime;
    	}
    	return this.ttlIn(key, redisTemplate);
    }

	/**
	 * Maps Redis replies to this API's conventions. For example, 30 seconds left gives 30 and a
	 * key with no expiry gives 0. A missing key throws 2202 inside the callback, which the catch
	 * turns into -1 if ExceptionFilter.checkException returns.
	 */
	private long ttlIn(Object key, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return redis.execute(new RedisCallback<Long>() {

            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    Long ttl =  connection.ttl(keyStr.getBytes());
                    if (ttl == MINUSTWO) {
                    	throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
                    }
                    return ttl == -1 ? 0 : ttl;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("ttl: ", e);
                    return -1L;
                }
            }
        });
	}

    @Override
    public boolean updateExpires(Object key, long expiry) {
        // Each node runs updateExpiresIn in parallel, and the answer is the logical AND of their
        // results.
        if ("multi".equalsIgnoreCase(mode)) {
            return doMulti((template) -> {
                return updateExpiresIn(key, expiry, template);
            });
        }
        return updateExpiresIn(key, expiry, redisTemplate);
    }

    /**
     * Expiry 0 removes any expiry, a negative expiry deletes the key, and a positive expiry sets
     * it in seconds. Each path raises 2202 when the key is missing, which the catch reports as
     * false.
     */
    private boolean updateExpiresIn(Object key, long expiry, RedisTemplate<?, ?> redis) {
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    boolean result = false;
                    if (expiry == 0) {
                        // PERSIST answers false both for a missing key and for a key that already
                        // has no expiry, so EXISTS is asked to tell those apart and count the
                        // second case as success.
                        result = connection.persist(keyStr.getBytes());
                        if (!result) {
                            result = connection.exists(keyStr.getBytes());
                        }
                    } else if (expiry < 0) {
                        // The local copy is dropped before DEL, so it is gone even when the Redis
                        // key turns out to be missing.
                        ehCache.remove(key);
                        if (connection.del(keyStr.getBytes()) == 0) {
                            throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
                        }
                        return true;
                    } else {
                        result = connection.expire(keyStr.getBytes(), expiry);
                    }
                    if (!result) {
                        throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("updateExipres: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public boolean rename(Object oldKey, Object newKey) {
        return rename(oldKey, newKey, true);
    }

    @Override
    public boolean rename(Object oldKey, Object newKey, boolean override) {
        // Rename needs both keys on one node, and it is rejected in "multi" mode.
        if ("multi".equalsIgnoreCase(mode)) {
            throw new BaseCacheException(2200, new String[]{"多写模式不支持rename操作!"});
        }
        return renameIn(oldKey, newKey, override, redisTemplate);
    }

    /**
     * Both keys are prefixed and checked with ValueFilter.checkKey before any Redis call. Equal
     * keys after prefixing return true without contacting Redis.
     */
    private boolean renameIn(Object oldKey, Object newKey, boolean override, RedisTemplate<?, ?> redis) {
        final String oldKeyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(oldKey));
        final String newKeyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(newKey));
        ValueFilter.checkKey(oldKeyStr);
        ValueFilter.checkKey(newKeyStr);
        if (oldKeyStr.equals(newKeyStr)) {
            // 新旧key相同时视为成功
            return true;
        }

        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    if (!connection.exists(oldKeyStr.getBytes())) {
                        throw new BaseCacheException(2202, new String[]{"Key[" + oldKeyStr + "]不存在!"});// old key not exist
                    }
                    if (override) {
                        // With override, the target is deleted first and then RENAME moves the
                        // source onto it.
                        connection.del(newKeyStr.getBytes());
                        connection.rename(oldKeyStr.getBytes(), newKeyStr.getBytes());
                    } else {
                        // RENAMENX refuses when the new key already exists, which becomes error
                        // 2201.
                        if (!connection.renameNX(oldKeyStr.getBytes(), newKeyStr.getBytes())) {
                            throw new BaseCacheException(2201, new String[]{"Key[" + newKeyStr + "]已存在!"}); // newKeyStr has existing
                        }
                    }
                    // A local entry follows the rename: it is copied under newKey and removed
                    // under oldKey. Nothing changes locally when oldKey was not cached.
                    if (ehCache.containsKey(oldKey)) {
                        ehCache.put(newKey, ehCache.get(oldKey));
                        ehCache.remove(oldKey);
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("rename: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getNativeCache() {
        return ehCache;
    }

    /**
     * Spring Cache entry point that always reads the value as a String, skipping Ehcache, and
     * wraps it only when Redis has it.
     */
    @Override
    public org.springframework.cache.Cache.ValueWrapper get(Object key) {
        Object result = this.get(key, String.class);
        return result == null ? null : new SimpleValueWrapper(result);
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        // A cached value is returned as is; otherwise the loader's value is stored and returned.
        org.springframework.cache.Cache.ValueWrapper wrapper = this.get(key);
        if (wrapper != null) {
            return (T) wrapper.get();
        }
        try {
            T value = valueLoader.call();
            put(key, value);
            return value;
        } catch (Exception e) {
            throw new org.springframework.cache.Cache.ValueRetrievalException(key, valueLoader, e);
        }
    }

    @Override
    public org.springframework.cache.Cache.ValueWrapper putIfAbsent(Object key, Object value) {
        // Presence is decided by the String read above; when absent, the value is written with the
        // default put, which overwrites and has no expiry.
        org.springframework.cache.Cache.ValueWrapper valueWrapper = this.get(key);
        if (valueWrapper == null) {
            this.put(key, value);
            return null;
        } else {
            return valueWrapper;
        }
    }

    @Override
    public void delByNamespace(Object namespace) {
        // Namespace deletion is rejected in "multi" mode.
        if ("multi".equalsIgnoreCase(mode)) {
            throw new BaseCacheException(2200, new String[]{"多写模式不支持delByNamespace操作!"});
        }
        this.delByNamespaceIn(namespace, redisTemplate);
    }

    /**
     * Matches keys with KEYS on the prefixed namespace followed by ":*" and deletes each match
     * with its own DEL. The namespace key itself, and any Ehcache entries, are left as they are.
     */
    private Boolean delByNamespaceIn(Object namespace, RedisTemplate<?, ?> redis) {
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(namespace));

        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    Set<byte[]> keys = connection.keys((keyStr + ":*").getBytes());
                    // A null reply from KEYS is treated like no matches, and the result is still
                    // true.
                    if (null != keys) {
                        for (byte[] key : keys) {
                            connection.del(key);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("evict: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public void evict(Object key) {
        // In "multi" mode a false combined result becomes error 2023, which asks for a check of
        // all nodes; the single-template path ignores the result.
        if ("multi".equalsIgnoreCase(mode)) {
            if (!doMulti(template -> evictIn(key, template))) {
                operateFailed("evict失败");
            }
        } else {
            this.evictIn(key, redisTemplate);
        }
    }

    private void operateFailed(String msg) {
        throw new BaseCacheException(2023, new String[]{msg + "，请检查所有节点健康状况"});
    }

    /**
     * The local copy is removed before DEL. DEL removing nothing raises 2202, which the catch
     * turns into false if ExceptionFilter.checkException returns.
     */
    private Boolean evictIn(Object key, RedisTemplate<?, ?> redis) {
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    if (ehCache.containsKey(key)) {
                        ehCache.remove(key);
                    }
                    if (connection.del(keyStr.getBytes()) == 0) {
                        throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("evict: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public void clear() {
        if ("multi".equalsIgnoreCase(mode)) {
            if (!doMulti((template) -> {
                return clearIn(template);
            })) {
                operateFailed("clear失败");
            }
        } else {
            this.clearIn(redisTemplate);
        }
    }

    /**
     * Ehcache is emptied in full before Redis is touched. In "multi" mode this runs once per node,
     * so it happens even if a node then fails.
     */
    private Boolean clearIn(RedisTemplate<?, ?> redis) {
        ehCache.clear();
        return redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    // Only keys that carry this cache's prefix are removed, each with its own DEL.
                    Set<byte[]> keys = connection.keys(ValueFilter.prefixKey("*").getBytes());
                    if (null != keys) {
                        for (byte[] key : keys) {
                            connection.del(key);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("clear: ", e);
                    return false;
                }
            }
        });
    }

    @Override
    public void close() {
        // Destroys the connection factories of both the single template and the array, whichever
        // are set; every factory is cast to JedisConnectionFactory.
        try {
        	if (null != this.redisTemplate) {
        		((JedisConnectionFactory) redisTemplate.getConnectionFactory()).destroy();
        	}
			if (null != this.redisTemplates) {
				for (RedisTemplate<?, ?> redisTemp : redisTemplates) {
					((JedisConnectionFactory) redisTemp.getConnectionFactory()).destroy();
				}
			}
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("close: ", e);
        }
    }

    @Override
    public void evict(Object... keys) {
        // Each key goes through the full evict, so in "multi" mode a failure on one key throws and
        // the remaining keys are not evicted.
        for (Object key : keys) {
            evict(key);
        }
    }

    @Override
    public List<String> mGet(String... keys) {
    	// Tries the nodes in order and keeps the first non-null list. mGetIn only returns null for
    	// an empty key array, so the first node that answers is normally used.
    	if ("multi".equalsIgnoreCase(mode)) {
    		List<String> result = new ArrayList<>();
    		for (int i = 0; i < redisTemplates.length; i++) {
				result = this.mGetIn(redisTemplates[i], keys);
				if (null != result) {
					break;
				}
				LOGGER.debug("mGet warning, redis host {}", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
    		}
    		return result;
    	}
    	return this.mGetIn(redisTemplate, keys);
    }

	/**
	 * No keys yields null rather than an empty list. The MGET reply keeps key order and gives null
	 * for each missing key, so keys a and b with b absent give [value of a, null].
	 */
	private List<String> mGetIn(RedisTemplate<?, ?> redis, String... keys) {
		if (keys == null || keys.length == 0) {
		    return null;
		}

		// Inside a pipeline the callback must return null. The replies are collected by
		// executePipelined and decoded with the template's string serializer.
		List<Object> result = redis.executePipelined(new RedisCallback<String>() {
		    @Override
		    public String doInRedis(RedisConnection connection) throws DataAccessException {
		        try {
		            byte[][] bKeys = new byte[keys.length][];
					for (int i = 0; i < keys.length; i++) {//key前缀
						bKeys[i] = ValueFilter.prefixKey(keys[i]).getBytes(StandardCharsets.UTF_8);
					}
		            connection.mGet(bKeys);
		            return null;
		        } catch (Exception e) {
		            LOGGER.error("mGet: ", e);
		            return null;
		        }
		    }
		}, redis.getStringSerializer());
		List<String> back = new ArrayList<>();
		// The pipeline held one command, so its single entry is the MGET reply list, which is
		// copied into a list of String.
		for (Object obj : (List) result.get(0)) {
		    back.add((String) obj);
		}
		return back;
	}

    @Override
    public boolean mSet(Map<String, String> keyValues) {
        if ("multi".equalsIgnoreCase(mode)) {
            return doMulti((template) -> {
                return mSetIn(keyValues, template);
            });
        } else {
            return mSetIn(keyValues, redisTemplate);
        }
    }

    /**
     * A null map gives false and an empty map gives true without a Redis call. Values are UTF-8
     * bytes, stored without the TypeConvert encoding and without any Ehcache update.
     */
    private boolean mSetIn(Map<String, String> keyValues, RedisTemplate<?, ?> redis) {
    	if (keyValues == null) {
    		return false;
    	}
    	if (keyValues.isEmpty()) {
    		return true;
    	}
        try {
            Map<byte[], byte[]> tuple = new HashMap<byte[], byte[]>(); 
            int count = 0; 
            for (String key : keyValues.keySet()) {
                count++;
                tuple.put((ValueFilter.prefixKey(key)).getBytes(ConfigInfo.UTF8),
                        (keyValues.get(key).getBytes(ConfigInfo.UTF8)));
                // Entries are sent in MSET batches of 10000. For example, 25000 pairs go out as
                // 10000, 10000 and 5000, and batches already sent stay written if a later one
                // throws.
                if (count == 10000) {
                    mset(tuple, redis);
                    tuple.clear();
                    count = 0;
                }
            }
            if (!tuple.isEmpty()) {
                mset(tuple, redis);
            }
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mSet: ", e);
            return false;
        }
    }

    /**
     * Errors inside MSET are logged here and passed on to the caller.
     */
    private void mset(final Map<byte[], byte[]> map, RedisTemplate<?, ?> redis) {
        // The callback's return value is null and is not used by the caller.
        redis.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    connection.mSet(map);
                } catch (Exception e) {
                    LOGGER.error("mset: ", e);
                    throw e;
                }
                return null;
            }
        });

    }

    @Override
    public String type(Object key) {
    	// Returns the first non-null type found while walking the nodes in order; null means no
    	// node reported the key.
    	if ("multi".equalsIgnoreCase(mode)) {
    		String typeValue = null;
    		for (int i = 0; i < redisTemplates.length; i++) {
				typeValue = this.typeIn(key, redisTemplates[i]);
				if (typeValue != null) {
					return typeValue;
				}
			}
    		return typeValue;
    	} else {
    		return this.typeIn(key, redisTemplate);
    	}
    }

    /**
     * Answers the Redis type name, such as STRING or HASH, from the DataType enum. A missing key
     * raises 2202 and, like any error, ends in null when ExceptionFilter.checkException returns.
     */
    private String typeIn(Object key, RedisTemplate<?, ?> redis) {
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));

        return redis.execute(new RedisCallback<String>() {
            @Override
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    if (!connection.exists(keyStr.getBytes(ConfigInfo.UTF8))) {
                        throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
                    }
                    return connection.type(keyStr.getBytes(ConfigInfo.UTF8)).name();
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("type: ", e);
                }
                return null;
            }
        });
    }

    /**
     * put方法改为使用JdkSerialization（SerializationRedisSerializer）
     */
    @Override
    public void putSerialized(Object key, Object value) {
        this.putInSerialized(key, value, 0L, true);
    }

    /**
     * Dispatches like put, but the boolean result is returned here; the public putSerialized
     * overloads all discard it.
     */
    private boolean putInSerialized(Object key, Object value, long expiry, boolean override) {

		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti((template) -> {
				return doPutInSerialized(key, value, expiry, override, template);
			});
		} else {
			return this.doPutInSerialized(key, value, expiry, override, redisTemplate);
		}
    }

	/**
	 * Mirrors putIn with JDK-serialized bytes, including the cluster SETNX-then-EXPIRE path.
	 * Unlike putIn, a negative expiry returns false without logging, and the value is serialized
	 * before any Redis call.
	 */
	private boolean doPutInSerialized(Object key, Object value, long expiry, boolean override,
			RedisTemplate<?, ?> template) {

		final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
		if (expiry < 0) {
		    return false;
		}

		final byte[] keyStrBytes = keyStr.getBytes();
		final byte[] valueBytes = this.jdkSerializer.serialize(value);
		final boolean result = (boolean) template.execute(new RedisCallback<Boolean>() {
		    @Override
		    public Boolean doInRedis(RedisConnection connection) throws DataAccessException {

		        try {
		            if (override) {
		                if (expiry == 0) {
		                    connection.set(keyStrBytes, valueBytes);
		                } else {
		                    connection.set(keyStrBytes, valueBytes, Expiration.from(expiry, TimeUnit.SECONDS),
		                            RedisStringCommands.SetOption.upsert());// 覆盖并设置过期时间
		                }
		            } else {
		                if (expiry == 0) {
		                    if (!connection.setNX(keyStrBytes, valueBytes)) {// 不覆盖已经存在的key
		                        throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
		                    }
		                } else {
		            		// cluster模式先SETNX再设置过期时间
		            		if (CLUSTER.equalsIgnoreCase(mode)) {
		            			if (!connection.setNX(keyStrBytes, valueBytes)) {// 不覆盖已经存在的key
		                    		throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
		                    	}
		                    	// 设置key的过期时间
		                    	long ttl = connection.ttl(keyStrBytes);
		                    	// As in putIn, the expiry is only set when the key has none.
		                    	if (ttl == -1) {
		                    		connection.expire(keyStrBytes, expiry);
		                    	}
		                    	return true;
		            		}
		                    // SET key value NX EX seconds
		                    Object execute = connection.execute("set", keyStrBytes, valueBytes,
							        SafeEncoder.encode("NX"), SafeEncoder.encode("EX"), Protocol.toByteArray(expiry));
							if (execute == null) {
								throw new BaseCacheException(2201, new String[]{"Key[" + keyStr + "]已存在!"});
							}
		                }
		            }

		            // As with put, only an Ehcache entry that already exists is refreshed, and it
		            // holds the original object rather than the bytes.
		            if (ehCache.containsKey(key)) {
		                ehCache.put(key, value);
		            }
		            return true;

		        } catch (Exception e) {
		            ExceptionFilter.checkException(e);
		            LOGGER.error("put: ", e);
		            return false;
		        }
		    }
		});

		return result;
	}

    @Override
    public void putSerialized(Object key, Object value, long expiry) {
        this.putInSerialized(key, value, expiry, true);
    }

    @Override
    public void putSerialized(Object key, Object value, boolean override) {
        this.putInSerialized(key, value, 0L, override);
    }

    @Override
    public void putSerialized(Object key, Object value, long expiry, boolean override) {
        this.putInSerialized(key, value, expiry, override);
    }

    @Override
    public <V> V getSerialized(Object key) {
        return (V) this.doGetSerialized(key, Object.class, false);
    }

    /**
     * Same node walk as get: array order, first non-null value, and a debug log of the host for
     * each miss.
     */
    private <V> V doGetSerialized(Object key, Class<V> valueType, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			V result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = this.doGetSerializedInternal(key, valueType, localCache, redisTemplates[i]);
				if (null != result) {
					break;
				}
				LOGGER.debug("get warning, redis host {}", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
			}

			return result;
		}
		return this.doGetSerializedInternal(key, valueType, localCache, redisTemplate);
	}

	/**
	 * The parameter redisTemplate shadows the field of the same name, so every call here uses the
	 * node passed in.
	 */
	private <V> V doGetSerializedInternal(Object key, Class<V> valueType, boolean localCache,
			RedisTemplate<?, ?> redisTemplate) {
		final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            if (localCache) { // 表示先从ehCache里取，ehCache中取不到，再从Redis取，并把取到的缓存到ehCache
            	if (ehCache.containsKey(key)) {
            		return  (V) ehCache.get(key);
            	}
                return redisTemplate.execute(new RedisCallback<V>() {
                    @Override
                    public V doInRedis(RedisConnection connection) throws DataAccessException {
                        byte[] value = connection.get(keyStr.getBytes());
                        if (value == null) {
                            return null;
                        }
                        // The deserialized object goes into Ehcache and is then read back from it,
                        // as in getIn.
                        ehCache.put(key, jdkSerializer.deserialize(value));
                        return (V) ehCache.get(key);
                    }
                });
            } else {
            	return redisTemplate.execute(new RedisCallback<V>() {
                    @Override
                    public V doInRedis(RedisConnection connection) throws DataAccessException {
                        byte[] value = connection.get(keyStr.getBytes());
                        if (value == null) {
                            return null;
                        }
                        return (V) jdkSerializer.deserialize(value);
                    }
                });
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("get: ", e);
        }
        return null;
	}

    @Override
    public <V> V getSerialized(Object key, boolean localCache) {
        // Object.class类型不确定性
        return (V) this.doGetSerialized(key, Object.class, localCache);
    }

    @Override
    public Long unlink(Object key) {
    	// Cluster mode is rejected before any key is touched, including the local copy.
    	if (CLUSTER.equalsIgnoreCase(mode)) {
    		throw new BaseCacheException(2201, new String[]{"cluster模式不支持unlink!"});
    	}
		if ("multi".equalsIgnoreCase(mode)) {
			return doMultiReturnLong((template) -> unlinkIn(key, template));
		} else {
			return unlinkIn(key, redisTemplate);
		}
    }

	/**
	 * Runs the mapper on every node and keeps the first non-zero count stored. For example, node
	 * replies of 1 and 1 give 1, not 2, and replies of 0 and 1 give 1.
	 */
	private long doMultiReturnLong(Function<RedisTemplate, Long> mapper) {
		AtomicLong result = new AtomicLong();
		doMulti((template) -> {
			// compareAndSet only replaces 0, so once a node reports a non-zero count, later
			// replies are ignored.
			result.compareAndSet(0L, mapper.apply(template));
			return true;
		});

		return result.get();
	}

    /**
     * Drops the local copy, then sends UNLINK as a raw command. A null reply raises 2200. Any
     * exception escaping this execute is retried once as a plain DEL.
     */
    private Long unlinkIn(Object key, RedisTemplate<?, ?> redis) {
        final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));

        try {
            return redis.execute(new RedisCallback<Long>() {
                @Override
                public Long doInRedis(RedisConnection connection) throws DataAccessException {

                	if (ehCache.containsKey(key)) {
                		ehCache.remove(key);
                	}

                    // UNLINK replies with the number of keys removed, 0 or 1 here.
                    Long execute = (Long) connection.execute("unlink", keyStr.getBytes());
                    if (execute == null) {
                        throw new BaseCacheException(2200, new String[]{"unlink出现异常!"});
                    }
				    return execute;
                }
		    });
        } catch (Exception e) { // unlink失败时改用del
            // Fallback DEL gives the same 0-or-1 count, and null after a logged error.
            return redis.execute(new RedisCallback<Long>() {
                @Override
                public Long doInRedis(RedisConnection connection) throws DataAccessException {
                    try {
                        return connection.del(keyStr.getBytes());
                    } catch (Exception e) {
                        ExceptionFilter.checkException(e);
                        LOGGER.error("unlinkIn: ", e);
                        return null;
                    }
                }
            });
        }
    }

    @Override
    public void unlink(Object... keys) {
        // Each key goes through the full unlink, so cluster mode throws on the first key.
        for (Object key : keys) {
            unlink(key);
        }
    }

	/**
	 * Applies the mapper to each template on a parallel stream and ANDs the results. A
	 * BaseCacheException with code 2202 (key missing) that reaches here counts as success, while
	 * any other exception propagates. An empty array leaves nothing to reduce, and Optional.get
	 * then throws.
	 */
	public static Boolean doMulti(RedisTemplate<?, ?> [] redisTemplates, Function<RedisTemplate, Boolean> mapper) {
		return Arrays.stream(redisTemplates).parallel().map(template -> {
			try {
				return mapper.apply(template);
			} catch (BaseCacheException e) {
				if (e.getErrorCode().equalsIgnoreCase("2202"))
					return true;
				throw e;
			}
		}).reduce(Boolean::logicalAnd).get();
	}

}
