/*
 * Gives list, hash, set, sorted-set and geo operations on Redis through spring-data-redis
 * connections, and can hold a whole collection in the Ehcache under the caller's unprefixed key.
 * Each public method checks mode. "multi", in any case, sends the call to the redisTemplates
 * array, and any other value sends it to the single redisTemplate. Every list operation refuses
 * multi mode with code 2200. In multi mode, writes go through doMulti or doMultiReturnLong, while
 * reads try the templates in array order and stop at the first usable answer. The private helpers
 * prefix the key with ValueFilter.prefixKey, run one RedisCallback, and update a local copy only
 * when one is already held. Most failures inside a callback go to ExceptionFilter.checkException
 * and are logged, and then a fallback such as false, null, -1 or 0 is returned. Only read methods
 * called with localCache true fill local copies.
 */
package com.wellebex.jrescloud.cache.redis.collection;

import com.alibaba.fastjson.TypeReference;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.redis.HSRedisCache;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.GzipUtils;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.convert.Converters;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 在spring-data-redis提供的API上二次封装，向用户提供集合数据结构的访问，主要包括增删改查等操作
 */

@SuppressWarnings("all")
public class HSRedisCollectionCache implements HSCollectionCache {

	/**
	 * Shared by every callback below. Each catch block logs the failure with a short operation
	 * label before its method returns the fallback value.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HSRedisCollectionCache.class);


	/**
	 * 单写缓存实例
	 */
	@SuppressWarnings("rawtypes")
	protected RedisTemplate<?, ?> redisTemplate;

	/**
	 * 多写缓存实例列表
	 */
	@SuppressWarnings("rawtypes")
	protected RedisTemplate<?, ?>[] redisTemplates;

	/**
	 * 本地缓存实例
	 */
	private Cache<Object, Object> ehCache;

	/**
	 * 集群模式
	 */
	private String mode;

	/**
	 * 请求索引超出
	 */
	private static final String INDEX_OUT_OF_RANGE = "index out of range";

	/**
	 * 集群模式
	 */
	private static final String CLUSTER = "cluster";

	/**
	 * 构造器
	 *
	 * @param redisTemplate
	 * @param ehCache
	 * @param mode
	 */
	@SuppressWarnings("rawtypes")
	public HSRedisCollectionCache(RedisTemplate<?, ?> redisTemplate, Cache<Object, Object> ehCache, String mode) {
		// Only redisTemplate is set. The non-multi branch of each public method uses this field,
		// and redisTemplates keeps its default of null.
		this.redisTemplate = redisTemplate;
		this.ehCache = ehCache;
		this.mode = mode;
	}

	/**
	 * 构造器
	 *
	 * @param redisTemplates
	 * @param ehCache
	 * @param mode
	 */
	public HSRedisCollectionCache(RedisTemplate<?, ?>[] redisTemplates, Cache<Object, Object> ehCache, String mode) {
		// Only the array is set, and redisTemplate keeps its default of null. The multi branches
		// write to these templates or read them in index order.
		this.redisTemplates = redisTemplates;
		this.ehCache = ehCache;
		this.mode = mode;
	}

