/*
 * Adapts a Couchbase cluster to the HSCache contract, with an Ehcache instance as an optional
 * local tier and Spring's cache interface on top. Keyed operations such as put, get, ttl and evict
 * turn the key into a string with TypeConvert, validate it with ValueFilter, then work on a bucket
 * picked at random from the shared list. Values are stored as StringDocument or JsonDocument
 * depending on TypeFilter, and reads try the matching document type first before falling back to
 * the other. The local tier is filled only by get with localCache set; later writes, appends and
 * renames refresh or move an entry only if it is already there. Remaining lifetime is read through
 * a view that ttl creates on first use.
 */
package com.wellebex.jrescloud.cache.couchbase;

import com.alibaba.fastjson.JSON;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.Document;
import com.couchbase.client.java.document.JsonArrayDocument;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.StringDocument;
import com.couchbase.client.java.document.json.JsonArray;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.couchbase.client.java.error.TranscodingException;
import com.couchbase.client.java.error.ViewDoesNotExistException;
import com.couchbase.client.java.view.DefaultView;
import com.couchbase.client.java.view.DesignDocument;
import com.couchbase.client.java.view.Stale;
import com.couchbase.client.java.view.View;
import com.couchbase.client.java.view.ViewQuery;
import com.couchbase.client.java.view.ViewResult;
import com.couchbase.client.java.view.ViewRow;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.couchbase.collection.HSCouchbaseCollectionCache;
import com.wellebex.jrescloud.cache.couchbase.counter.HSCouchbaseCounter;
import com.wellebex.jrescloud.cache.couchbase.util.CouchbaseCharacterHandler;
import com.wellebex.jrescloud.cache.couchbase.util.CouchbaseExpiryHandler;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.TypeFilter;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.management.openmbean.KeyAlreadyExistsException;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * CouchBase缓存系统适配器类
 */