	/**
	 * 从指定列表中右侧push一个元素
	 *
	 * @param key
	 * @param element
	 */
	@Override
	public <E> boolean listPush(String key, final E element) {
		// The comparison ignores case, so "MULTI" also selects multi mode. Every list operation
		// rejects that mode with code 2200, whose message says multi-write mode has no list
		// operations.
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listPushIn(key, element, redisTemplate);
		}
	}

	/**
	 * add一个element到指定集合中
	 *
	 * @param key
	 * @param element
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> boolean listPushIn(String key, final E element, RedisTemplate<?, ?> redis) {
		// Redis receives the prefixed key, while the local copy in ehCache is looked up by the key
		// as the caller gave it. Every write below therefore carries both forms.
		final String keyStr = ValueFilter.prefixKey(key);
		// RedisTemplate.execute runs the callback on one connection and hands back its Boolean.
		// That is true once the push ran, or false after a caught failure.
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// RPUSH appends at the tail and creates the list when the key is missing, so a
					// push to a new key needs no existence check. When a local list is held, the
					// same element object is then appended to it, so local positions match Redis.
					connection.rPush(keyStr.getBytes(), TypeConvert.convertObjToByte(element));
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List<E>) ehCache.get(key)).add(element);
					}
					return true;
				} catch (Exception e) {
					// The failure goes to ExceptionFilter.checkException first. When that call
					// returns, the error is logged and the push reports false.
					ExceptionFilter.checkException(e);
					LOGGER.error("listPush: ", e);
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * 从指定列表中右侧push一个元素，并设置有效时间(单位：秒)
	 *
	 * @param key
	 * @param element
	 * @param expiry
	 * @return
	 */
	@Override
	public <E> boolean listPush(String key, final E element, long expiry) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listPushInExpiry(key, element, expiry, redisTemplate);
		}
	}

	/**
	 * add一个element到指定集合中,并设置有效时间(单位：秒)
	 *
	 * @param key
	 * @param element
	 * @param expiry
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> boolean listPushInExpiry(String key, final E element, final long expiry, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					connection.rPush(keyStr.getBytes(), TypeConvert.convertObjToByte(element));
					// Only a positive expiry resets the time to live, in seconds, and it is reset
					// on every push. With expiry 60, pushes at second 0 and second 30 leave the
					// list expiring at second 90. Zero or a negative value leaves any existing
					// expiry as it is.
					if (expiry > 0) {
						connection.expire(keyStr.getBytes(), expiry);
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List<E>) ehCache.get(key)).add(element);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listPush: ", e);
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * 设置缓存队列指定index位置的值
	 *
	 * @param key
	 * @param index
	 * @param element
	 */
	@Override
	public <E> boolean listSet(String key, final int index, final E element) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listSetIn(key, index, element, redisTemplate);
		}
	}

	/**
	 * 设置缓存队列指定index位置的值
	 * Set the value of an element in a list by its index.
	 *
	 * @param key
	 * @param index
	 * @param element
	 */
	private <E> boolean listSetIn(String key, final int index, final E element, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// LSET needs an existing list, so existence is tested first and a missing key
					// is reported as code 2202 with the prefixed key. The exception is thrown
					// inside the try, so the catch below handles it like a Redis error.
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// The element is stored as the bytes of its string form from
					// TypeConvert.convertObjToStr. When a local list is held, the same index in it
					// is set to the element object itself.
					connection.lSet(keyStr.getBytes(), index, TypeConvert.convertObjToStr(element).getBytes());
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List<E>) ehCache.get(key)).set(index, element);
					}
					return true;
				} catch (Exception e) {
					// A Redis error whose message contains "index out of range" becomes an
					// IndexOutOfBoundsException that leaves the callback without being filtered or
					// logged. For example, index 5 on a three-element list gives "Index: 5". Other
					// failures end as false.
					if (e.getMessage().contains(INDEX_OUT_OF_RANGE)) {
						throw new IndexOutOfBoundsException("Index: " + index);
					}
					ExceptionFilter.checkException(e);
					LOGGER.error("listSet: ", e);
				}
				return false;
			}
		});
		return result;
	}

	/**
	 * 设置缓存队列指定index位置的值,并设置有效时间(单位：秒)
	 * Set the value of an element in a list by its index.
	 *
	 * @param key
	 * @param index
	 * @param element
	 * @param expiry
	 */
	@Override
	public <E> boolean listSet(String key, final int index, final E element, long expiry) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listSetInExpiry(key, index, element, expiry, redisTemplate);
		}
	}

	/**
	 * 设置缓存队列指定index位置的值,并设置有效时间
	 * Set the value of an element in a list by its index.
	 *
	 * @param key
	 * @param index
	 * @param element
	 * @param expiry
	 * @param redis
	 */
	private <E> boolean listSetInExpiry(String key, final int index, final E element, final long expiry, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// Same existence rule as listSetIn: a missing key raises 2202 inside the try
					// and ends as false after the catch.
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					connection.lSet(keyStr.getBytes(), index, TypeConvert.convertObjToStr(element).getBytes());
					// The expiry is refreshed only after LSET succeeded, so an out-of-range index
					// leaves the old time to live untouched. An expiry of 0 or below keeps the
					// current one.
					if (expiry > 0) {
						connection.expire(keyStr.getBytes(), expiry);
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List<E>) ehCache.get(key)).set(index, element);
					}
					return true;
				} catch (Exception e) {
					// The out-of-range message check works as in listSetIn. The caller sees an
					// IndexOutOfBoundsException naming the index, and other errors end as false.
					if (e.getMessage().contains(INDEX_OUT_OF_RANGE)) {
						throw new IndexOutOfBoundsException("Index: " + index);
					}
					ExceptionFilter.checkException(e);
					LOGGER.error("listSet: ", e);
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * 从指定key左侧移除元素
	 *
	 * @param key
	 * @return
	 */
	@Override
	public boolean listPop(String key) {
		// Removing index 0 through listRemove takes the head of the list. Unlike listLPop, only
		// success is returned and the removed value is not. Multi mode is refused inside
		// listRemove.
		return listRemove(key, 0);
	}

	/**
	 * 从指定key左侧移除元素
	 *
	 * @param key
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	@Override
	public <E> E listLPop(String key, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listLPopIn(key, elementType, redisTemplate);
		}
	}

	/**
	 * 从指定key左侧移除元素
	 *
	 * @param key
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> E listLPopIn(String key, Class<E> elementType, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		E result = redis.execute(new RedisCallback<E>() {
			public E doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// LPOP returns the head of an existing list. A null reply is turned into a
					// BaseCacheException, which the catch below handles so the method returns
					// null. On success a held local list drops its index 0 as well.
					byte[] result = connection.lPop(keyStr.getBytes());
					if (result == null) {
						throw new BaseCacheException("数据不存在");
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List) ehCache.get(key)).remove(0);
					}
					// The popped bytes are decoded into elementType by TypeConvert. A missing key
					// and an empty reply both end as a null result after the catch.
					return TypeConvert.convertByteToObj(result, elementType);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listGet: ", e);
				}
				return null;
			}
		});
		return result;
	}

	/**
	 * 从指定key右侧移除元素
	 *
	 * @param key
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	@Override
	public <E> E listRPop(String key, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listRPopIn(key, elementType, redisTemplate);
		}
	}

	/**
	 * 从指定key右侧移除元素
	 *
	 * @param key
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> E listRPopIn(String key, Class<E> elementType, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		E result = redis.execute(new RedisCallback<E>() {
			public E doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// RPOP takes the tail. As with LPOP, a null reply is raised as an exception
					// and handled by the catch below.
					byte[] result = connection.rPop(keyStr.getBytes());
					if (result == null) {
						throw new BaseCacheException("数据不存在");
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						List cached = (List) ehCache.get(key);
						// size() - 1 is the tail index of the local copy, for example 2 for a
						// three-element list. Removing it mirrors the RPOP just done in Redis.
						cached.remove(cached.size() - 1);
					}
					return TypeConvert.convertByteToObj(result, elementType);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listGet: ", e);
				}
				return null;
			}
		});
		return result;
	}

	/**
	 * 删除指定索引位置元素
	 *
	 * @param key
	 */
	@Override
	public boolean listRemove(String key, final int index) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listRemoveIn(key, index, redisTemplate);
		}


	}

	/**
	 * 删除指定索引位置元素
	 *
	 * @param key
	 * @param index
	 * @param redis
	 * @return
	 */
	private boolean listRemoveIn(String key, final int index, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// LINDEX is read only to prove that the position holds an element. Its value
					// is not used afterwards, because removal goes through the marker below.
					byte[] element = connection.lIndex(keyStr.getBytes(), index);

					if (element == null) {
						// This is thrown inside the try, so an out-of-range index reaches the
						// catch and returns false. In listSet, by contrast, the
						// IndexOutOfBoundsException reaches the caller.
						throw new IndexOutOfBoundsException("Index: " + index);
					}

					// The slot at index is first overwritten with a unique marker, and LREM with
					// count 1 then deletes that marker, so exactly the element at index goes even
					// when its value also occurs elsewhere. For example, [a, b, a] with index 2
					// becomes [a, b].
					byte[] marker = UUID.randomUUID().toString().getBytes();
					connection.lSet(keyStr.getBytes(), index, marker);
					connection.lRem(keyStr.getBytes(), 1, marker);
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((List) ehCache.get(key)).remove(index);
					}
					// By this point a held local list has also dropped the element at index. Its
					// remaining elements shift down one position, as they do in Redis.
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listRemove: ", e);
				}
				return false;
			}
		});
		return result;
	}

	/**
	 * 获取list列表,非本地缓存
	 *
	 * @param key
	 * @param elementType
	 */
	public <E> List<E> listGet(String key, Class<E> elementType) {
		// Reads the whole list from Redis on every call. This overload has no localCache flag and
		// never touches ehCache.
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listGetIn(key, elementType, redisTemplate);
		}

	}

	/**
	 * 获取list列表
	 *
	 * @param key
	 * @param elementType
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> List<E> listGetIn(String key, Class<E> elementType, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		List<E> result = redis.execute(new RedisCallback<List<E>>() {
			public List<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// LRANGE 0 -1 covers the list from head to tail. A missing key gives an empty
					// reply, so this method returns an empty list instead of raising 2202.
					List<byte[]> res = connection.lRange(keyStr.getBytes(), 0, -1);
					E a;
					List<E> responses = new ArrayList<>();

					// Elements are decoded in reply order, so responses.get(i) holds the element
					// at Redis index i.
					for (byte[] value : res) {
						a = TypeConvert.convertByteToObj(value, elementType);
						responses.add(a);
					}

					return responses;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listGet: ", e);
				}
				return null;
			}
		});

		return result;
	}

	/**
	 * 获取list列表指定索引位置元素值,非本地缓存
	 *
	 * @param key
	 * @param index
	 */
	@Override
	public <E> E listGet(String key, int index, Class<E> elementType) {
		// Defaults to reading Redis directly, with no local copy read or filled.
		return listGet(key, index, elementType, false);
	}

	/**
	 * 获取list列表指定索引位置元素值
	 *
	 * @param key
	 * @param localCache
	 * @param index
	 */
	@Override
	public <E> E listGet(String key, int index, Class<E> elementType, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listGetInIndex(key, index, elementType, localCache, redisTemplate);
		}
	}

	/**
	 * 获取list列表指定索引位置元素值
	 *
	 * @param key
	 * @param index
	 * @param localCache
	 * @param redis
	 * @param <E>
	 * @return
	 */
	private <E> E listGetInIndex(String key, final int index, final Class<E> elementType, boolean localCache, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		E result;
		if (localCache) {
			// A held local list answers without any Redis call. List.get throws
			// IndexOutOfBoundsException straight to the caller when index lies outside the local
			// copy.
			if (ehCache.containsKey(key)) {
				result = (E) ((List) ehCache.get(key)).get(index);
				return result;
			} else {
				return redis.execute(new RedisCallback<E>() {
					public E doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							long size = connection.lLen(keyStr.getBytes());

							// Only 0 to size - 1 passes here, so a negative index that LINDEX
							// would accept is refused on this path. For a list of 3, both index 3
							// and index -1 throw, and the catch turns that into null.
							if (index < 0 || index >= size) {
								throw new IndexOutOfBoundsException("Index: " + index);
							}

							// The LRANGE end is inclusive, and an end of size lies one past the
							// tail, which Redis clamps. For size 3 the request is 0..3 and three
							// elements come back.
							List<byte[]> list = connection.lRange(keyStr.getBytes(), 0, size);
							List<E> result = new ArrayList<>();
							for (byte[] bytes : list) {
								result.add(TypeConvert.convertByteToObj(bytes, elementType));
							}

							// The decoded list becomes the local copy under the unprefixed key.
							// Later localCache reads then answer from it, and the write methods
							// above keep it in step.
							ehCache.put(key, result);
							return ((List<E>) ehCache.get(key)).get(index);
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("listGet: ", e);
						}
						return null;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<E>() {
				public E doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// Without localCache a single LINDEX serves the read. Redis counts
						// negative indexes from the tail, so -1 returns the last element. A null
						// reply means the index lies past either end.
						byte[] result = connection.lIndex(keyStr.getBytes(), index);

						if (result == null) {
							throw new IndexOutOfBoundsException("Index: " + index);
						}

						return TypeConvert.convertByteToObj(result, elementType);
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("listGet: ", e);
					}
					return null;
				}
			});
		}
	}

	/**
	 * 获取缓存列表长度,非本地缓存
	 *
	 * @param key
	 */
	public int listSize(String key) {
		// Defaults to asking Redis, leaving any local copy unused.
		return listSize(key, false);
	}

	/**
	 * 获取缓存列表长度
	 *
	 * @param key
	 * @param localCache
	 */
	public int listSize(String key, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listSizeIn(key, localCache, redisTemplate);
		}
	}

	/**
	 * 获取缓存列表长度
	 *
	 * @param key
	 * @param localCache
	 * @param redis
	 * @return
	 */
	private int listSizeIn(String key, boolean localCache, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {

			if (ehCache.containsKey(key)) {
				// A held local list gives its size with no Redis call.
				return ((List) ehCache.get(key)).size();
			} else {
				return redis.execute(new RedisCallback<Integer>() {
					public Integer doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// The element type is unknown here, so the local copy is not filled.
							return connection.lLen(keyStr.getBytes()).intValue();
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("listSize: ", e);
						}
						// -1 can only mean a missing key or a failure, because Redis removes a
						// list once it is empty, so any existing list has length one or more.
						return -1;
					}
				});
			}
		} else {

			// Without localCache, LLEN gives a Long, or -1 after a failure, and intValue narrows
			// it to int.
			return redis.execute(new RedisCallback<Long>() {
				public Long doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						return connection.lLen(keyStr.getBytes());
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("listSize: ", e);
					}
					return -1l;
				}
			}).intValue();
		}

	}

	/**
	 * @param key 缓存数据键名
	 * @param map <key=hashKey,value=hashValue>
	 * @return 是否操作成功 true:成功 false:失败
	 */
	public <K, V> boolean mapSet(String key, final Map<K, V> map) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode the per-template write is passed to doMulti, and the Boolean it
			// returns becomes this method's result.
			return doMulti(template -> mapSetIn(key, map, template));
		} else {
			return mapSetIn(key, map, redisTemplate);
		}
	}

	/**
	 * 在所有多写缓存实例上执行操作
	 *
	 * @param mapper
	 * @param <T>
	 * @return
	 */
	private <T> Boolean doMulti(Function<RedisTemplate, Boolean> mapper) {
		// The array and the per-template function are both handed to HSRedisCache.doMulti, which
		// decides the combined Boolean.
		return HSRedisCache.doMulti(redisTemplates, mapper);
	}

	/**
	 * @param key 缓存数据键名
	 * @param map <key=hashKey,value=hashValue>
	 * @return 是否操作成功 true:成功 false:失败
	 */
	private <K, V> boolean mapSetIn(String key, final Map<K, V> map, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			@Override
			public Boolean doInRedis(RedisConnection connection) {
				try {
					// TypeConvert encodes the whole map in one step. A null result is raised as a
					// NullPointerException so that the catch logs it and the method returns false.
					Map<byte[], byte[]> byteMap = TypeConvert.convertObjToByte(map);

					if (byteMap == null) {
						throw new NullPointerException();
					}

					// HMSET adds or overwrites only the fields in map, and fields already in the
					// hash but absent from map stay. A held local map merges map by putAll in the
					// same way.
					connection.hMSet(keyStr.getBytes(), byteMap);
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Map) ehCache.get(key)).putAll(map);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapSet: ", e);
				}
				return false;
			}
		});
	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public <K, V> boolean mapAdd(String key, K field, V value) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> mapAddIn(key, field, value, template));
		} else {
			return mapAddIn(key, field, value, redisTemplate);
		}


	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @param redis
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	private <K, V> boolean mapAddIn(String key, final K field, final V value, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// HSET creates the hash on first use and overwrites an existing field. A held
					// local map gets the same field and value objects.
					connection.hSet(keyStr.getBytes(), TypeConvert.convertObjToByte(field), TypeConvert.convertObjToByte(value));
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Map) ehCache.get(key)).put(field, value);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapAdd: ", e);
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @param expiry
	 * @return
	 */
	@Override
	public <K, V> boolean mapAdd(String key, K field, V value, long expiry) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> mapAddInExpiry(key, field, value, expiry, template));
		} else {
			return mapAddInExpiry(key, field, value, expiry, redisTemplate);
		}


	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @param expiry
	 * @param redis
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	private <K, V> boolean mapAddInExpiry(String key, final K field, final V value, final long expiry, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					connection.hSet(keyStr.getBytes(), TypeConvert.convertObjToByte(field), TypeConvert.convertObjToByte(value));
					// A positive expiry resets the whole hash's time to live in seconds after each
					// field write. For example, expiry 120 makes every field of the key expire
					// together 120 seconds after this call.
					if (expiry > 0) {
						connection.expire(keyStr.getBytes(), expiry);
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Map) ehCache.get(key)).put(field, value);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapAdd: ", e);
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @param expiry
	 * @param isCompress
	 * @return
	 */
	@Override
	public <K, V> boolean mapAdd(String key, K field, V value, long expiry, boolean isCompress) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> mapAddInCompress(key, field, value, expiry, isCompress, template));
		} else {
			return mapAddInCompress(key, field, value, expiry, isCompress, redisTemplate);
		}


	}

	/**
	 * @param key
	 * @param field
	 * @param value
	 * @param expiry
	 * @param isCompress
	 * @param redis
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	private <K, V> boolean mapAddInCompress(String key, final K field, final V value, final long expiry, final boolean isCompress, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		boolean result = redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (isCompress) {
						// With isCompress, the value bytes from TypeConvert are gzip-compressed by
						// GzipUtils before HSET, and the field name is left uncompressed. Reading
						// the field back needs a mapGet overload called with isCompress true.
						byte[] gValue = GzipUtils.compress(TypeConvert.convertObjToByte(value));
						connection.hSet(keyStr.getBytes(), TypeConvert.convertObjToByte(field), gValue);
					} else {
						connection.hSet(keyStr.getBytes(), TypeConvert.convertObjToByte(field), TypeConvert.convertObjToByte(value));
					}

					// The expiry rule is the same as in mapAddInExpiry. A held local map receives
					// the original value object, not the compressed bytes.
					if (expiry > 0) {
						connection.expire(keyStr.getBytes(), expiry);
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Map) ehCache.get(key)).put(field, value);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapAdd: ", e);
				}
				return false;
			}
		});
		return result;
	}

	/**
	 * @param key
	 * @param fields
	 * @return
	 */
	public <K> long mapDel(final String key, final K... fields) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode the deletion runs through doMultiReturnLong, which reports the first
			// nonzero count among the templates.
			return doMultiReturnLong(template -> mapDelIn(template, key, fields));
		} else {
			return mapDelIn(redisTemplate, key, fields);
		}

	}

	/**
	 * @param mapper
	 * @return
	 */
	private long doMultiReturnLong(Function<RedisTemplate, Long> mapper) {

		// result starts at 0 and ends holding the first nonzero value the mapper returns.
		AtomicLong result = new AtomicLong();
		doMulti(template -> {
			Long value = mapper.apply(template);
			// compareAndSet from 0 succeeds only while nothing nonzero has been stored, so later
			// values cannot replace the first one. A null counts as 0. Returns of 0, 2, then 5
			// leave 2. A failing template's -1 is nonzero too, so -1 followed by 2 leaves -1.
			result.compareAndSet(0L, value == null ? 0L : value);
			// The Boolean given back to doMulti is always true, so the counts travel out only
			// through result.
			return true;
		});
		return result.get();
	}

	/**
	 * @param key
	 * @param fields
	 * @param redis
	 * @param <K>
	 * @return
	 */
	private <K> long mapDelIn(RedisTemplate<?, ?> redis, String key, K... fields) {
		final String keyStr = ValueFilter.prefixKey(key);

		Long result = redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// HDEL on a missing key would simply count 0, so existence is tested first to
					// raise code 2202, which the catch turns into -1.
					if (!connection.exists(keyStr.getBytes())) {
						//key不存在
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}

					// Each field is encoded into the array HDEL expects. delnumber counts only
					// fields Redis actually removed: for fields a and b where only a exists, it is
					// 1.
					byte[][] deleteFields = new byte[fields.length][];
					long delnumber = 0;
					int i = 0;
					for (K field : fields) {
						deleteFields[i++] = TypeConvert.convertObjToByte(field);
					}
					delnumber = connection.hDel(keyStr.getBytes(), deleteFields);

					// The local map drops every named field, whether or not it was present, which
					// leaves it matching the hash after HDEL.
					if (ehCache.containsKey(key)) {
						for (K field : fields) {
							((Map) ehCache.get(key)).remove(field);
						}
					}
					return delnumber;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapDel: ", e);
				}
				// -1 separates a missing key or a failure from a real count. A real count is 0 or
				// more.
				return -1l;
			}
		});

		return result;
	}

	/**
	 * @param key
	 * @return
	 */
	@Override
	public long mapDel(final String key) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMultiReturnLong(template -> mapDelInKey(template, key));
		} else {
			return mapDelInKey(redisTemplate, key);
		}

	}

	/**
	 * @param key
	 * @param redis
	 * @return
	 */
	private long mapDelInKey(RedisTemplate<?, ?> redis, String key) {
		final String keyStr = ValueFilter.prefixKey(key);

		Long result = redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						//key不存在
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}

					long delnumber = 0;
					// HLEN is read before DEL, so the result is the number of fields the hash held
					// just before deletion. A hash with 4 fields gives 4.
					delnumber = connection.hLen(keyStr.getBytes());
					connection.del(keyStr.getBytes());

					// The whole local copy is evicted rather than emptied, so the next localCache
					// read loads from Redis again.
					if (ehCache.containsKey(key)) {
						ehCache.remove(key);
					}
					return delnumber;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapDel: ", e);
				}
				// -1 is returned for a missing key or any failure, so it never collides with a
				// field count.
				return -1l;
			}
		});

		return result;
	}

	/**
	 * @param key
	 * @return
	 */
	@Override
	public long mapUnlink(String key) {
		if ("multi".equalsIgnoreCase(mode)) {
			// Multi mode unlinks the key on each template through doMultiReturnLong and keeps the
			// first nonzero reply.
			return doMultiReturnLong(template -> mapUnlinkIn(template, key));
		} else {
			return mapUnlinkIn(redisTemplate, key);
		}

	}

	/**
	 * @param key
	 * @param redis
	 * @return
	 */
	private long mapUnlinkIn(RedisTemplate<?, ?> redis, String key) {
		final String keyStr = ValueFilter.prefixKey(key);
		// Cluster mode is refused with code 2201 before any command runs. This exception is thrown
		// outside both execute and the try below, so it reaches the caller directly.
		if (CLUSTER.equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2201,
					new String[]{"cluster模式不支持unlink!"});
			throw exception;
		} else {
			try {
				return redis.execute(new RedisCallback<Long>() {
					public Long doInRedis(RedisConnection connection) throws DataAccessException {
						// The local copy is evicted before UNLINK runs, so it is gone even when
						// UNLINK fails and DEL takes over.
						if (ehCache.containsKey(key)) {
							ehCache.remove(key);
						}
						// UNLINK is sent as a raw command by name, and its reply is cast to Long:
						// 1 when the key was removed, 0 when it was absent.
						Long execute = (Long) connection.execute("unlink", keyStr.getBytes());
						// A null reply raises 2200. With no try in this callback, the exception
						// leaves execute and lands in the outer catch, which retries with DEL.
						if (execute == null) {
							throw new BaseCacheException(2200,
									new String[]{"unlink出现异常!"});
						}
						return execute;
					}
				});
			} catch (Exception e) {
				// 出现异常,尝试用del
				return redis.execute(new RedisCallback<Long>() {
					// The fallback DEL runs after any failure of the UNLINK callback. It returns
					// the number of keys deleted, 1 or 0, or -1 if DEL fails as well.
					@Override
					public Long doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							return connection.del(keyStr.getBytes());
						} catch (Exception ex) {
							ExceptionFilter.checkException(ex);
							LOGGER.error("unlinkIn: ", ex);
						}
						return -1l;
					}
				});
			}

		}
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param field      hash表中某个hash-key
	 * @param valueType  目标返回值类型
	 * @param <K>
	 * @param <V>key, field 和返回值value泛型
	 * @return hash-value
	 */
	@Override
	public <K, V> V mapGet(String key, K field, Class<V> valueType) {
		// Defaults to a direct Redis read, with no local copy read or filled.
		return mapGet(key, field, valueType, false);
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key           缓存数据键名
	 * @param field         hash表中某个hash-key
	 * @param typeReference 目标返回值类型
	 * @param <K>
	 * @param <V>           key, field 和返回值value泛型
	 * @return hash-value
	 */
	public <K, V> V mapGet(String key, K field, TypeReference typeReference) {
		// TypeReference overload that also defaults to a direct Redis read.
		return mapGet(key, field, typeReference, false);
	}


	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param field      hash表中某个hash-key
	 * @param valueType  目标返回值类型
	 * @param localCache 是否使用本地缓存
	 * @param <K>
	 * @param <V>        key, field 和返回值value泛型
	 * @return hash-value
	 */
	public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			V result = null;
			// Templates are tried in array order and the first non-null value is returned. A
			// missing key, a missing field and a failure all give null, so each moves the loop on.
			// If every template gives null, so does the method.
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapGetIn(redisTemplates[i], key, field, valueType, localCache);
				if (result != null) {
					return result;
				} else {
					// Each template's connection factory is cast to JedisConnectionFactory to read
					// the host for this debug message, so these loops expect Jedis-based
					// templates.
					LOGGER.debug("listGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetIn(redisTemplate, key, field, valueType, localCache);
		}
	}

	/**
	 * Reads one hash field, decoded through a fastjson TypeReference. With localCache, a held
	 * local map answers directly; otherwise the whole hash is fetched, decoded and stored locally
	 * before the field is read from that copy.
	 */
	private <K, V> V mapGetIn(RedisTemplate<?, ?> redis, String key, final K field, final TypeReference valueType, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		V result;

		if (localCache) {
			// A held local map answers alone, and Redis is not consulted.
			if (ehCache.containsKey(key)) {
				result = (V) ((Map) ehCache.get(key)).get(field);
				return result;
			} else {

				return redis.execute((RedisCallback<V>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// The runtime class of field is the key type for decoding every field of
						// the hash, and valueType decodes every value. A null field would fail
						// here with a NullPointerException and end as null.
						Map<K, V> result1 = TypeConvert.convertByteToObjGeneric(connection.hGetAll(keyStr.getBytes()), (Class<K>) field.getClass(), valueType);
						// Storing the whole decoded hash means later localCache reads of other
						// fields of this key are answered from ehCache.
						ehCache.put(key, result1);
						return (V) ((Map) ehCache.get(key)).get(field);
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapGet: ", e);
					}
					return null;
				});
			}
		} else {

			return redis.execute((RedisCallback<V>) connection -> {
				try {
					// HGET runs first, and existence is tested only when the reply is null or
					// empty. That separates a missing key (2202, then null from the catch) from a
					// missing field (plain null), and a hit costs a single call.
					byte[] result1 = connection.hGet(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
					if (result1 == null || result1.length == 0) {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						return null;
					}
					return (V) TypeConvert.convertByteToObjGeneric(result1, valueType);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapGet: ", e);
				}
				return null;
			});
		}
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param field      hash表中某个hash-key
	 * @param valueType  目标返回值类型
	 * @param localCache 是否使用本地缓存
	 * @param isCompress 是否压缩
	 * @param <K>
	 * @param <V>        key, field 和返回值value泛型
	 * @return hash-value
	 */
	@Override
	public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache, boolean isCompress) {
		if ("multi".equalsIgnoreCase(mode)) {
			V result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				// Same first-non-null rule over the templates, using the compression-aware read.
				result = mapGetInCompress(redisTemplates[i], key, field, valueType, localCache, isCompress);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInCompress(redisTemplate, key, field, valueType, localCache, isCompress);
		}
	}

	/**
	 * Reads one field straight from Redis, gunzipping its bytes when isCompress is true, and
	 * decodes the result through the TypeReference.
	 */
	private <K, V> V mapGetInCompress(RedisTemplate<?, ?> redis, String key, final K field, final TypeReference valueType, boolean localCache, final boolean isCompress) {
		final String keyStr = ValueFilter.prefixKey(key);

		return redis.execute((RedisCallback<V>) connection -> {
			try {
				byte[] result1 = connection.hGet(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
				if (result1 == null || result1.length == 0) {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					return null;
				}
				// isCompress must match how the field was written by the compressing mapAdd
				// overload, since only then are the stored bytes gzip data.
				if (isCompress) {
					byte[] outValue = GzipUtils.decompress(result1);
					return (V) TypeConvert.convertByteToObjGeneric(outValue, valueType);
				} else {
					return (V) TypeConvert.convertByteToObjGeneric(result1, valueType);
				}
			} catch (Exception e) {
				ExceptionFilter.checkException(e);
				LOGGER.error("mapGet: ", e);
			}

			return null;
		});
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param field      hash表中某个hash-key
	 * @param valueType  目标返回值类型
	 * @param localCache 是否使用本地缓存
	 * @param isCompress 是否压缩
	 * @param <K>
	 * @param <V>        key, field 和返回值value泛型
	 * @return hash-value
	 */
	@Override
	public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache, boolean isCompress) {
		if ("multi".equalsIgnoreCase(mode)) {
			V result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				// Same first-non-null rule over the templates, decoding with a plain Class.
				result = mapGetInCompressV(redisTemplates[i], key, field, valueType, localCache, isCompress);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInCompressV(redisTemplate, key, field, valueType, localCache, isCompress);
		}
	}

	/**
	 * Same flow as mapGetInCompress, but the bytes decode to a plain Class rather than a
	 * TypeReference.
	 */
	private <K, V> V mapGetInCompressV(RedisTemplate<?, ?> redis, String key, final K field, final Class<V> valueType, boolean localCache, final boolean isCompress) {
		final String keyStr = ValueFilter.prefixKey(key);

		return redis.execute((RedisCallback<V>) connection -> {
			try {
				byte[] result1 = connection.hGet(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
				if (result1 == null || result1.length == 0) {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					return null;
				}
				if (isCompress) {
					byte[] outValue = GzipUtils.decompress(result1);
					return TypeConvert.convertByteToObj(outValue, valueType);
				} else {
					return TypeConvert.convertByteToObj(result1, valueType);
				}
			} catch (Exception e) {
				ExceptionFilter.checkException(e);
				LOGGER.error("mapGet: ", e);
			}

			return null;
		});
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param field      hash表中某个hash-key
	 * @param valueType  目标返回值类型
	 * @param localCache 是否使用本地缓存
	 * @param <K>
	 * @param <V>        key, field 和返回值value泛型
	 * @return hash-value
	 */
	public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			V result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				// Templates are tried in order, and the first non-null value ends the search.
				result = mapGetInV(redisTemplates[i], key, field, valueType, localCache);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInV(redisTemplate, key, field, valueType, localCache);
		}
	}

	/**
	 * Class-typed twin of mapGetIn. A held local map answers, a localCache miss loads and stores
	 * the whole hash, and without localCache a single HGET is decoded.
	 */
	private <K, V> V mapGetInV(RedisTemplate<?, ?> redis, String key, final K field, final Class<V> valueType, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		V result;

		if (localCache) {
			if (ehCache.containsKey(key)) {
				result = (V) ((Map) ehCache.get(key)).get(field);
				return result;
			} else {
				return redis.execute((RedisCallback<V>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// The runtime class of field types every decoded key, so the stored local
						// map is keyed by values of the field's own type. A later lookup with a
						// field of another class would not match them.
						Map<K, V> result1 = TypeConvert.convertByteToObj(connection.hGetAll(keyStr.getBytes()), (Class<K>) field.getClass(), valueType);
						ehCache.put(key, result1);
						return (V) ((Map) ehCache.get(key)).get(field);
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapGet: ", e);
					}
					return null;
				});
			}
		} else {
			return redis.execute((RedisCallback<V>) connection -> {
				try {
					byte[] result1 = connection.hGet(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
					if (result1 == null || result1.length == 0) {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						return null;
					}
					return TypeConvert.convertByteToObj(result1, valueType);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapGet: ", e);
				}
				return null;
			});
		}
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key       缓存数据键名
	 * @param fieldType hash表中某个hash-key的类型
	 * @param valueType 返回值类型
	 * @param <K>
	 * @param <V>       key, field 和返回值value泛型
	 * @return hash-value的map
	 */
	@Override
	public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType) {
		// Defaults to a direct Redis read of the whole hash.
		return mapGet(key, fieldType, valueType, false);
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key       缓存数据键名
	 * @param fieldType hash表中某个hash-key的类型
	 * @param valueType 返回值类型
	 * @param <K>
	 * @param <V>       key, field 和返回值value泛型
	 * @return hash-value的map
	 */
	public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			Map<K, V> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				// Templates are tried in order, and the first non-null map is returned.
				result = mapGetInM(redisTemplates[i], key, fieldType, valueType, localCache);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInM(redisTemplate, key, fieldType, valueType, localCache);
		}
	}

	/**
	 * Returns the whole hash, with keys decoded by fieldType and values by valueType. With
	 * localCache the map is taken from ehCache, or loaded into it first.
	 */
	private <K, V> Map<K, V> mapGetInM(RedisTemplate<?, ?> redis, String key, final Class<K> fieldType, final Class<V> valueType, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);

		if (localCache) {
			if (ehCache.containsKey(key)) {
				// A held local map is the answer, and no Redis call is made.
				return (Map<K, V>) ehCache.get(key);
			} else {
				return redis.execute((RedisCallback<Map<K, V>>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// The fetched hash is decoded and stored first, then read back from
						// ehCache, so the caller gets exactly what the local cache now holds.
						ehCache.put(key, TypeConvert.convertByteToObj(connection.hGetAll(keyStr.getBytes()), fieldType, valueType));
						return (Map<K, V>) ehCache.get(key);
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapGet: ", e);
					}
					return null;
				});
			}
		} else {
			return redis.execute((RedisCallback<Map<K, V>>) connection -> {
				try {
					Map<byte[], byte[]> map = connection.hGetAll(keyStr.getBytes());
					// HGETALL returns an empty map for a missing key, so EXISTS runs only on an
					// empty reply, to raise code 2202 rather than return an empty map.
					if (map.isEmpty() && !connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					return TypeConvert.convertByteToObj(map, fieldType, valueType);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapGet: ", e);
				}
				return null;
			});
		}
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param fieldType  hash表中某个hash-key的类型
	 * @param valueType  目标返回值类型
	 * @param <K>
	 * @param <V>        key, field 和返回值value泛型
	 * @return hash-value的map
	 */
	public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, TypeReference valueType) {
		if ("multi".equalsIgnoreCase(mode)) {
			Map<K, V> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapGetInMt(redisTemplates[i], key, fieldType, valueType);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInMt(redisTemplate, key, fieldType, valueType);
		}
	}

	/**
	 * Whole-hash read with no local copy involved. Keys decode with fieldType and values through
	 * the TypeReference. An empty reply for a missing key raises 2202 and ends as null.
	 */
	private <K, V> Map<K, V> mapGetInMt(RedisTemplate<?, ?> redis, String key, final Class<K> fieldType, final TypeReference valueType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute((RedisCallback<Map<K, V>>) connection -> {
			try {
				Map<byte[], byte[]> map = connection.hGetAll(keyStr.getBytes());
				if (map.isEmpty() && !connection.exists(keyStr.getBytes())) {
					throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
				}
				return TypeConvert.convertByteToObjGeneric(map, fieldType, valueType);
			} catch (Exception e) {
				ExceptionFilter.checkException(e);
				LOGGER.error("mapGet: ", e);
			}
			return null;
		});
	}

	/**
	 * @param key 缓存数据键名
	 * @return hash-value个数
	 */
	public int mapSize(String key) {
		// Defaults to counting fields in Redis.
		return mapSize(key, false);
	}

	/**
	 * @param key        缓存数据键名
	 * @param localCache 是否使用本地缓存
	 * @return hash-value个数
	 */
	public int mapSize(String key, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			int result = -1;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapSizeIn(redisTemplates[i], key, localCache);
				// Here -1 is the miss value, from a missing key or a failure, and such a template
				// is skipped. A real count is never -1, since an existing hash has at least one
				// field. The first other count is returned.
				if (result != -1) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapSizeIn(redisTemplate, key, localCache);
		}
	}

	/**
	 * Counts fields from a held local map or from Redis. -1 marks a missing key or a failure.
	 */
	private int mapSizeIn(RedisTemplate<?, ?> redis, String key, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {

			if (ehCache.containsKey(key)) {
				// The size of the held local map is returned with no Redis call.
				return ((Map) ehCache.get(key)).size();
			} else {
				return redis.execute((RedisCallback<Integer>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// On a localCache miss the whole hash is fetched just to count it. Unlike
						// the read methods, the result is not stored locally.
						return connection.hGetAll(keyStr.getBytes()).size();
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapSize: ", e);
					}
					return -1;
				});
			}
		} else {
			return redis.execute((RedisCallback<Integer>) connection -> {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// HLEN returns the count without transferring the hash, and intValue narrows
					// the Long.
					return connection.hLen(keyStr.getBytes()).intValue();
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapSize: ", e);
				}
				return -1;
			});
		}
	}

	/**
	 * 指定的key下的hash-key是否存在
	 *
	 * @param key   缓存数据键名
	 * @param field mapKey
	 * @param <K>
	 * @return 是否存在
	 */
	@Override
	public <K> boolean mapContainsField(String key, K field) {
		// Defaults to asking Redis.
		return mapContainsField(key, field, false);
	}

	/**
	 * 指定的key下的hash-key是否存在
	 *
	 * @param key        缓存数据键名
	 * @param field      mapKey
	 * @param localCache 是否使用本地缓存
	 * @param <K>
	 * @return 是否存在
	 */
	public <K> boolean mapContainsField(String key, K field, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			boolean result = false;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapContainsFieldIn(key, field, localCache, redisTemplates[i]);
				// A true from any template ends the loop. False means that every template answered
				// false, lacked the key or failed.
				if (result) {
					return result;
				}
			}
			return result;
		} else {
			return mapContainsFieldIn(key, field, localCache, redisTemplate);
		}
	}

	/**
	 * Answers field membership from a held local map or by HEXISTS. A localCache miss does not
	 * load the hash.
	 */
	private <K> boolean mapContainsFieldIn(String key, final K field, boolean localCache, RedisTemplate<?, ?> redis) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// The lookup uses the field object as given, so it must equal one of the decoded
				// keys stored by an earlier local load.
				return ((Map) ehCache.get(key)).containsKey(field);
			} else {
				return redis.execute(new RedisCallback<Boolean>() {
					@Override
					public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// HEXISTS tests the encoded field. A missing key's 2202 also ends as
							// false after the catch, the same as an absent field.
							return connection.hExists(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("mapExists: ", e);
						}
						return false;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<Boolean>() {
				@Override
				public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						return connection.hExists(keyStr.getBytes(), TypeConvert.convertObjToByte(field));
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapExists: ", e);
					}
					return false;
				}
			});
		}
	}

	/**
	 * @param key
	 * @param element
	 * @param <E>
	 * @return
	 */
	public <E> boolean setAdd(String key, E element) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode the element is added on the templates through doMulti.
			return doMulti(template -> setAddIn(template, key, element));
		} else {
			return setAddIn(redisTemplate, key, element);
		}
	}

	/**
	 * @param key     key
	 * @param element
	 * @param redis   缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean setAddIn(RedisTemplate<?, ?> redis, String key, final E element) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// SADD ignores an element that is already present, yet the method still
					// returns true, so the result only says the command ran, not that the set
					// grew. A held local set gets the element too.
					connection.sAdd(keyStr.getBytes(), TypeConvert.convertObjToByte(element));
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Set) ehCache.get(key)).add(element);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("setAdd: ", e);
				}
				return false;
			}
		});
	}

	/**
	 * SADD key element1 [element2 ...]
	 * 向集合中添加元素
	 *
	 * @param key
	 * @param element
	 */
	@Override
	public <E> boolean setAdd(String key, final E... element) {
		if ("multi".equalsIgnoreCase(mode)) {
			// Multi mode runs the varargs add through doMulti.
			return doMulti(template -> setAddInV(template, key, element));
		} else {
			return setAddInV(redisTemplate, key, element);
		}
	}

	/**
	 * SADD key element1 [element2 ...]
	 * 向集合中添加元素
	 *
	 * @param key
	 * @param element
	 * @param redis   缓存对象
	 * @param <E>
	 */
	private <E> boolean setAddInV(RedisTemplate<?, ?> redis, String key, final E... element) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			@Override
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// Every element is encoded and sent in one SADD. A held local set then adds
					// the same element objects one by one.
					byte[][] elementsBytes = new byte[element.length][];
					for (int i = 0; i < element.length; i++) {
						elementsBytes[i] = TypeConvert.convertObjToByte(element[i]);
					}
					connection.sAdd(keyStr.getBytes(), elementsBytes);
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						for (E e : element) {
							((Set) ehCache.get(key)).add(e);
						}
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("setAdd: ", e);
				}

				return false;
			}
		});
	}

	/**
	 * @param key
	 * @param element
	 * @param <E>
	 * @return
	 */
	public <E> boolean setRemove(String key, E element) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> setRemoveIn(template, key, element));
		} else {
			return setRemoveIn(redisTemplate, key, element);
		}
	}

	/**
	 * @param key     key
	 * @param element
	 * @param redis   缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean setRemoveIn(RedisTemplate<?, ?> redis, String key, final E element) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// A missing key raises 2202 inside the try and ends as false.
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// SREM returns how many elements it removed: 0 or 1 for a single element. On 0
					// the method returns false and leaves the local set alone.
					long remNumber = connection.sRem(keyStr.getBytes(), TypeConvert.convertObjToByte(element));
					if (remNumber == 0) {
						return false;
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Set) ehCache.get(key)).remove(element);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("setRemove: ", e);
				}
				return false;
			}
		});
	}

	/**
	 * @param key
	 * @param element
	 * @return 如果删除成功返回true，如果出现异常返回false
	 */
	@Override
	public <E> boolean setRemove(String key, final E... element) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> setRemoveInV(template, key, element));
		} else {
			return setRemoveInV(redisTemplate, key, element);
		}
	}

	/**
	 * @param key
	 * @param element
	 * @param redis   缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean setRemoveInV(RedisTemplate<?, ?> redis, String key, final E... element) {

		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			@Override
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					byte[][] elementsBytes = new byte[element.length][];
					for (int i = 0; i < element.length; i++) {
						elementsBytes[i] = TypeConvert.convertObjToByte(element[i]);
					}
					// remNumber counts only elements actually removed. Any nonzero count returns
					// true and removes every named element from a held local set. For a and b
					// where only a is present, the count is 1 and the result true.
					long remNumber = connection.sRem(keyStr.getBytes(), elementsBytes);
					if (remNumber == 0) {
						return false;
					}
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						for (E e : element) {
							((Set) ehCache.get(key)).remove(e);
						}
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("setRemove: ", e);
				}
				return false;
			}
		});
	}


	/**
	 * @param key
	 * @param element
	 * @param <E>
	 * @return
	 */
	public <E> boolean setContains(String key, E element) {
		// Defaults to asking Redis.
		return setContains(key, element, false);
	}

	/**
	 * @param key        key
	 * @param element
	 * @param localCache 是否使用本地缓存
	 * @param <E>
	 * @return
	 */
	public <E> boolean setContains(String key, E element, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			boolean result = false;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = setContainsIn(redisTemplates[i], key, element, localCache);
				// The first template that reports the element ends the loop with true.
				if (result) {
					return result;
				}
			}
			return result;
		} else {
			return setContainsIn(redisTemplate, key, element, localCache);
		}


	}

	/**
	 * @param key        key
	 * @param element
	 * @param localCache 是否使用本地缓存
	 * @param redis      缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean setContainsIn(RedisTemplate<?, ?> redis, String key, final E element, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// A held local set answers with contains, which relies on equals and hashCode of
				// the decoded elements.
				return ((Set<E>) ehCache.get(key)).contains(element);
			} else {
				return redis.execute(new RedisCallback<Boolean>() {
					@Override
					public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// On a localCache miss all members are fetched and decoded with the
							// runtime class of element. They are stored as the local set, and
							// membership is tested on that stored set.
							Set<byte[]> src = connection.sMembers(keyStr.getBytes());
							Set<E> dst = new HashSet<>();
							for (byte[] bytes : src) {
								dst.add(TypeConvert.convertByteToObj(bytes, (Class<E>) element.getClass()));
							}
							ehCache.put(key, dst);
							return ((Set<E>) ehCache.get(key)).contains(element);
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("setContains: ", e);
						}
						return false;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<Boolean>() {
				public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// SISMEMBER tests the encoded element without fetching the set.
						return connection.sIsMember(keyStr.getBytes(), TypeConvert.convertObjToByte(element));
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("setContains: ", e);
					}
					return false;
				}

			});
		}
	}

	/**
	 * @param key
	 * @return
	 */
	public int setSize(String key) {
		// Defaults to asking Redis with SCARD.
		return setSize(key, false);
	}

	/**
	 * @param key
	 * @param localCache 是否使用本地缓存
	 * @return
	 */
	public int setSize(String key, boolean localCache) {

		if ("multi".equalsIgnoreCase(mode)) {
			int result = -1;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = setSizeIn(redisTemplates[i], key, localCache);
				// As with mapSize, -1 marks a miss and is skipped. SCARD of an existing set is at
				// least 1, so the first other value is returned.
				if (result != -1) {
					return result;
				} else {
					LOGGER.debug("setSize warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return setSizeIn(redisTemplate, key, localCache);
		}


	}

	/**
	 * @param key
	 * @param localCache 是否使用本地缓存
	 * @param redis      缓存对象
	 * @return
	 */
	private int setSizeIn(RedisTemplate<?, ?> redis, String key, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {

			if (ehCache.containsKey(key)) {
				// The size of a held local set is used. On a miss, SCARD answers and the local
				// cache is not filled.
				return ((Set<?>) ehCache.get(key)).size();
			} else {
				return redis.execute(new RedisCallback<Long>() {
					public Long doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							return connection.sCard(keyStr.getBytes());
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("setSize: ", e);
						}
						return -1l;
					}
				}).intValue();
			}
		} else {
			return redis.execute(new RedisCallback<Long>() {
				public Long doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						return connection.sCard(keyStr.getBytes());
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("setSize: ", e);
					}
					return -1l;
				}
			}).intValue();
		}
	}

	/**
	 * @param key         key
	 * @param elementType 元素类型
	 * @param <E>
	 * @return
	 */
	@Override
	public <E> Set<E> setGet(String key, Class<E> elementType) {
		// Defaults to reading Redis and leaving the local cache alone.
		return setGet(key, elementType, false);
	}

	/**
	 * @param key         key
	 * @param elementType 元素类型
	 * @param localCache  是否使用本地缓存
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> setGet(String key, Class<E> elementType, boolean localCache) {

		if ("multi".equalsIgnoreCase(mode)) {
			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = setGetIn(redisTemplates[i], key, elementType, localCache);
				// The first template returning a non-null set ends the loop. A missing key gives
				// null and moves on.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return setGetIn(redisTemplate, key, elementType, localCache);
		}

	}

	/**
	 * @param key         key
	 * @param elementType 元素类型
	 * @param localCache  是否使用本地缓存
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> setGetIn(RedisTemplate<?, ?> redis, String key, final Class<E> elementType, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// A held local set is returned without a Redis call.
				return ((Set<E>) ehCache.get(key));
			} else {
				return redis.execute(new RedisCallback<Set<E>>() {
					public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// All members are decoded with elementType into a HashSet, stored
							// locally, then read back from ehCache. The result has no fixed order.
							Set<byte[]> src = connection.sMembers(keyStr.getBytes());
							Set<E> dst = new HashSet<>();
							for (byte[] bytes : src) {
								dst.add(TypeConvert.convertByteToObj(bytes, elementType));
							}

							ehCache.put(key, dst);
							return ((Set<E>) ehCache.get(key));
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("setGet: ", e);
						}
						return null;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<Set<E>>() {
				public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// Without localCache the same decoding runs, but nothing is stored.
						Set<byte[]> set = connection.sMembers(keyStr.getBytes());
						Set<E> result = new HashSet<>();

						for (byte[] bytes : set) {
							result.add(TypeConvert.convertByteToObj(bytes, elementType));
						}
						return result;
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("setGet: ", e);
					}
					return null;
				}
			});
		}
	}

	/**
	 * @param key
	 * @param score
	 * @param value
	 * @param <E>
	 * @return
	 */
	public <E> boolean zsetAdd(String key, double score, E value) {
		if ("multi".equalsIgnoreCase(mode)) {
			// Multi mode adds the member on the templates through doMulti. Sorted sets have no
			// local copy in this class.
			return doMulti(template -> zsetAddIn(template, key, score, value));
		} else {
			return zsetAddIn(redisTemplate, key, score, value);
		}

	}

	/**
	 * @param key
	 * @param score
	 * @param value
	 * @param redis 缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean zsetAddIn(RedisTemplate<?, ?> redis, String key, final double score, final E value) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// ZADD's Boolean passes straight through: true when value was a new member. It
					// is false when the member already existed, although its score is still
					// updated, and false after a failure.
					return connection.zAdd(keyStr.getBytes(), score, TypeConvert.convertObjToByte(value));
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetAdd: ", e);
				}
				return false;
			}
		});
	}

	/**
	 * @param key
	 * @param score
	 * @param value
	 * @param expiry 有效期
	 * @return
	 */
	@Override
	public <E> boolean zsetAdd(String key, double score, E value, long expiry) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMulti(template -> zsetAddInExpiry(template, key, score, value, expiry));
		} else {
			return zsetAddInExpiry(redisTemplate, key, score, value, expiry);
		}
	}

	/**
	 * @param key
	 * @param score
	 * @param value
	 * @param expiry 有效期
	 * @param redis  缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> boolean zsetAddInExpiry(RedisTemplate<?, ?> redis, String key, final double score, final E value, final long expiry) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Boolean>() {
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// Unlike zsetAddIn, the ZADD reply is dropped and true is returned once the
					// command runs, so updating an existing member also reports true.
					connection.zAdd(keyStr.getBytes(), score, TypeConvert.convertObjToByte(value));
					// A positive expiry resets the time to live of the whole sorted set in
					// seconds. Zero or below keeps the current one.
					if (expiry > 0) {
						connection.expire(keyStr.getBytes(), expiry);
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetAdd: ", e);
				}
				return false;
			}
		});
	}

	/**
	 * @param key
	 * @return
	 */
	public long zsetCard(String key) {

		if ("multi".equalsIgnoreCase(mode)) {
			long result = -1;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetCardIn(redisTemplates[i], key);
				// ZCARD gives 0 for a missing key, and 0 is also the failure value, so 0 counts as
				// a miss and the next template is tried. Counts of 0 then 4 return 4. If every
				// template gives 0, that 0 is returned; -1 comes back only for an empty array.
				if (result != 0) {
					return result;
				} else {
					LOGGER.debug("zsetCard warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetCardIn(redisTemplate, key);
		}
	}

	/**
	 * @param key
	 * @param redis 缓存对象
	 * @return
	 */
	private long zsetCardIn(RedisTemplate<?, ?> redis, String key) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					return connection.zCard(keyStr.getBytes());
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetCard: ", e);
				}
				return 0l;
			}
		});
	}

	/**
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public long zsetCount(String key, double min, double max) {

		if ("multi".equalsIgnoreCase(mode)) {
			long result = -1;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetCountIn(redisTemplates[i], key, min, max);
				// Same zero-as-miss rule as zsetCard, applied to the count within the score range.
				if (result != 0) {
					return result;
				} else {
					LOGGER.debug("zsetCount warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;

		} else {
			return zsetCountIn(redisTemplate, key, min, max);
		}
	}

	/**
	 * @param redis 缓存对象
	 * @param min
	 * @param max
	 * @return
	 */
	private long zsetCountIn(RedisTemplate<?, ?> redis, String key, final double min, final double max) {

		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// Both bounds are inclusive: for scores 1, 2 and 3, min 2 and max 3 count 2. A
					// missing key or a failure gives 0.
					return connection.zCount(keyStr.getBytes(), min, max);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetCount: ", e);
				}
				return 0l;
			}
		});
	}

	/**
	 * @param key
	 * @param value
	 * @param <E>
	 * @return
	 */
	public <E> double zsetScore(String key, E value) {

		if ("multi".equalsIgnoreCase(mode)) {
			double result = 0;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetScoreIn(redisTemplates[i], key, value);
				// A score of 0 counts as a miss, so a member whose real score is 0 makes the loop
				// go on. The result ends as 0 if no template holds another score.
				if (result != 0) {
					return result;
				} else {
					LOGGER.debug("zsetScore warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetScoreIn(redisTemplate, key, value);
		}


	}

	/**
	 * @param redis 缓存对象
	 * @param key
	 * @param value
	 * @param <E>
	 * @return
	 */
	private <E> double zsetScoreIn(RedisTemplate<?, ?> redis, String key, final E value) {

		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Double>() {
			public Double doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// A missing member gives 0, as a failure does.
					Double score = connection.zScore(keyStr.getBytes(), TypeConvert.convertObjToByte(value));
					return score == null ? 0d : score;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetScore: ", e);
				}
				return 0d;
			}
		});
	}

	/**
	 * @param key
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> zsetRangeByLex(String key, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {

			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetRangeByLexIn(redisTemplates[i], key, elementType);
				// The first non-null set is returned. A missing key gives null and the next
				// template is tried.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("zsetRangeByLex warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetRangeByLexIn(redisTemplate, key, elementType);
		}

	}

	/**
	 * @param key
	 * @param elementType
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> zsetRangeByLexIn(RedisTemplate<?, ?> redis, String key, Class<E> elementType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Set<E>>() {
			public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// A missing key raises 2202 and ends as null rather than as an empty set.
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// zRangeByLex with only a key asks for every member in lexicographic order.
					// The HashSet below does not keep that order.
					Set<byte[]> set = connection.zRangeByLex(keyStr.getBytes());
					Set<E> result = new HashSet<>();

					for (byte[] bytes : set) {
						result.add(TypeConvert.convertByteToObj(bytes, elementType));
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRangeByLex: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * @param key
	 * @param increment
	 * @param value
	 * @param <E>
	 * @return
	 */
	public <E> double zsetIncrBy(String key, double increment, E value) {
		// Refused in multi mode with code 2200. The message says multi-write mode does not support
		// operations that are not plain overwrites.
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持非覆盖操作!"});
			throw exception;
		} else {
			return zsetIncrByIn(redisTemplate, key, increment, value);
		}

	}

	/**
	 * @param key
	 * @param increment
	 * @param value
	 * @param redis     缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> double zsetIncrByIn(RedisTemplate<?, ?> redis, String key, final double increment, final E value) {

		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Double>() {
			public Double doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// ZINCRBY adds increment to the member's score, starting from 0 for a new
					// member, and returns the new score. A score of 2.5 with increment 1 gives
					// 3.5. A failure returns -1, which a real score of -1 would equal.
					return connection.zIncrBy(keyStr.getBytes(), increment, TypeConvert.convertObjToByte(value));
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetIncrBy: ", e);
				}
				return -1d;
			}
		});
	}

	/**
	 * @param key
	 * @param value
	 * @param <E>
	 * @return
	 */
	public <E> long zsetRem(String key, E... value) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode ZREM runs on the templates and the first nonzero removal count is
			// kept.
			return doMultiReturnLong(template -> zsetRemIn(template, key, value));
		} else {
			return zsetRemIn(redisTemplate, key, value);
		}
	}

	/**
	 * @param key
	 * @param value
	 * @param redis 缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> long zsetRemIn(RedisTemplate<?, ?> redis, String key, final E... value) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// All values are encoded and removed in one ZREM. The count skips values that
					// were not members, and a missing key gives 0, which is also the failure
					// value.
					byte[][] valueBytes = new byte[value.length][];
					for (int i = 0; i < value.length; i++) {
						valueBytes[i] = TypeConvert.convertObjToByte(value[i]);
					}
					return connection.zRem(keyStr.getBytes(), valueBytes);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRem: ", e);
				}
				return 0l;
			}
		});
	}

	/**
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public long zsetRemRangeByScore(String key, double min, double max) {
		if ("multi".equalsIgnoreCase(mode)) {
			long result = 0;
			for (int i = 0; i < redisTemplates.length; i++) {
				long removed = zsetRemRangeByScoreIn(redisTemplates[i], key, min, max);
				// Every template is handled in order, so the removal reaches all of them. The
				// first nonzero count is returned.
				if (removed == 0) {
					LOGGER.debug("zsetRemRangeByScore warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				} else if (result == 0) {
					result = removed;
				}
			}
			return result;
		} else {
			return zsetRemRangeByScoreIn(redisTemplate, key, min, max);
		}
	}

	/**
	 * @param key
	 * @param min
	 * @param max
	 * @param redis 缓存对象
	 * @return
	 */
	private long zsetRemRangeByScoreIn(RedisTemplate<?, ?> redis, String key, final double min, final double max) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					// ZREMRANGEBYSCORE removes members with min <= score <= max and returns how
					// many were removed. For scores 1, 5 and 9, min 2 and max 9 remove 2.
					return connection.zRemRangeByScore(keyStr.getBytes(), min, max);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRemRangeByScore: ", e);
				}
				return 0l;
			}
		});
	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> zsetRevRange(String key, long start, long end, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetRevRangeIn(redisTemplates[i], key, start, end, elementType);
				// The first non-null set is returned. A missing key gives null and the search
				// moves on.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("zsetRevRange warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetRevRangeIn(redisTemplate, key, start, end, elementType);
		}


	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> zsetRevRangeIn(RedisTemplate<?, ?> redis, String key, final long start, final long end, final Class<E> elementType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Set<E>>() {
			public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// ZREVRANGE takes inclusive ranks counted from the highest score, and negative
					// ranks count from the end, so 0 and -1 give every member from highest to
					// lowest. The LinkedHashSet keeps that order.
					Set<byte[]> set = connection.zRevRange(keyStr.getBytes(), start, end);
					Set<E> result = new LinkedHashSet<>();

					for (byte[] bytes : set) {
						result.add(TypeConvert.convertByteToObj(bytes, elementType));
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRevRange: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> zsetRange(String key, long start, long end, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetRangeIn(redisTemplates[i], key, start, end, elementType);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("zsetRange warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetRangeIn(redisTemplate, key, start, end, elementType);
		}
	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> zsetRangeIn(RedisTemplate<?, ?> redis, String key, final long start, final long end, final Class<E> elementType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Set<E>>() {
			public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// Same as zsetRevRangeIn but lowest score first. Start 0 and end 1 give the
					// two lowest-scored members in ascending order.
					Set<byte[]> set = connection.zRange(keyStr.getBytes(), start, end);
					Set<E> result = new LinkedHashSet<>();

					for (byte[] bytes : set) {
						result.add(TypeConvert.convertByteToObj(bytes, elementType));
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRange: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * @param destKey
	 * @param keys
	 * @return
	 */
	public long zsetInterStore(String destKey, final String... keys) {
		if ("multi".equalsIgnoreCase(mode)) {
			long result = 0;
			for (int i = 0; i < redisTemplates.length; i++) {
				long stored = zsetInterStoreIn(redisTemplates[i], destKey, keys);
				// Same loop rule as zsetRemRangeByScore: every template is written, and the
				// first nonzero count is returned.
				if (stored == 0) {
					LOGGER.debug("zsetInterStore warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				} else if (result == 0) {
					result = stored;
				}
			}
			return result;
		} else {
			return zsetInterStoreIn(redisTemplate, destKey, keys);
		}
	}

	/**
	 * @param redis 缓存对象
	 * @param keys
	 * @return
	 */
	private long zsetInterStoreIn(RedisTemplate<?, ?> redis, String destKey, final String... keys) {
		final String keyStr = ValueFilter.prefixKey(destKey);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					byte[][] keyBytes = new byte[keys.length][];
					for (int i = 0; i < keys.length; i++) {
						// Source keys are prefixed like destKey.
						keyBytes[i] = TypeConvert.convertObjToByte(ValueFilter.prefixKey(keys[i]));
					}
					// ZINTERSTORE overwrites destKey with the members found in every source key,
					// summing their scores, and returns the size of the stored set. A missing
					// source key makes the intersection empty and returns 0.
					return connection.zInterStore(keyStr.getBytes(), keyBytes);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetInterStore: ", e);
				}
				return 0L;
			}
		});
	}

	/**
	 * @param destKey
	 * @param keys
	 * @return
	 */
	public long zsetUnionStore(String destKey, final String... keys) {
		if ("multi".equalsIgnoreCase(mode)) {
			long result = 0;
			for (int i = 0; i < redisTemplates.length; i++) {
				long stored = zsetUnionStoreIn(redisTemplates[i], destKey, keys);
				// Same rule as zsetInterStore: each template runs the union, and the first nonzero
				// stored size is kept.
				if (stored == 0) {
					LOGGER.debug("zsetInterStore warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				} else if (result == 0) {
					result = stored;
				}
			}
			return result;
		} else {
			return zsetUnionStoreIn(redisTemplate, destKey, keys);
		}
	}

	/**
	 * @param redis 缓存对象
	 * @param keys
	 * @return
	 */
	private long zsetUnionStoreIn(RedisTemplate<?, ?> redis, String destKey, final String... keys) {
		final String keyStr = ValueFilter.prefixKey(destKey);
		return redis.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					byte[][] keyBytes = new byte[keys.length][];
					for (int i = 0; i < keys.length; i++) {
						// Source keys get the same prefix as destKey.
						keyBytes[i] = TypeConvert.convertObjToByte(ValueFilter.prefixKey(keys[i]));
					}
					// ZUNIONSTORE overwrites destKey with members found in any source key and sums
					// the scores of shared members. {a:1, b:2} and {b:3} store {a:1, b:5} and
					// return 2.
					return connection.zUnionStore(keyStr.getBytes(), keyBytes);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetUnionStore: ", e);
				}
				return 0L;
			}
		});
	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> zsetRangeByScore(String key, double start, double end, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetRangeByScoreIn(redisTemplates[i], key, start, end, elementType);
				// The first non-null set is returned. A missing key gives null on a template and
				// the next one is tried.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("listGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetRangeByScoreIn(redisTemplate, key, start, end, elementType);
		}

	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> zsetRangeByScoreIn(RedisTemplate<?, ?> redis, String key, final double start, final double end, final Class<E> elementType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Set<E>>() {
			public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// Members with start <= score <= end come back in ascending score order, and
					// the LinkedHashSet keeps it.
					Set<byte[]> set = connection.zRangeByScore(keyStr.getBytes(), start, end);
					Set<E> result = new LinkedHashSet<>();

					for (byte[] bytes : set) {
						result.add(TypeConvert.convertByteToObj(bytes, elementType));
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRangeByScore: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param <E>
	 * @return
	 */
	public <E> Set<E> zsetRevRangeByScore(String key, double start, double end, Class<E> elementType) {
		if ("multi".equalsIgnoreCase(mode)) {
			Set<E> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = zsetRevRangeByScoreIn(redisTemplates[i], key, start, end, elementType);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("listGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return zsetRevRangeByScoreIn(redisTemplate, key, start, end, elementType);
		}

	}

	/**
	 * @param key
	 * @param start
	 * @param end
	 * @param elementType
	 * @param redis       缓存对象
	 * @param <E>
	 * @return
	 */
	private <E> Set<E> zsetRevRangeByScoreIn(RedisTemplate<?, ?> redis, String key, final double start, final double end, final Class<E> elementType) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Set<E>>() {
			public Set<E> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					// Spring's zRevRangeByScore takes the lower bound first, so start acts as the
					// minimum and end as the maximum even though the results come highest score
					// first.
					Set<byte[]> set = connection.zRevRangeByScore(keyStr.getBytes(), start, end);
					Set<E> result = new LinkedHashSet<>();

					for (byte[] bytes : set) {
						result.add(TypeConvert.convertByteToObj(bytes, elementType));
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("zsetRevRangeByScore: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 缓存列表是否包含指定值,非本地缓存
	 *
	 * @param key     缓存key
	 * @param element 列表元素
	 */
	@Override
	public <E> boolean listContains(String key, E element) {
		// Defaults to comparing in Redis without touching the local cache.
		return listContains(key, element, false);
	}

	/**
	 * 缓存列表是否包含指定值
	 *
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param element    列表元素
	 */
	@Override
	public <E> boolean listContains(String key, E element, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listContainsIn(redisTemplate, key, element, localCache);
		}
	}

	/**
	 * 缓存列表是否包含指定值
	 *
	 * @param redis      缓存对象
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param element    列表元素
	 */
	private <E> boolean listContainsIn(RedisTemplate<?, ?> redis, String key, final E element, boolean localCache) {

		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// A held local list answers with List.contains, which compares the decoded element
				// objects with equals.
				return ((List<E>) ehCache.get(key)).contains(element);
			} else {
				return redis.execute((RedisCallback<Boolean>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// The list is fetched in full, since an end of lLen lies past the tail and
						// is clamped. It is decoded with the runtime class of element and stored
						// as the local list before contains runs on it.
						List<byte[]> list = connection.lRange(keyStr.getBytes(), 0, connection.lLen(keyStr.getBytes()));
						List<Object> result = new ArrayList<>();
						for (byte[] bytes : list) {
							result.add(TypeConvert.convertByteToObj(bytes, element.getClass()));
						}
						ehCache.put(key, result);
						return ((List<E>) ehCache.get(key)).contains(element);
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("listContains: ", e);
					}
					return false;
				});
			}
		} else {
			return redis.execute((RedisCallback<Boolean>) connection -> {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					List<byte[]> list = connection.lRange(keyStr.getBytes(), 0, connection.lLen(keyStr.getBytes()));
					List<String> result = new ArrayList<>();
					for (byte[] bytes : list) {
						// Without localCache, elements are compared as strings. Each reply is
						// turned into a String with the platform default charset and matched
						// against convertObjToStr(element).
						result.add(new String(bytes));
					}
					return result.contains(TypeConvert.convertObjToStr(element));
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("listContains: ", e);
				}
				return false;
			});
		}
	}

	/**
	 * 缓存map是否包含指定值,非本地缓存
	 *
	 * @param key   缓存key
	 * @param value 缓存value
	 */
	@Override
	public <V> boolean mapContainsValue(String key, V value) {
		// Defaults to comparing in Redis.
		return mapContainsValue(key, value, false);
	}

	/**
	 * 缓存map是否包含指定值
	 *
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param value      缓存value
	 */
	@Override
	public <V> boolean mapContainsValue(String key, V value, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			boolean result = false;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapContainsValueIn(redisTemplates[i], key, value, localCache);
				// The first template whose hash holds the value ends the loop with true.
				if (result) {
					return result;
				}
			}
			return result;
		} else {
			return mapContainsValueIn(redisTemplate, key, value, localCache);
		}
	}

	/**
	 * 缓存map是否包含指定值
	 *
	 * @param redis      缓存对象
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param value      缓存value
	 */
	private <V> boolean mapContainsValueIn(RedisTemplate<?, ?> redis, String key, final V value, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// A held local map is searched with containsValue over its decoded values.
				return ((Map<?, V>) ehCache.get(key)).containsValue(value);
			} else {
				return redis.execute((RedisCallback<Boolean>) connection -> {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// On a localCache miss the hash is decoded with String for both keys and
						// values and compared with the string form of value. Nothing is stored
						// locally, so this branch gives the same answer as the non-local one
						// below.
						Map<String, String> result = TypeConvert.convertByteToObj(connection.hGetAll(keyStr.getBytes()), String.class, String.class);
						return result.containsValue(TypeConvert.convertObjToStr(value));
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapContainsValue: ", e);
					}
					return false;
				});
			}
		} else {
			return redis.execute((RedisCallback<Boolean>) connection -> {
				try {
					if (!connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					Map<String, String> result = TypeConvert.convertByteToObj(connection.hGetAll(keyStr.getBytes()), String.class, String.class);
					return result.containsValue(TypeConvert.convertObjToStr(value));
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapContainsValue: ", e);
				}
				return false;
			});
		}
	}

	/**
	 * 缓存list中指定值的下标
	 *
	 * @param key     缓存key
	 * @param element 列表元素
	 */
	public <E> int listIndexOf(String key, E element) {
		// Defaults to searching in Redis.
		return listIndexOf(key, element, false);
	}

	/**
	 * 缓存list中指定值的下标
	 *
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param element    列表元素
	 */
	public <E> int listIndexOf(String key, E element, boolean localCache) {
		if ("multi".equalsIgnoreCase(mode)) {
			RuntimeException exception = new BaseCacheException(2200,
					new String[]{"多写模式不支持list操作!"});
			throw exception;
		} else {
			return listIndexOfIn(redisTemplate, key, element, localCache);
		}


	}

	/**
	 * 缓存list中指定值的下标
	 *
	 * @param redis      缓存对象
	 * @param key        缓存key
	 * @param localCache 是否使用本地缓存
	 * @param element    列表元素
	 */
	private <E> int listIndexOfIn(RedisTemplate<?, ?> redis, String key, final E element, boolean localCache) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			if (ehCache.containsKey(key)) {
				// indexOf gives the first matching position, or -1 when absent: [a, b, a] searched
				// for a gives 0.
				return ((List<E>) ehCache.get(key)).indexOf(element);
			} else {
				return redis.execute(new RedisCallback<Integer>() {
					@Override
					public Integer doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// Same load-and-store as listContainsIn, then the first index of
							// element in the stored list.
							List<byte[]> list = connection.lRange(keyStr.getBytes(), 0, connection.lLen(keyStr.getBytes()));
							List<Object> result = new ArrayList<>();
							for (byte[] bytes : list) {
								result.add(TypeConvert.convertByteToObj(bytes, element.getClass()));
							}
							ehCache.put(key, result);
							return ((List<E>) ehCache.get(key)).indexOf(element);
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("listIndexOf: ", e);
						}
						return -1;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<Integer>() {
				@Override
				public Integer doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						if (!connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						List<byte[]> list = connection.lRange(keyStr.getBytes(), 0, connection.lLen(keyStr.getBytes()));
						List<String> result = new ArrayList<>();
						for (byte[] bytes : list) {
							result.add(new String(bytes));
						}
						// Strings are compared as in listContainsIn. -1 means the element is
						// absent or, after the catch, that the key is missing or the call failed.
						return result.indexOf(TypeConvert.convertObjToStr(element));
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("listIndexOf: ", e);
					}
					return -1;

				}
			});
		}
	}

	/**
	 * 增加hash-key的值
	 *
	 * @param key   缓存数据键名
	 * @param field hash表中某个hash-key
	 * @param delta  增加的值
	 * @return 增加之后的值
	 */
	@Override
	public <K> double mapCounter(final String key, final K field, double delta) {
		if ("multi".equalsIgnoreCase(mode)) {
			double result = -1;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapCounterIn(redisTemplates[i], key, field, delta);
				// The increment runs template by template. The first -1 stops the loop and is
				// returned, leaving later templates unchanged; otherwise the last template's new
				// value is returned. With two templates both at 2.0 and delta 1.5, each becomes
				// 3.5 and 3.5 is returned.
				if (result == -1) {
					LOGGER.debug("mapCounter warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
					return result;
				}
			}
			return result;
		} else {
			return mapCounterIn(redisTemplate, key, field, delta);
		}
	}

	/**
	 * 增加hash-key的值
	 *
	 * @param key    缓存数据键名
	 * @param field  hash表中某个hash-key
	 * @param redis  单写缓存实例
	 * @param delta   增加的值
	 * @param <K>
	 * @return 增加之后的值
	 */
	private <K> double mapCounterIn(RedisTemplate<?, ?> redis, final String key, final K field, double delta) {
		final String keyStr = ValueFilter.prefixKey(key);

		return redis.execute(new RedisCallback<Double>() {
			@Override
			public Double doInRedis(RedisConnection connection) throws DataAccessException {
				// This existence check sits outside the try, so a missing key's 2202 leaves the
				// callback and execute directly instead of becoming -1.
				if (!connection.exists(keyStr.getBytes())) {
					throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
				}
				try {
					// With a double delta, Spring issues HINCRBYFLOAT, which starts an absent
					// field at 0 and returns the new value. A held local map stores that Double
					// under field, replacing the earlier object.
					double result = connection.hIncrBy(keyStr.getBytes(), TypeConvert.convertObjToByte(field), delta);
					//本地缓存中存在该key时同步更新
					if (ehCache.containsKey(key)) {
						((Map) ehCache.get(key)).put(field, result);
					}
					return result;

				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapCounterIn: ", e);
				}
				// -1 marks a failure of the increment itself; a missing key never reaches this
				// line.
				return -1D;
			}
		});

	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key       缓存数据键名
	 * @param fields    hash表中某个hash-key的集合
	 * @param valueType hash表值类型
	 * @param <K>
	 * @param <V>       hashKey泛型
	 * @return hash-value列表
	 */
	@Override
	public <K, V> List<V> mapGet(String key, Class<V> valueType, K... fields) {
		// Defaults to reading the fields from Redis.
		return mapGet(key, false, valueType, fields);
	}


	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param localCache 是否使用本地缓存
	 * @param fields     hash表中某个hash-key的集合
	 * @param valueType  hash表值类型
	 * @param <K>
	 * @param <V>        hashKey泛型
	 * @return hash-value列表
	 */
	public <K, V> List<V> mapGet(String key, boolean localCache, Class<V> valueType, K... fields) {
		if ("multi".equalsIgnoreCase(mode)) {
			List<V> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapGetIn(redisTemplates[i], key, localCache, valueType, fields);
				// The first non-null list is returned. A missing key gives null and the next
				// template is tried.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetIn(redisTemplate, key, localCache, valueType, fields);
		}

	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key        缓存数据键名
	 * @param localCache 是否使用本地缓存
	 * @param fields     hash表中某个hash-key的集合
	 * @param valueType  hash表值类型
	 * @param redis      单写缓存实例
	 * @param <K>
	 * @param <V>        hashKey泛型
	 * @return hash-value列表
	 */
	private <K, V> List<V> mapGetIn(RedisTemplate<?, ?> redis, String key, boolean localCache, final Class<V> valueType, final K... fields) {
		final String keyStr = ValueFilter.prefixKey(key);
		if (localCache) {
			// With localCache the result keeps one slot per field, in the given order, and absent
			// fields give null slots. Fields a, b and c with only b missing give [va, null, vc].
			List<V> result = new ArrayList<>();
			if (ehCache.containsKey(key)) {
				Map<K, V> map = (Map) ehCache.get(key);
				for (K field : fields) {
					result.add(map.get(field));
				}
				return result;
			} else {
				return redis.execute(new RedisCallback<List<V>>() {
					public List<V> doInRedis(RedisConnection connection) throws DataAccessException {
						try {
							if (!connection.exists(keyStr.getBytes())) {
								throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
							}
							// On a miss the whole hash is loaded with the class of the first field
							// as the key type and stored locally before the fields are read. With
							// no fields at all, fields[0] throws and the catch returns null.
							ehCache.put(key, TypeConvert.convertByteToObj(connection.hGetAll(keyStr.getBytes()), fields[0].getClass(), valueType));
							Map<K, V> map = (Map<K, V>) ehCache.get(key);
							for (K field : fields) {
								result.add(map.get(field));
							}
							return result;
						} catch (Exception e) {
							ExceptionFilter.checkException(e);
							LOGGER.error("mapGet: ", e);
						}
						return null;
					}
				});
			}
		} else {
			return redis.execute(new RedisCallback<List<V>>() {
				public List<V> doInRedis(RedisConnection connection) throws DataAccessException {
					try {
						// Fields are encoded in order and fetched with one HMGET, whose reply has
						// one entry per field.
						byte[][] getFields = new byte[fields.length][];
						int i = 0;
						for (K field : fields) {
							getFields[i++] = TypeConvert.convertObjToByte(field);
						}
						List<byte[]> lists = connection.hMGet(keyStr.getBytes(), getFields);
						if (lists.isEmpty() && !connection.exists(keyStr.getBytes())) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						List<V> result = new ArrayList<V>();
						// Null entries are dropped, so unlike the local path the list can be
						// shorter than fields and positions shift. For a, b and c with b missing,
						// the result is [va, vc].
						for (byte[] bytes : lists) {
							if (null != bytes) {
								result.add(TypeConvert.convertByteToObj(bytes, valueType));
							}
						}
						return result;
					} catch (Exception e) {
						ExceptionFilter.checkException(e);
						LOGGER.error("mapGet: ", e);
					}
					return null;
				}
			});
		}
	}

	/**
	 * 返回指定key下的 <code compare="redis-"><b>hash-key</b> - <b>hash-value</b></code>
	 *
	 * @param key
	 * @param valueType
	 * @param fields
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	public <K, V> List<V> mapGet(String key, TypeReference valueType, K... fields) {
		if ("multi".equalsIgnoreCase(mode)) {
			List<V> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = mapGetInT(redisTemplates[i], key, valueType, fields);
				// The first non-null list is returned, and the search goes on past a template that
				// gave null.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("mapGet warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return mapGetInT(redisTemplate, key, valueType, fields);
		}

	}

	/**
	 * @param key
	 * @param valueType
	 * @param redis      缓存对象
	 * @param fields
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	private <K, V> List<V> mapGetInT(RedisTemplate<?, ?> redis, String key, final TypeReference valueType, final K... fields) {
		final String keyStr = ValueFilter.prefixKey(key);

		return redis.execute(new RedisCallback<List<V>>() {
			public List<V> doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					byte[][] getFields = new byte[fields.length][];
					int i = 0;
					for (K field : fields) {
						getFields[i++] = TypeConvert.convertObjToByte(field);
					}
					List<byte[]> lists = connection.hMGet(keyStr.getBytes(), getFields);
					if (lists.isEmpty() && !connection.exists(keyStr.getBytes())) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					List<V> result = new ArrayList<V>();
					for (byte[] bytes : lists) {
						if (null != bytes) {
							// Absent fields are skipped the same way as in mapGetIn, and values
							// decode through the TypeReference.
							result.add(TypeConvert.convertByteToObjGeneric(bytes, valueType));
						}
					}
					return result;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("mapGet: ", e);
				}

				return null;
			}
		});
	}

	/**
	 * 将地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key    缓存数据键名
	 * @param point  经纬度值，point.x:经度，point.y:纬度
	 * @param member 该经纬度的名称
	 * @param <M>
	 * @return 返回添加结果
	 */
	public <M> Long geoAdd(String key, Point point, M member) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode GEOADD runs on the templates, and the first nonzero added count is
			// returned.
			return doMultiReturnLong(template -> geoAddIn(template, key, point, member));
		} else {
			return geoAddIn(redisTemplate, key, point, member);
		}
	}

	/**
	 * 将地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key    缓存数据键名
	 * @param point  经纬度值，point.x:经度，point.y:纬度
	 * @param redis  单写缓存实例
	 * @param member 该经纬度的名称
	 * @param <M>
	 * @return 返回添加结果
	 */
	private <M> Long geoAddIn(RedisTemplate<?, ?> redis, String key, final Point point, final M member) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			@Override
			public Long doInRedis(RedisConnection connection) {
				try {
					// Geo members are encoded by the template's value serializer through rawValue,
					// not by TypeConvert as in the other methods. GEOADD returns how many members
					// were new, and a failure returns null.
					return connection.geoAdd(keyStr.getBytes(), point, rawValue(redis, member));
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoAdd: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 将地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key      缓存数据键名
	 * @param location 待添加的地理空间项
	 * @param <M>
	 * @return 返回添加结果
	 */
	@Override
	public <M> Long geoAdd(String key, RedisGeoCommands.GeoLocation<M> location) {
		// Unpacks the GeoLocation into its point and name, then takes the single-member path,
		// multi mode included.
		return geoAdd(key, location.getPoint(), location.getName());
	}

	/**
	 * 将一个或多个地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key                  缓存数据键名
	 * @param memberCoordinateMap  待添加的地理空间坐标列表
	 * @param <M>
	 * @return 返回添加结果
	 */
	@Override
	public <M> Long geoAdd(String key, Map<M, Point> memberCoordinateMap) {
		if ("multi".equalsIgnoreCase(mode)) {
			return doMultiReturnLong(template -> geoAddInMap(template, key, memberCoordinateMap));
		} else {
			return geoAddInMap(redisTemplate, key, memberCoordinateMap);
		}
	}

	/**
	 * 将一个或多个地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key                  缓存数据键名
	 * @param redis                单写缓存实例
	 * @param memberCoordinateMap  待添加的地理空间坐标列表
	 * @param <M>
	 * @return 返回添加结果
	 */
	private <M> Long geoAddInMap(RedisTemplate<?, ?> redis, String key, final Map<M, Point> memberCoordinateMap) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			@Override
			public Long doInRedis(RedisConnection connection) {
				try {
					Map<byte[], Point> rawMemberCoordinateMap = new HashMap<>();
					byte[] rawMember;
					for (M member : memberCoordinateMap.keySet()) {
						rawMember = rawValue(redis, member);
						rawMemberCoordinateMap.put(rawMember, memberCoordinateMap.get(member));
					}
					// Each member is serialized through rawValue and paired with its point, and
					// all pairs go to Redis in one GEOADD. The reply counts only the members that
					// were new.
					return connection.geoAdd(keyStr.getBytes(), rawMemberCoordinateMap);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoAdd: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 将一个或多个地理空间项（经度、纬度、名称）添加到指定的key中
	 *
	 * @param key                缓存数据键名
	 * @param locations          待添加的地理空间坐标列表
	 * @param <M>
	 * @return 返回添加结果
	 */
	@Override
	public <M> Long geoAdd(String key, Iterable<RedisGeoCommands.GeoLocation<M>> locations) {
		// The LinkedHashMap keeps the locations' order, and a name given twice keeps only its last
		// point. (p, A), (q, B), (p, C) become p at C and q at B.
		Map<M, Point> memberCoordinateMap = new LinkedHashMap<>();
		for (RedisGeoCommands.GeoLocation<M> location : locations) {
			memberCoordinateMap.put(location.getName(), location.getPoint());
		}
		return geoAdd(key, memberCoordinateMap);
	}

	/**
	 * 返回给定成员（地理坐标名称）间的距离
	 *
	 * @param key      缓存数据键名
	 * @param member1  地理坐标名称1
	 * @param member2  地理坐标名称2
	 * @param <M>
	 * @return 返回两个地理坐标间的距离
	 */
	@Override
	public <M> Distance geoDist(String key, M member1, M member2) {
		if ("multi".equalsIgnoreCase(mode)) {
			Distance result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoDistIn(redisTemplates[i], key, member1, member2);
				// The first non-null distance is returned. A missing member, a missing key or a
				// failure gives null, and the next template is tried.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoDist warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoDistIn(redisTemplate, key, member1, member2);
		}
	}

	/**
	 * 返回给定成员（地理坐标名称）间的距离
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param member1  地理坐标名称1
	 * @param member2  地理坐标名称2
	 * @param <M>
	 * @return 返回两个地理坐标间的距离
	 */
	private <M> Distance geoDistIn(RedisTemplate<?, ?> redis, String key, final M member1, final M member2) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Distance>() {
			@Override
			public Distance doInRedis(RedisConnection connection) {
				try {
					byte[] rawMember1 = rawValue(redis, member1);
					byte[] rawMember2 = rawValue(redis, member2);
					// Both members are serialized the way geoAdd stored them, and GEODIST without
					// a metric reports meters.
					return connection.geoDist(keyStr.getBytes(), rawMember1, rawMember2);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoDist: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回给定成员（地理坐标名称）间的距离，以给定distance指定的单位表示
	 *
	 * @param key      缓存数据键名
	 * @param member1  地理坐标名称1
	 * @param member2  地理坐标名称2
	 * @param metric   距离单位
	 * @param <M>
	 * @return 返回两个地理坐标间的距离
	 */
	@Override
	public <M> Distance geoDist(String key, M member1, M member2, Metric metric) {
		if ("multi".equalsIgnoreCase(mode)) {
			Distance result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoDistInM(redisTemplates[i], key, member1, member2, metric);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoDist warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoDistInM(redisTemplate, key, member1, member2, metric);
		}
	}

	/**
	 * 返回给定成员（地理坐标名称）间的距离，以给定distance指定的单位表示
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param member1  地理坐标名称1
	 * @param member2  地理坐标名称2
	 * @param metric   距离单位
	 * @param <M>
	 * @return 返回两个地理坐标间的距离
	 */
	private <M> Distance geoDistInM(RedisTemplate<?, ?> redis, String key, final M member1, final M member2, final Metric metric) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Distance>() {
			@Override
			public Distance doInRedis(RedisConnection connection) {
				try {
					byte[] rawMember1 = rawValue(redis, member1);
					byte[] rawMember2 = rawValue(redis, member2);
					// execute is called with exposeConnection true, so the callback gets the
					// native connection rather than a proxy. The metric sets the unit of the
					// returned Distance, for example kilometers.
					return connection.geoDist(keyStr.getBytes(), rawMember1, rawMember2, metric);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoDist: ", e);
				}
				return null;
			}
		}, true);
	}


	/**
	 * 返回指定地理坐标名称 geohash-encoded 字符串表示
	 *
	 * @param key      缓存数据键名
	 * @param members  地理坐标名称集合
	 * @param <M>
	 * @return 返回地理坐标名称 geohash-encoded 字符串表示
	 */
	@Override
	public <M> List<String> geoHash(String key, M... members) {
		if ("multi".equalsIgnoreCase(mode)) {
			List<String> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoHashIn(redisTemplates[i], key, members);
				// The first non-null list of hashes is returned.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoHash warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoHashIn(redisTemplate, key, members);
		}
	}

	/**
	 * 返回指定地理坐标名称 geohash-encoded 字符串表示
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param members  地理坐标名称集合
	 * @param <M>
	 * @return 返回地理坐标名称 geohash-encoded 字符串表示
	 */
	private <M> List<String> geoHashIn(RedisTemplate<?, ?> redis, String key, final M... members) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<List<String>>() {
			@Override
			public List<String> doInRedis(RedisConnection connection) {
				try {
					byte[][] rawMembers = new byte[members.length][];
					int i = 0;
					for (M value : members) {
						rawMembers[i++] = rawValue(redis, value);
					}
					// One GEOHASH call covers all members, in the given order. The reply holds one
					// string per member, null where a member is not in the set.
					return connection.geoHash(keyStr.getBytes(), rawMembers);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoHash: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回指定地理坐标名称底层的坐标值
	 *
	 * @param key      缓存数据键名
	 * @param members  地理坐标名称集合
	 * @param <M>
	 * @return 返回指定地理坐标名称底层的坐标值
	 */
	@Override
	public <M> List<Point> geoPos(String key, M... members) {
		if ("multi".equalsIgnoreCase(mode)) {
			List<Point> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoPosIn(redisTemplates[i], key, members);
				// The first non-null list of points is returned.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoPos warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoPosIn(redisTemplate, key, members);
		}
	}

	/**
	 * 返回指定地理坐标名称底层的坐标值
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param members  地理坐标名称集合
	 * @param <M>
	 * @return 返回指定地理坐标名称底层的坐标值
	 */
	private <M> List<Point> geoPosIn(RedisTemplate<?, ?> redis, String key, final M... members) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<List<Point>>() {
			@Override
			public List<Point> doInRedis(RedisConnection connection) {
				try {
					byte[][] rawMembers = new byte[members.length][];
					int i = 0;
					for (M value : members) {
						rawMembers[i++] = rawValue(redis, value);
					}
					// GEOPOS returns one Point per member in order, null for members that are
					// absent.
					return connection.geoPos(keyStr.getBytes(), rawMembers);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoPos: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 *
	 * @param key      缓存数据键名
	 * @param within   circle（垂直于地面的圆柱体）
	 * @param <M>
	 * @return 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 */
	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within) {
		if ("multi".equalsIgnoreCase(mode)) {
			GeoResults<RedisGeoCommands.GeoLocation<M>> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoRadiusIn(redisTemplates[i], key, within);
				// The first non-null result set is returned.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoRadius warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoRadiusIn(redisTemplate, key, within);
		}
	}

	/**
	 * 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param within   circle（垂直于地面的圆柱体）
	 * @param <M>
	 * @return 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 */
	private <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusIn(RedisTemplate<?, ?> redis, String key, final Circle within) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<GeoResults<RedisGeoCommands.GeoLocation<M>>>() {
			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<M>> doInRedis(RedisConnection connection) {
				try {
					// GEORADIUS around the circle's center and radius returns member names as raw
					// bytes. deserializeGeoResults turns them into values with the template's
					// value serializer.
					GeoResults<RedisGeoCommands.GeoLocation<byte[]>> bs = connection.geoRadius(keyStr.getBytes(), within);
					return deserializeGeoResults(redis, bs);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRadius: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 *
	 * @param key      缓存数据键名
	 * @param within   circle（垂直于地面的圆柱体）
	 * @param args     包含以下kv：withCoord=true 则结果包括每个地理坐标的地理位置；withDist=true 则结果包含当前地理坐标与查询的中心点之间的距离；
	 *                 sortDirection=ASC 则按升序排序返回结果，sortDirection=DESC 则按降序排列返回结果
	 * @param <M>
	 * @return 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 */
	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
		if ("multi".equalsIgnoreCase(mode)) {
			GeoResults<RedisGeoCommands.GeoLocation<M>> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoRadiusInG(redisTemplates[i], key, within, args);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoRadius warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoRadiusInG(redisTemplate, key, within, args);
		}
	}

	/**
	 * 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param within   circle（垂直于地面的圆柱体）
	 * @param args     包含以下kv：withCoord=true 则结果包括每个地理坐标的地理位置；withDist=true 则结果包含当前地理坐标与查询的中心点之间的距离；
	 *                 sortDirection=ASC 则按升序排序返回结果，sortDirection=DESC 则按降序排列返回结果
	 * @param <M>
	 * @return 返回给定的地理空间（geohash）集合在一个给定的circle 内
	 */
	private <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusInG(RedisTemplate<?, ?> redis, String key, final Circle within, final RedisGeoCommands.GeoRadiusCommandArgs args) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<GeoResults<RedisGeoCommands.GeoLocation<M>>>() {
			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<M>> doInRedis(RedisConnection connection) {
				try {
					// args add coordinates, distances or sort order to each result, and the names
					// are decoded in the same way.
					GeoResults<RedisGeoCommands.GeoLocation<byte[]>> bs = connection.geoRadius(keyStr.getBytes(), within, args);
					return deserializeGeoResults(redis, bs);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRadius: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key      缓存数据键名
	 * @param member   地理坐标名称
	 * @param radius   地理坐标名称地理范围半径
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, double radius) {
		if ("multi".equalsIgnoreCase(mode)) {
			GeoResults<RedisGeoCommands.GeoLocation<M>> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoRadiusByMemberIn(redisTemplates[i], key, member, radius);
				// The first non-null result set is returned.
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoRadiusByMember warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoRadiusByMemberIn(redisTemplate, key, member, radius);
		}
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key      缓存数据键名
	 * @param redis    单写缓存实例
	 * @param member   地理坐标名称
	 * @param radius   地理坐标名称地理范围半径
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	private <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMemberIn(RedisTemplate<?, ?> redis, String key, final M member, final double radius) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<GeoResults<RedisGeoCommands.GeoLocation<M>>>() {
			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<M>> doInRedis(RedisConnection connection) {
				try {
					// The center is the stored position of member itself, so member must already
					// be in the set. The results are decoded by deserializeGeoResults.
					GeoResults<RedisGeoCommands.GeoLocation<byte[]>> bs = connection.geoRadiusByMember(keyStr.getBytes(), rawValue(redis, member), radius);
					return deserializeGeoResults(redis, bs);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRadiusByMember: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key                缓存数据键名
	 * @param member             地理坐标名称
	 * @param distance           地理坐标名称地理范围半径
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance) {
		if ("multi".equalsIgnoreCase(mode)) {
			GeoResults<RedisGeoCommands.GeoLocation<M>> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoRadiusByMemberInD(redisTemplates[i], key, member, distance);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoRadiusByMember warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoRadiusByMemberInD(redisTemplate, key, member, distance);
		}
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key                缓存数据键名
	 * @param redis              单写缓存实例
	 * @param member             地理坐标名称
	 * @param distance           地理坐标名称地理范围半径
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	private <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMemberInD(RedisTemplate<?, ?> redis, String key, final M member, final Distance distance) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<GeoResults<RedisGeoCommands.GeoLocation<M>>>() {
			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<M>> doInRedis(RedisConnection connection) {
				try {
					// Distance carries its own unit, so a distance of 5 kilometers covers
					// everything within five kilometers of member.
					GeoResults<RedisGeoCommands.GeoLocation<byte[]>> bs = connection.geoRadiusByMember(keyStr.getBytes(), rawValue(redis, member), distance);
					return deserializeGeoResults(redis, bs);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRadiusByMember: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key                缓存数据键名
	 * @param member             地理坐标名称
	 * @param distance           地理坐标名称地理范围半径
	 * @param args               包含以下kv：withCoord=true 则结果包括每个地理坐标的地理位置；withDist=true 则结果包含当前地理坐标与查询的中心点之间的距离；
	 *                           sortDirection=ASC 则按升序排序返回结果，sortDirection=DESC 则按降序排列返回结果
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance, RedisGeoCommands.GeoRadiusCommandArgs args) {
		if ("multi".equalsIgnoreCase(mode)) {
			GeoResults<RedisGeoCommands.GeoLocation<M>> result = null;
			for (int i = 0; i < redisTemplates.length; i++) {
				result = geoRadiusByMemberInG(redisTemplates[i], key, member, distance, args);
				if (result != null) {
					return result;
				} else {
					LOGGER.debug("geoRadiusByMember warning, redis host ", ((JedisConnectionFactory) redisTemplates[i].getConnectionFactory()).getHostName());
				}
			}
			return result;
		} else {
			return geoRadiusByMemberInG(redisTemplate, key, member, distance, args);
		}
	}

	/**
	 * 返回集合中距给定的member距离在radius内的geohash 值范围内的geo spatials
	 *
	 * @param key                缓存数据键名
	 * @param redis              单写缓存实例
	 * @param member             地理坐标名称
	 * @param distance           地理坐标名称地理范围半径
	 * @param args               包含以下kv：withCoord=true 则结果包括每个地理坐标的地理位置；withDist=true 则结果包含当前地理坐标与查询的中心点之间的距离；
	 *                           sortDirection=ASC 则按升序排序返回结果，sortDirection=DESC 则按降序排列返回结果
	 * @param <M>
	 * @return 返回等于给定地理坐标名称地理范围半径的距离geohash 值范围内的geo spatials
	 */
	private <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMemberInG(RedisTemplate<?, ?> redis, String key, final M member, final Distance distance, final RedisGeoCommands.GeoRadiusCommandArgs args) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<GeoResults<RedisGeoCommands.GeoLocation<M>>>() {
			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<M>> doInRedis(RedisConnection connection) {
				try {
					// Combines the member-centered search with the extra reply options in args.
					GeoResults<RedisGeoCommands.GeoLocation<byte[]>> bs = connection.geoRadiusByMember(keyStr.getBytes(), rawValue(redis, member), distance, args);
					return deserializeGeoResults(redis, bs);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRadiusByMember: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 移除指定的地理坐标名称
	 *
	 * @param key         缓存数据键名
	 * @param members     地理坐标名称集合
	 * @return 返回移除结果，0：移除失败，非0：移除成功
	 */
	@Override
	public <M> Long geoRemove(String key, M... members) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode the members are removed on the templates, and the first nonzero
			// removal count is returned.
			return doMultiReturnLong(template -> geoRemoveIn(template, key, members));
		} else {
			return geoRemoveIn(redisTemplate, key, members);
		}
	}

	/**
	 * 移除指定的地理坐标名称
	 *
	 * @param key                  缓存数据键名
	 * @param redis                单写缓存实例
	 * @param members              地理坐标名称集合
	 * @return 返回移除结果，0：移除失败，非0：移除成功
	 */
	private <M> Long geoRemoveIn(RedisTemplate<?, ?> redis, String key, final M... members) {
		final String keyStr = ValueFilter.prefixKey(key);
		return redis.execute(new RedisCallback<Long>() {
			@Override
			public Long doInRedis(RedisConnection connection) {
				try {
					byte[][] rawMembers = new byte[members.length][];
					int i = 0;
					for (M value : members) {
						rawMembers[i++] = rawValue(redis, value);
					}
					// Geo data is kept in a sorted set, so ZREM removes the members. Its count
					// covers only members that were present, and a failure returns null.
					return connection.zRem(keyStr.getBytes(), rawMembers);
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("geoRemove: ", e);
				}
				return null;
			}
		});
	}

	/**
	 * 反序列化 GeoResults
	 *
	 * @param redis    缓存对象
	 * @param source   指定获取的地理空间结果
	 * @param <V>
	 * @return
	 */
	private <V> GeoResults<RedisGeoCommands.GeoLocation<V>> deserializeGeoResults(RedisTemplate<?, ?> redis, GeoResults<RedisGeoCommands.GeoLocation<byte[]>> source) {
		if (redis.getValueSerializer() == null) {
			// With no value serializer the raw byte[] names are returned as they are, cast to the
			// generic result type.
			return (GeoResults) source;
		}
		// Otherwise Spring's Converters builds a converter that deserializes each location name
		// with the value serializer and keeps the points and distances.
		return (GeoResults) Converters.deserializingGeoResultsConverter(redis.getValueSerializer()).convert(source);
	}

	/**
	 * 序列化
	 *
	 * @param redis 缓存对象
	 * @param value
	 * @return
	 */
	private byte[] rawValue(RedisTemplate<?, ?> redis, Object value) {
		// The byte[] shortcut applies only when the template has no value serializer. Otherwise
		// every value, byte arrays included, goes through the serializer.
		if ((redis.getValueSerializer() == null) && ((value instanceof byte[]))) {
			return (byte[]) value;
		}
		return ((RedisSerializer<Object>) redis.getValueSerializer()).serialize(value);
	}

	/**
	 * 更新指定key的过期时间
	 *
	 * @param key
	 * @param expiry
	 * @return 是否更新成功
	 */
	@Override
	public boolean updateExpires(Object key, long expiry) {
		if ("multi".equalsIgnoreCase(mode)) {
			// In multi mode the expiry change is applied through doMulti with the same rules on
			// each template.
			return doMulti(template -> updateExpiresIn(template, key, expiry));
		} else {
			return updateExpiresIn(redisTemplate, key, expiry);
		}
	}

	/**
	 * 更新指定key的过期时间
	 *
	 * @param key
	 * @param redis
	 * @param expiry
	 * @return
	 */
	private boolean updateExpiresIn(RedisTemplate<?, ?> redis, Object key, final long expiry) {
		// The key may be any object. Its string form from TypeConvert is prefixed for Redis, while
		// the local eviction below uses the key object itself.
		final String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
		return redis.execute(new RedisCallback<Boolean>() {
			@Override
			public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
				try {
					boolean result = false;
					// Zero means no expiry. PERSIST returns false both for a missing key and for a
					// key without a time to live, so EXISTS decides between them, and only a
					// missing key goes on to raise 2202.
					if (expiry == 0) {
						result = connection.persist(keyStr.getBytes());
						if (!result) {
							result = connection.exists(keyStr.getBytes());
						}
					} else if (expiry < 0) {
						// A negative expiry deletes at once. The local copy is evicted first, then
						// DEL runs, and a count of 0 means the key was missing.
						ehCache.remove(key);
						if (connection.del(keyStr.getBytes()) == 0) {
							throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
						}
						// Returns before the shared check below, which applies only to the zero
						// and positive cases.
						return true;
					} else {
						// A positive expiry sets the time to live in seconds, and EXPIRE returns
						// false for a missing key. Expiry 30 on an existing key makes it expire 30
						// seconds later.
						result = connection.expire(keyStr.getBytes(), expiry);
					}
					// Both the PERSIST and EXPIRE branches end here. A false result becomes 2202,
					// which the catch turns into a false return.
					if (!result) {
						throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
					}
					return true;
				} catch (Exception e) {
					ExceptionFilter.checkException(e);
					LOGGER.error("updateExipres: ", e);
				}
				return false;
			}
		});
	}
}