public class HSCouchBaseCache implements HSCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(HSCouchBaseCache.class);
	/**
	 * The seed is fixed, so each instance walks the same sequence of bucket indices;
	 * java.util.Random may be shared across threads.
	 */
	private Random random = new Random(47);
	/**
	 * The same list is handed to the counter and the collection cache, chosen from per call by
	 * getBucket and closed by close.
	 */
	private List<Bucket> buckets;
	/**
	 * Keyed by the caller's original key object, not the string form used for Couchbase documents.
	 */
	private Cache<Object, Object> ehCache;
	private HSCounter counter;
	private HSCollectionCache collectionCache;
	private String name;

	/**
	 * 构造函数：初始化缓存的名字、bucket和本地缓存的连接
	 * 
	 * @param buckets
	 *            bucket连接
	 * @param ehCache
	 *            本地缓存连接
	 */
	public HSCouchBaseCache(String name, List<Bucket> buckets, Cache<Object, Object> ehCache) {
		this.name = name;
		this.buckets = buckets;
		this.ehCache = ehCache;
		// The counter receives this adapter along with the buckets; the collection cache shares
		// the same local Ehcache.
		this.counter = new HSCouchbaseCounter(buckets, this);
		this.collectionCache = new HSCouchbaseCollectionCache(buckets, ehCache);
	}

	/**
	 * 返回集合缓存相关的操作接口
	 * 
	 * @return 集合缓存接口
	 */
	@Override
	public HSCollectionCache getCollectionCache() {
		return this.collectionCache;
	}

	/**
	 * 返回计数相关的操作接口
	 * 
	 * @return 计数接口
	 */
	@Override
	public HSCounter getCounter() {
		return this.counter;
	}

	/**
	 * 添加一条缓存记录
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param value
	 *            支持所有类型的值
	 */
	@Override
	public void put(Object key, Object value) {
		this.put(key, value, true);
	}

	/**
	 * 添加一条设置过期时间的缓存记录
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param value
	 *            支持所有类型的值
	 * @param expiry
	 *            键的过期时间
	 */
	@Override
	public void put(Object key, Object value, long expiry) {
		this.put(key, value, expiry, true);
	}

	/**
	 * 添加一条缓存记录
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param value
	 *            支持所有类型的值
	 * @param override
	 *            是否覆盖已有的值和过期时间
	 */
	@Override
	public void put(Object key, Object value, boolean override) {
		this.put(key, value, 0, override);
	}

	/**
	 * 添加一条缓存记录
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param value
	 *            支持所有类型的值
	 * @param expiry
	 *            键的过期时间
	 * @param override
	 *            是否覆盖已有的值和过期时间
	 */
	@Override
	public void put(Object key, Object value, long expiry, boolean override) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		// A negative expiry makes put a silent no-op, whereas updateExpires treats a negative
		// value as delete.
		if (expiry < 0) {
			return;
		}
		Bucket bucket = getBucket();
		expiry = CouchbaseExpiryHandler.expiryTimeHandler(expiry);
		try {
			// upsert replaces value and lifetime; insert throws DocumentAlreadyExistsException
			// when the key exists, reported below as error 2201.
			if (override)
				bucket.upsert(convertToDocument(keyStr, value, expiry));
			else
				bucket.insert(convertToDocument(keyStr, value, expiry));
			// Only an entry already held locally is refreshed, so put never adds to the local
			// tier.
			if (ehCache.containsKey(key)) {
				ehCache.put(key, value);
			}
		} catch (DocumentAlreadyExistsException e) {
			throw new BaseCacheException(2201, new String[]{"Key[" + key + "]已存在!"});
		} catch (Exception e) {
			// Other failures go to ExceptionFilter first and are logged if it returns, since put
			// has no result to report them.
			ExceptionFilter.checkException(e);
			LOGGER.error("put: ", e);
		}
	}

	/**
	 * 将指定的值插入到已经存在的键的值的末尾
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param value
	 *            支持所有类型的值
	 */
	@Override
	public void append(Object key, String value) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		Bucket bucket = getBucket();
		try {
			// A missing key raises DocumentDoesNotExistException, handled by a fresh put of the
			// value with override and no expiry argument.
			bucket.append(convertToDocument(keyStr, value));
			if (ehCache.containsKey(key)) {
				// Re-reads the whole stored string so the local entry holds the concatenated
				// value, not just the appended part.
				ehCache.put(key, bucket.get(keyStr, StringDocument.class).content().toString());
			}
		} catch (DocumentDoesNotExistException e) {
			put(keyStr, value);
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("append: ", e);
		}
	}

	/**
	 * 随机获取缓存的bucket
	 * 
	 * @return
	 */
	public Bucket getBucket() {
		// With one bucket the index is always 0; an empty list makes nextInt throw
		// IllegalArgumentException.
		return buckets.get(random.nextInt(buckets.size()));
	}

	/**
	 * 通过键获取一个值
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @return 值
	 */
	@Override
	public <V> V get(Object key, Class<V> valueType) {
		return this.get(key, valueType, false);
	}

	/**
	 * 通过键获取一个值，并决定是否优先使用本地缓存
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param valueType
	 *            指定返回类型为特定类型
	 * @param localCache
	 *            是否优先使用本地缓存 false:优先使用远程缓存 true：从远程缓存获取，并写入本地缓存
	 * @return 值
	 */
	@Override
	public <V> V get(Object key, Class<V> valueType, boolean localCache) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		try {
			// A local hit returns the Ehcache value without touching Couchbase; a miss loads the
			// remote value, converts it to valueType, stores it locally and returns what Ehcache
			// then holds.
			if (localCache) {
				if (ehCache.containsKey(key)) {
					return (V) ehCache.get(key);
				}
				Bucket bucket = getBucket();
				ehCache.put(key, TypeConvert.convertStrToObj(getDocument(valueType, keyStr, bucket).content().toString(), valueType));
				return (V) ehCache.get(key);
			} else {
				// This path neither reads nor writes the local tier, even when it holds the key.
				Bucket bucket = getBucket();
				return TypeConvert.convertStrToObj(getDocument(valueType, keyStr, bucket).content().toString(), valueType);
			}
		} catch (Exception e) {
			// Failures, including error 2202 from getDocument for a missing key, reach
			// ExceptionFilter; if it returns, they are logged and null is returned.
			ExceptionFilter.checkException(e);
			LOGGER.error("get: ", e);
			return null;
		}
	}

	/**
	 * 获取document
	 *
	 * @param valueType
	 * @param keyStr
	 * @param bucket
	 * @return
	 */
	private <V> Document<?> getDocument(Class<V> valueType, String keyStr, Bucket bucket) {
		Document<?> document = null;
		// Types TypeFilter accepts are written as StringDocument by convertToDocument, so their
		// reads try that form first and others try JsonDocument first; a TranscodingException
		// means the stored form is the other one.
		if (TypeFilter.checkType(valueType)) {
			try {
				document = bucket.get(keyStr, StringDocument.class);
			} catch (TranscodingException e) {
				document = bucket.get(keyStr, JsonDocument.class);
			}
		} else {
			try {
				document = bucket.get(keyStr, JsonDocument.class);
			} catch (TranscodingException e) {
				document = bucket.get(keyStr, StringDocument.class);
			}
		}
		// bucket.get yields null for an absent key, turned here into error 2202 so callers never
		// receive a null document.
		if (document == null) {
			throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
		}
		return document;
	}

	/**
	 * 判断是否存在对应键的值
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @return
	 */
	@Override
	public boolean exists(Object key) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		Bucket bucket = getBucket();
		try {
			return bucket.exists(keyStr);
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("exists: ", e);
			return false;
		}
	}

	/**
	 * 获取某个Key的过期时间
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @return 秒，永久时为0
	 */
	@Override
	public long ttl(Object key) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		Bucket bucket = getBucket();
		try {
			// Queries the ttl view of the expiration design document for the single row keyed by
			// the document id.
			ViewQuery viewQuery = ViewQuery.from("expiration", "ttl");
			ViewRow viewRow = null;
			Long expiry = -1L;
			try {
				viewQuery.key(CouchbaseCharacterHandler.quotesReplace(keyStr));
				// Stale.FALSE makes the server update the index before answering, so recently
				// written or touched keys are found.
				viewQuery.stale(Stale.FALSE);
				ViewResult viewResult = bucket.query(viewQuery);
				List<ViewRow> rows = viewResult.allRows();
				if (rows.size() == 0) {
					throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
				}
				viewRow = rows.get(0);
				// The view emits absolute expiration in epoch seconds: expiration 5000 with the
				// clock at 4,900,000 ms gives 5000 - 4900 = 100, and a time already passed clamps
				// to 0.
				expiry = Long.parseLong(viewRow.value().toString());
				if (expiry == 0) {
					return 0L;
				}
				long ttl = expiry - System.currentTimeMillis() / 1000;
				return ttl < 0 ? 0 : ttl;
			} catch (ViewDoesNotExistException e) {
				// 视图不存在时创建过期时间视图后重试
				List<View> list = new ArrayList<View>();
				// The map function emits each document id with its expiration, which is what the
				// query above reads back.
				list.add(DefaultView.create("ttl", "function (doc, meta) {emit(meta.id, meta.expiration);}"));
				bucket.bucketManager().upsertDesignDocument(DesignDocument.create("expiration", list));
				// The retry runs the whole method again with the string key once the design
				// document is upserted.
				return ttl(keyStr);
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("ttl: ", e);
			// -1 signals failure, including error 2202 for a key with no view row, once
			// ExceptionFilter lets it through.
			return -1;
		}
	}

	/**
	 * 给已经存在的键设置新的过期时间
	 * 
	 * @param key
	 *            字符串或数字类型皆可作为键
	 * @param expiry
	 *            新的过期时间,设置成0表示永久,设置成负数表示删除key
	 * @return true: 设置成功 false: 设置失败
	 */
	@Override
	public boolean updateExpires(Object key, long expiry) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		Bucket bucket = getBucket();
		try {
			// bucket.remove throws DocumentDoesNotExistException for a missing key, reported below
			// as error 2202; otherwise the local entry is dropped too.
			if (expiry < 0) {
				boolean removed = bucket.remove(keyStr) != null;
				ehCache.remove(key);
				return removed;
			}
			expiry = CouchbaseExpiryHandler.expiryTimeHandler(expiry);
			// touch changes only the Couchbase lifetime; any local entry is left as it is.
			return bucket.touch(keyStr, (int) expiry);
		} catch (DocumentDoesNotExistException e) {
			throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("updateExipres: ", e);
			return false;
		}
	}

	/**
	 * 重命名已存在的键为另一个键，如果旧的key中的值已经过期，则返回false
	 * 
	 * @param oldKey
	 *            字符串或数字类型皆可作为键
	 * @param newKey
	 *            字符串或数字类型皆可作为键
	 * @return
	 */
	@Override
	public boolean rename(Object oldKey, Object newKey) {
		return this.rename(oldKey, newKey, true);
	}

	/**
	 * 重命名已存在的键为另一个键，如果旧的key中的值已经过期，则返回false
	 * 
	 * @param oldKey
	 *            字符串或数字类型皆可作为键
	 * @param newKey
	 *            字符串或数字类型皆可作为键
	 * @param override
	 *            新的键已经存在时是否覆盖
	 * @return
	 */
	@Override
	public boolean rename(Object oldKey, Object newKey, boolean override) {
		String oldKeyStr = TypeConvert.convertObjToStr(oldKey);
		String newKeyStr = TypeConvert.convertObjToStr(newKey);
		ValueFilter.checkKey(oldKeyStr);
		ValueFilter.checkKey(newKeyStr);
		// The same string form means the same document, so nothing is copied or removed.
		if (oldKeyStr.equals(newKeyStr)) {
			return true;
		}
		Bucket bucket = getBucket();
		try {
			// The remaining seconds come from the ttl view, 0 meaning permanent, and go through the
			// same expiry handler as put.
			long expiry = CouchbaseExpiryHandler.expiryTimeHandler(Math.max(ttl(oldKey), 0));
			try {
				// The copy tries StringDocument, then JsonDocument, then JsonArrayDocument, each
				// TranscodingException moving to the next, so the new key keeps the stored form.
				Document<?> document = bucket.get(oldKeyStr, StringDocument.class);
				if (document == null) {
					throw new BaseCacheException(2202, new String[]{"Key[" + oldKeyStr + "]不存在!"});
				}
				// With override false an existing new key raises DocumentAlreadyExistsException,
				// rethrown as KeyAlreadyExistsException.
				if (override)
					bucket.upsert(StringDocument.create(newKeyStr, (int) expiry, document.content().toString()));
				else
					bucket.insert(StringDocument.create(newKeyStr, (int) expiry, document.content().toString()));
			} catch (TranscodingException e) {
				try {
					Document<?> document = bucket.get(oldKeyStr, JsonDocument.class);
					if (override)
						bucket.upsert(JsonDocument.create(newKeyStr, (int) expiry, (JsonObject) document.content()));
					else
						bucket.insert(JsonDocument.create(newKeyStr, (int) expiry, (JsonObject) document.content()));
				} catch (TranscodingException e1) {
					Document<?> document = bucket.get(oldKeyStr, JsonArrayDocument.class);
					if (override)
						bucket.upsert(JsonArrayDocument.create(newKeyStr, (int) expiry, (JsonArray) document.content()));
					else
						bucket.insert(JsonArrayDocument.create(newKeyStr, (int) expiry, (JsonArray) document.content()));
				}
			}
			// The old key is removed only after the copy succeeded, so a failed copy leaves it in
			// place.
			bucket.remove(oldKeyStr);
			// The local entry moves to the new key object only when one exists.
			if (ehCache.containsKey(oldKey)) {
				ehCache.put(newKey, ehCache.get(oldKey));
				ehCache.remove(oldKey);
			}
			return true;
		} catch (DocumentAlreadyExistsException e) {
			throw new KeyAlreadyExistsException(newKeyStr);
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("rename: ", e);
			return false;
		}
	}

	/**
	 * 获取本地缓存和远程缓存的名字
	 * 
	 * @return
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * 获取原生态缓存对象
	 * 
	 * @return
	 */
	@Override
	public Object getNativeCache() {
		return this.ehCache;
	}

	/**
	 * 获取SpringCache类型的对象
	 * 
	 * @param key
	 * @return
	 */
	@Override
	public org.springframework.cache.Cache.ValueWrapper get(Object key) {
		Object result = null;
		// Reads remotely as String, so the wrapper holds the stored text rather than the original
		// type; a missing key or failed read gives null.
		result = this.get(key, String.class);
		return result == null ? null : new SimpleValueWrapper(result);
	}

	/**
	 * spring Cache注解需要的实现功能
	 *
	 * @param key
	 * @param valueLoader
	 * @return
	 */
	@Override
	public <T> T get(Object key, Callable<T> valueLoader) {
		// A cached value is returned as is; otherwise the loader's value is stored and returned.
		ValueWrapper wrapper = this.get(key);
		if (wrapper != null) {
			return (T) wrapper.get();
		}
		try {
			// A loader exception is wrapped in ValueRetrievalException and nothing is stored.
			T value = valueLoader.call();
			put(key, value);
			return value;
		} catch (Exception e) {
			throw new ValueRetrievalException(key, valueLoader, e);
		}
	}

	/**
	 * 如果键值对不存在则写入，已存在返回原有值
	 * 
	 * @param key
	 * @param value
	 * @return 键值对不存在 返回null，键值对已存在，返回原有值
	 */
	@Override
	public org.springframework.cache.Cache.ValueWrapper putIfAbsent(Object key, Object value) {
		// Presence is judged by the String read of get(key), so a failed read counts as absent and
		// leads to a put with no expiry argument.
		org.springframework.cache.Cache.ValueWrapper valueWrapper = this.get(key);
		if (valueWrapper == null) {
			this.put(key, value);
			return null;
		}
		return valueWrapper;
	}

	/**
	 * 清除指定的键
	 * 
	 * @param key
	 *            谨慎使用，否则会出现KEY_NOT_EXISTED异常
	 */
	@Override
	public void evict(Object key) {
		String keyStr = TypeConvert.convertObjToStr(key);
		ValueFilter.checkKey(keyStr);
		Bucket bucket = getBucket();
		try {
			// A missing key makes remove throw DocumentDoesNotExistException, which becomes error
			// 2202 with the local entry left alone.
			bucket.remove(keyStr);
			if (ehCache.containsKey(key)) {
				ehCache.remove(key);
			}
		} catch (DocumentDoesNotExistException e) {
			throw new BaseCacheException(2202, new String[]{"Key[" + keyStr + "]不存在!"});
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("evict: ", e);
		}
	}

	@Override
	public void evict(Object... keys) {

	}

	@Override
	public List<String> mGet(String... keys) {
		return null;
	}

	@Override
	public boolean mSet(Map<String, String> keyValues) {
		return false;
	}

	/**
	 * 获取key对应的类型，当前实现不支持，返回null
	 * 
	 * @param key
	 * @return null
	 */
	@Override
	public String type(Object key) {
		return null;
	}

	/**
	 * 清空本地和远程缓存
	 */
	@Override
	public void clear() {
		try {
			// Flushes through the manager of one randomly picked bucket; the local tier is cleared
			// only if the flush returns, and failures are logged without ExceptionFilter.
			getBucket().bucketManager().flush();
			ehCache.clear();
		} catch (Exception e) {
			LOGGER.error("clear: ", e);
		}
	}

	/**
	 * 关闭缓存的连接
	 */
	@Override
	public void close() {
		try {
			// The first bucket whose close throws ends the loop, and the error is logged.
			for (Bucket bucket : buckets) {
				bucket.close();
			}
		} catch (Exception e) {
			LOGGER.error("close: ", e);
		}
	}

	@Override
	public void putSerialized(Object key, Object value) {

	}

	@Override
	public void putSerialized(Object key, Object value, long expiry) {

	}

	@Override
	public void putSerialized(Object key, Object value, boolean override) {

	}

	@Override
	public void putSerialized(Object key, Object value, long expiry, boolean override) {

	}

	@Override
	public <V> V getSerialized(Object key) {
		return null;
	}

	@Override
	public <V> V getSerialized(Object key, boolean localCache) {
		return null;
	}

	/**
	 * 将普通值转换成document对象
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            要转换的值
	 * @param expiry
	 *            过期时间
	 * @return document
	 */
	private <V> Document convertToDocument(String key, V value, Long expiry) {
		// Accepted types become a string document via toString, with null stored as an empty
		// string; other values are serialized by fastjson and parsed into a JsonObject.
		if (TypeFilter.checkType(value)) {
			return StringDocument.create(key, expiry.intValue(), value == null ? "" : value.toString());
		}
		try {
			return JsonDocument.create(key, expiry.intValue(), JsonObject.fromJson(JSON.toJSON(value).toString()));
		} catch (IllegalArgumentException e) {
			// Reached when JsonObject.fromJson rejects the JSON text; the same text is then stored
			// as a string document.
			return StringDocument.create(key, expiry.intValue(), JSON.toJSON(value).toString());
		}
	}

	/**
	 * 将普通值转换成document对象
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            要转换的值
	 * @return document
	 */
	private <V> Document convertToDocument(String key, V value) {
		// Used only by append and carries no expiry; a JsonObject.fromJson failure here propagates
		// to append's general catch.
		if (TypeFilter.checkType(value)) {
			return StringDocument.create(key, value == null ? "" : value.toString());
		}
		return JsonDocument.create(key, JsonObject.fromJson(JSON.toJSON(value).toString()));
	}
}
