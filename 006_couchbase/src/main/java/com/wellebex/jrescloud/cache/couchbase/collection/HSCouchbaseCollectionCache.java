/*
 * Caches lists, maps and sets in Couchbase, with an optional in-process Ehcache copy for each key.
 * Each Couchbase-backed call checks the key, picks one bucket at random from the supplied list,
 * and reads or writes the document named by the key. Elements, field names and values are stored
 * in string form through TypeConvert and turned back into the requested class when read. The local
 * copy holds the converted Java objects. Write methods update it only when an entry for the key is
 * already loaded, while read methods called with localCache true load the whole collection into it
 * on a miss and answer from it afterwards. Most failures are passed to ExceptionFilter, logged,
 * and turned into a false, null or -1 result.
 */
package com.wellebex.jrescloud.cache.couchbase.collection;

import com.alibaba.fastjson.TypeReference;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.datastructures.collections.CouchbaseArrayList;
import com.couchbase.client.java.datastructures.collections.CouchbaseArraySet;
import com.couchbase.client.java.datastructures.collections.CouchbaseMap;
import com.couchbase.client.java.document.JsonArrayDocument;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.StringDocument;
import com.couchbase.client.java.document.json.JsonArray;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.couchbase.util.CouchbaseCharacterHandler;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;

/**
 * @description: Couchbase实现的集合缓存
 */
public class HSCouchbaseCollectionCache implements HSCollectionCache {

	/*** logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(HSCouchbaseCollectionCache.class);

	/**
	 * 随机数
	 */
	private Random random = new Random(47);

	/**
	 * 连接
	 */
	private List<Bucket> buckets;
	
	/**
	 * Local copy shared by every collection type and keyed by the same string as the Couchbase
	 * document. Each method casts the stored value to the List, Map or Set it expects, so using
	 * one key for two collection types makes that cast fail. Entries hold the caller's original
	 * objects, not their string forms.
	 */
	private Cache<Object, Object> ehCache;
	

	/**
	 * 构造函数
	 * 
	 * @param buckets
	 *            连接
	 * @param ehCache
	 * 			  本地缓存
	 */
	public HSCouchbaseCollectionCache(List<Bucket> buckets, Cache<Object, Object> ehCache) {
		// Both references are stored as given. getBucket draws from the list on every call, so the
		// list needs at least one bucket before any method is used.
		this.buckets = buckets;
		this.ehCache = ehCache;
	}

	@Override
	public <E> boolean listPush(String key, E element) {
		// No existence check is made here, unlike listSet and listRemove. The CouchbaseArrayList
		// constructor creates an empty list document when none exists, so pushing is how a new
		// list comes into being.
		ValueFilter.checkKey(key);
		// getBucket runs before the try, so a failure there, such as an empty bucket list, reaches
		// the caller instead of becoming false.
		Bucket bucket = getBucket();
		try {
			CouchbaseArrayList<Object> list = new CouchbaseArrayList<Object>(key, bucket);
			list.add(TypeConvert.convertObjToStr(element));
			// The local list is appended to only if it is already loaded, so the copy stays in
			// step without a fetch. A missing entry is filled later by a read with localCache
			// true.
			if(this.ehCache.containsKey(key)) {
				((List<Object>)this.ehCache.get(key)).add(element);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listPush: ", e);
			return false;
		}
	}
	
	/**
	 * 随机获取一个Couchbase连接
	 * 
	 * @return Bucket Couchbase下的连接
	 */
	public Bucket getBucket() {
		// Random.nextInt(size) yields an index from 0 to size-1; with three buckets each call
		// picks 0, 1 or 2. The seed 47 makes each new instance repeat the same sequence of picks.
		// An empty list makes nextInt throw IllegalArgumentException.
		return buckets.get(random.nextInt(buckets.size()));
	}

	@Override
	public <E> boolean listSet(String key, int index, E element) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			// The explicit check makes a missing key fail with code 2202 instead of silently
			// creating an empty list through the CouchbaseArrayList constructor. That exception is
			// handled by the catch below like any other failure.
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseArrayList<Object> list = new CouchbaseArrayList<Object>(key, bucket);
			// The index must lie inside the stored list. An out-of-range index makes set throw,
			// which lands in the catch before the local copy is touched.
			list.set(index, TypeConvert.convertObjToStr(element));
			if(this.ehCache.containsKey(key)) {
				((List<Object>)this.ehCache.get(key)).set(index, element);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listSet: ", e);
			return false;
		}
	}

	/**
	 * 根据key生成JsonArrayDocument
	 * 
	 * @param key
	 *            列表键名
	 * @param bucket
	 *            Couchbase下的连接
	 * @return JsonArrayDocument
	 */
	private JsonArrayDocument getJsonArrayDocument(String key, Bucket bucket) {
		// bucket.get returns null when no document has this key. The null test turns that absence
		// into a BaseCacheException with code 2202, which the calling read methods handle in their
		// catch blocks.
		JsonArrayDocument document = bucket.get(key, JsonArrayDocument.class);
		if(document == null) {
			throw new BaseCacheException(2202,
					new String[] { "Key[" + key + "]不存在!" });
		}
		return document;
	}
	
	@Override
	public boolean listPop(String key) {
		// Removes from the head: popping [a, b, c] leaves [b, c]. The result is listRemove's
		// success flag, not the removed element.
		return listRemove(key, 0);
	}

	@Override
	public <E> E listLPop(String key, Class<E> elementType) {
		return null;
	}

	@Override
	public <E> E listRPop(String key, Class<E> elementType) {
		return null;
	}

	@Override
	public boolean listRemove(String key, int index) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseArrayList<Object> list = new CouchbaseArrayList<Object>(key, bucket);
			// Because index is an int, the local copy's List.remove(int) overload is chosen. It
			// removes by position, as Couchbase does, rather than by value.
			list.remove(index);
			if(this.ehCache.containsKey(key)) {
				((List<Object>)this.ehCache.get(key)).remove(index);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listRemove: ", e);
			return false;
		}
	}

	@Override
	public <E> List<E> listGet(String key, Class<E> elementType) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket = getBucket();
			// A missing key makes getJsonArrayDocument throw code 2202, which ends in the catch
			// below.
			JsonArrayDocument document = getJsonArrayDocument(key, bucket);
			List<E> list = new ArrayList<E>();
			// Each stored value is rebuilt as elementType from its toString form. A JSON null is
			// passed to the converter as null, so toString is never called on it.
			for (Object element : document.content().toList()) {
				if (null == element) {
					list.add(TypeConvert.convertStrToObj(null, elementType));
				} else {
					list.add(TypeConvert.convertStrToObj(element.toString(), elementType));
				}
			}
			return list;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listGet: ", e);
			return null;
		}
	}

	@Override
	public <E> E listGet(String key, int index, Class<E> elementType) {
		return this.listGet(key, index, elementType, false);
	}

	@Override
	public <E> E listGet(String key, int index, Class<E> elementType, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonArrayDocument document;
			if(localCache) {
				// On a local hit the element is read from the cached list. On a miss the whole
				// document is converted and cached, so later localCache calls skip Couchbase, and
				// the element is then read back from the cached copy.
				if(this.ehCache.containsKey(key)) {
					return ((List<E>)this.ehCache.get(key)).get(index);
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					List<E> list = new ArrayList<E>();
					for (Object element : document.content().toList()) {
						if (null == element) {
							list.add(TypeConvert.convertStrToObj(null, elementType));
						} else {
							list.add(TypeConvert.convertStrToObj(element.toString(), elementType));
						}
					}
					this.ehCache.put(key, list);
					return ((List<E>)this.ehCache.get(key)).get(index);
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				// The remote path reads one position from the JsonArray. A JSON null is returned
				// as null without conversion; any other value is converted from its string form.
				Object obj = document.content().get(index);
				if (null == obj) {
					return null;
				} else {
					return TypeConvert.convertStrToObj(document.content().get(index).toString(), elementType);
				}
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listGet: ", e);
			return null;
		}
	}

	@Override
	public int listSize(String key) {
		return this.listSize(key, false);
	}

	@Override
	public int listSize(String key, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonArrayDocument document;
			if(localCache) {
				// A local hit answers from the cached list's size. A miss reads the array length
				// from Couchbase but does not populate the local copy.
				if(this.ehCache.containsKey(key)){
					return ((List<Object>)this.ehCache.get(key)).size();
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					return document.content().size();
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				return document.content().size();
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listSize: ", e);
			// -1 separates a failure from an empty list, whose size is 0.
			return -1;
		}
	}

	@Override
	public <K, V> boolean mapSet(String key, Map<K, V> map) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			// TypeConvert turns the map into string fields and values. A null result creates the
			// map with no initial content; otherwise that content is given to the constructor. The
			// constructor writes the document itself, so the created object is not kept.
			Map<String, String> result = TypeConvert.convertObjToStr(map);
			if (result == null) {
				new CouchbaseMap<String>(key, bucket);
			} else {
				new CouchbaseMap<String>(key, bucket, result);
			}
			// An already loaded local entry is replaced with the caller's original map, not the
			// string-converted one.
			if(this.ehCache.containsKey(key)) {
				this.ehCache.put(key, map);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapSet: ", e);
			return false;
		}
	}

	@Override
	public <K, V> boolean mapAdd(String key, K field, V value) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			CouchbaseMap<Object> map = new CouchbaseMap<Object>(key, bucket);
			// Field names pass through convertObjToStr and then
			// CouchbaseCharacterHandler.quotesReplace. mapDel, mapGet, mapContainsField and
			// mapCounter apply the same two steps, so a field written here is found by them. The
			// local copy is keyed by the unconverted field object.
			map.put(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)), TypeConvert.convertObjToStr(value));
			if(this.ehCache.containsKey(key)) {
				((Map<K, V>)this.ehCache.get(key)).put(field, value);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapAdd: ", e);
			return false;
		}
	}

	@Override
	public <K> long mapDel(String key, K... fields) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		long delNumber = 0;
		try {
			// Deleting fields requires an existing map; a missing key fails with code 2202 and the
			// method returns -1 from the catch.
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseMap<Object> map = new CouchbaseMap<Object>(key, bucket);
			// Counts only fields whose removal returned a previous value, so absent fields and
			// repeats add nothing. For example, deleting ("a", "a", "b") from {a, b, c} returns 2.
			// An empty fields array returns 0.
			for (K field : fields) {
				if (null != map.remove(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)))) {
					delNumber++;
				}
			}
			if(this.ehCache.containsKey(key)) {
				for (K field : fields) {
					((Map<K, Object>)this.ehCache.get(key)).remove(field);
				}
			}
			return delNumber;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapDel: ", e);
			return -1;
		}
	}
	
	@Override
	public long mapDel(String key) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		long delNumber = 0;
		try {
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseMap<Object> map = new CouchbaseMap<Object>(key, bucket);
			// The field count is taken before the whole document is removed and is returned as the
			// number of deleted fields. The local entry is then dropped too.
			delNumber = map.size();
			bucket.remove(key);
			if(this.ehCache.containsKey(key)) {
				this.ehCache.remove(key);
			}
			return delNumber;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapDel: ", e);
			return -1;
		}
	}
	
	private JsonDocument getJsonDocument(String key, Bucket bucket) {
		// bucket.get(key) returns the document as a JsonDocument, or null when the key is absent.
		JsonDocument document = bucket.get(key);
		if(document == null) {
			throw new BaseCacheException(2202,
					new String[] { "Key[" + key + "]不存在!" });
		}
		return document;
	}

	@Override
	public <K, V> V mapGet(String key, K field, Class<V> valueType) {
		return this.mapGet(key, field, valueType, false);
	}

	@Override
	public <K, V> V mapGet(String key, K field, TypeReference typeReference) {
		// Both TypeReference overloads log and throw every time. They have no return path, so
		// callers must use the Class-based overloads.
		RuntimeException exception = new RuntimeException("mapGet不支持typeReference");
		LOGGER.error("mapGet不支持typeReference", exception);
		throw exception;
	}

	@Override
	public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache) {
		RuntimeException exception = new RuntimeException("mapGet不支持typeReference");
		LOGGER.error("mapGet不支持typeReference", exception);
		throw exception;
	}

	@Override
	public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Map<K, V> result;
			Bucket bucket;
			JsonDocument document;
			if(localCache) {
				// A local hit looks up the raw field object. On a miss, TypeConvert converts the
				// whole document content using field and valueType, the converted map is cached,
				// and the value is read from that cached map.
				if(this.ehCache.containsKey(key)) {
					return ((Map<K, V>)this.ehCache.get(key)).get(field);
				} else {
					bucket = getBucket();
					document = getJsonDocument(key, bucket);
					result = TypeConvert.convertStrToObj(document.content().toMap(), field, valueType);
					this.ehCache.put(key, result);
					return ((Map<K, V>)this.ehCache.get(key)).get(field);
				}
			} else {
				bucket = getBucket();
				document = getJsonDocument(key, bucket);
				// The remote path encodes the field as mapAdd does, then converts the stored
				// value's string form. An absent field or a JSON null makes get return null and
				// toString throw, so the call ends in the catch.
				return TypeConvert.convertStrToObj(document.content().toMap().get(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field))).toString(), valueType);
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapGet: ", e);
			return null;
		}
	}

	@Override
	public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType) {
		return this.mapGet(key, fieldType, valueType, false);
	}

	@Override
	public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Map<K, V> result;
			Bucket bucket;
			JsonDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					// A local hit returns the cached map object itself, so changes a caller makes
					// to it show up in later local reads.
					return (Map<K, V>)this.ehCache.get(key);
				} else {
					bucket = getBucket();
					document = getJsonDocument(key, bucket);
					result = TypeConvert.convertStrToObj(document.content().toMap(), fieldType, valueType);
					this.ehCache.put(key, result);
					return (Map<K, V>)this.ehCache.get(key);
				}
			} else {
				bucket = getBucket();
				document = getJsonDocument(key, bucket);
				// Without localCache, a fresh typed map is built from the document on every call
				// and nothing is cached.
				return TypeConvert.convertStrToObj(document.content().toMap(), fieldType, valueType);
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapGet: ", e);
			return null;
		}
	}

	@Override
	public int mapSize(String key) {
		return this.mapSize(key, false);
	}

	@Override
	public int mapSize(String key, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonDocument document;
			if(localCache) {
				bucket = getBucket();
				if(this.ehCache.containsKey(key)){
					return ((Map<Object, Object>)this.ehCache.get(key)).size();
				} else {
					document = getJsonDocument(key, bucket);
					// The size is the number of top-level fields in the JSON object. A local miss
					// answers from Couchbase without caching.
					return document.content().toMap().size();
				}
			} else {
				bucket = getBucket();
				document = getJsonDocument(key, bucket);
				return document.content().toMap().size();
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapSize: ", e);
			return -1;
		}
	}

	@Override
	public <K> boolean mapContainsField(String key, K field) {
		return this.mapContainsField(key, field, false);
	}

	@Override
	public <K> boolean mapContainsField(String key, K field, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)){
					// The local path tests the raw field object against the cached keys. The
					// remote path tests the encoded field name against the document's keys.
					return ((Map<K, Object>)this.ehCache.get(key)).containsKey(field);
				} else {
					bucket = getBucket();
					document = getJsonDocument(key, bucket);
					return document.content().toMap().containsKey(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)));
				}
			} else {
				bucket = getBucket();
				document = getJsonDocument(key, bucket);
				return document.content().toMap().containsKey(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)));
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapExists: ", e);
			return false;
		}
	}

	@Override
	public <E> boolean setAdd(String key, E element) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			CouchbaseArraySet<Object> set = new CouchbaseArraySet<Object>(key, bucket);
			// Only the string form goes to Couchbase. The result of add is not checked, so true
			// comes back whether or not the element was already present.
			set.add(TypeConvert.convertObjToStr(element));
			if(this.ehCache.containsKey(key)) {
				((Set<Object>)this.ehCache.get(key)).add(element);
			}
			return true;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("setAdd: ", e);
			return false;
		}
	}

	@Override
	public <E> boolean setAdd(String key, E... element) {
		return false;
	}

	@Override
	public <E> boolean setRemove(String key, E element) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			// A missing key fails with code 2202, which the catch turns into false.
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseArraySet<Object> set = new CouchbaseArraySet<Object>(key, bucket);
			// The local set loses the element only when the Couchbase removal reported a change.
			// An element absent remotely gives false and leaves the local set as is.
			if (set.remove(TypeConvert.convertObjToStr(element))) {
				if(this.ehCache.containsKey(key)) {
					((Set<E>)this.ehCache.get(key)).remove(element);
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("setRemove: ", e);
			return false;
		}
	}

	@Override
	public <E> boolean setRemove(String key, E... element) {
		return false;
	}

	@Override
	public <E> boolean setContains(String key, E element) {
		return this.setContains(key, element, false);
	}

	@Override
	public <E> boolean setContains(String key, E element, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonArrayDocument document;
			Set<E> result;
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					return ((Set<E>)this.ehCache.get(key)).contains(element);
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					result = new HashSet<>();
					// Stored strings are converted to the runtime class of the probed element. For
					// example, probing with Integer 5 turns stored "5" and "7" into 5 and 7 before
					// caching. A null element makes getClass throw, which ends in the catch.
					for (Object e : document.content().toList()) {
						result.add(TypeConvert.convertStrToObj(e.toString(), (Class<E>) element.getClass()));
					}
					this.ehCache.put(key, result);
					return ((Set<E>)this.ehCache.get(key)).contains(element);
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				// The remote path compares the element's string form with the raw array values,
				// with no conversion.
				if (document.content().toList().contains(TypeConvert.convertObjToStr(element))) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("setContains: ", e);
			return false;
		}
	}

	@Override
	public int setSize(String key) {
		return this.setSize(key, false);
	}

	@Override
	public int setSize(String key, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonArrayDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					return ((Set<Object>)this.ehCache.get(key)).size();
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					// The set's size is the length of the stored array; a local miss does not
					// populate the cache.
					return document.content().size();
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				return document.content().size();
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("setSize: ", e);
			return -1;
		}
	}

	@Override
	public <E> Set<E> setGet(String key, Class<E> elementType) {
		return this.setGet(key, elementType, false);
	}

	@Override
	public <E> Set<E> setGet(String key, Class<E> elementType, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonArrayDocument document;
			Set<E> result;
			if(localCache) {
				if(this.ehCache.containsKey(key)){
					return (Set<E>)this.ehCache.get(key);
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					result = new HashSet<E>();
					// Collecting into a HashSet merges values that convert to equal objects. The
					// returned set can therefore be smaller than the array length reported by
					// setSize.
					for (Object element : document.content().toList()) {
						result.add(TypeConvert.convertStrToObj(element.toString(), elementType));
					}
					this.ehCache.put(key, result);
					return (Set<E>)this.ehCache.get(key);
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				result = new HashSet<E>();
				for (Object element : document.content().toList()) {
					result.add(TypeConvert.convertStrToObj(element.toString(), elementType));
				}
				return result;
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("setGet: ", e);
			return null;
		}
	}

	@Override
	public <E> boolean zsetAdd(String key, double score, E value) {
		return false;
	}

	@Override
	public long zsetCard(String key) {
		return 0;
	}

	@Override
	public long zsetCount(String key, double min, double max) {
		return 0;
	}

	@Override
	public <E> double zsetScore(String key, E value) {
		return 0;
	}

	@Override
	public <E> Set<E> zsetRangeByLex(String key, Class<E> elementType) {
		return null;
	}

	@Override
	public <E> double zsetIncrBy(String key, double increment, E value) {
		return 0;
	}

	@Override
	public <E> long zsetRem(String key, E... value) {
		return 0;
	}

	@Override
	public long zsetRemRangeByScore(String key, double min, double max) {
		return 0;
	}

	@Override
	public <E> Set<E> zsetRevRange(String key, long start, long end, Class<E> elementType) {
		return null;
	}

	@Override
	public <E> Set<E> zsetRange(String key, long start, long end, Class<E> elementType) {
		return null;
	}

	@Override
	public long zsetInterStore(String destKey, String... keys) {
		return 0;
	}

	@Override
	public long zsetUnionStore(String destKey, String... keys) {
		return 0;
	}

	@Override
	public <E> Set<E> zsetRangeByScore(String key, double start, double end, Class<E> elementType) {
		return null;
	}

	@Override
	public <E> Set<E> zsetRevRangeByScore(String key, double start, double end, Class<E> elementType) {
		return null;
	}

	@Override
	public <E> boolean listContains(String key, E element) {
		return this.listContains(key, element, false);
	}

	@Override
	public <E> boolean listContains(String key, E element, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			List<E> list;
			JsonArrayDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					// A local hit uses equals against the cached objects, so the element must be
					// of the class the list was loaded as.
					return ((List<Object>)this.ehCache.get(key)).contains(element);
				} else {
					bucket = getBucket();
					list = new ArrayList<E>();
					document = getJsonArrayDocument(key, bucket);
					for (Object obj : document.content().toList()) {
						// The conversion class comes from the probed element, and the cached list
						// then serves every later localCache call. For example, stored ["1", "2"]
						// probed with Long 2 is loaded as [1L, 2L] and the result is true.
						list.add(TypeConvert.convertStrToObj(obj.toString(), (Class<E>) element.getClass()));
					}
					this.ehCache.put(key, list);
					return ((List<Object>)this.ehCache.get(key)).contains(element);
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				// The remote path matches the element's string form against the raw stored values.
				if (document.content().toList().contains(TypeConvert.convertObjToStr(element))) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listContains: ", e);
			return false;
		}
	}

	@Override
	public <V> boolean mapContainsValue(String key, V value) {
		return this.mapContainsValue(key, value, false);
	}

	@Override
	public <V> boolean mapContainsValue(String key, V value, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			JsonDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)){
					// The local path compares the original value objects. The remote path compares
					// the value's string form with the document's stored values, which mapAdd
					// wrote in that same form.
					return ((Map<Object, V>)this.ehCache.get(key)).containsValue(value);
				} else {
					bucket = getBucket();
					document = getJsonDocument(key, bucket);
					return document.content().toMap().containsValue(TypeConvert.convertObjToStr(value));
				}
			} else {
				bucket = getBucket();
				document = getJsonDocument(key, bucket);
				return document.content().toMap().containsValue(TypeConvert.convertObjToStr(value));
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapContainsValue: ", e);
			return false;
		}
	}

	@Override
	public <E> int listIndexOf(String key, E element) {
		return this.listIndexOf(key, element, false);
	}

	@Override
	public <E> int listIndexOf(String key, E element, boolean localCache) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket;
			List<E> list;
			JsonArrayDocument document;
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					// Returns the first position of an equal element, or -1 if absent. The catch
					// also returns -1, so a failure looks the same as a miss.
					return ((List<Object>)this.ehCache.get(key)).indexOf(element);
				} else {
					bucket = getBucket();
					document = getJsonArrayDocument(key, bucket);
					list = new ArrayList<E>();
					for (Object obj : document.content().toList()) {
						list.add(TypeConvert.convertStrToObj(obj.toString(), (Class<E>) element.getClass()));
					}
					this.ehCache.put(key, list);
					return ((List<Object>)this.ehCache.get(key)).indexOf(element);
				}
			} else {
				bucket = getBucket();
				document = getJsonArrayDocument(key, bucket);
				// The remote path looks up the position of the element's string form in the raw
				// array.
				return document.content().toList().indexOf(TypeConvert.convertObjToStr(element));
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("listIndexOf: ", e);
			return -1;
		}
	}
	
	@Override
	public <K> double mapCounter(String key, K field, double delta) {
		ValueFilter.checkKey(key);
		Bucket bucket = getBucket();
		try {
			// The counter only works on an existing map; a missing key returns -1 from the catch.
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			CouchbaseMap<Object> map = new CouchbaseMap<Object>(key, bucket);
			boolean lock = false;
			double result;
			try {
				// 通过插入临时文档获取分布式锁，文档已存在时重试
				while (!lock) {
					try {
						// The lock id joins key and field, so key "stock" and field "apples" give
						// "lock.stock.apples". Its expiry of 10 seconds lets a lock left by a
						// holder that never released it disappear on its own. While another caller
						// holds it, insert throws DocumentAlreadyExistsException and the loop
						// retries at once with no pause.
						bucket.insert(StringDocument.create("lock." + key + "." + field, 10, "distributedLock"));
						lock = true;
					} catch (DocumentAlreadyExistsException e) {
						lock = false;
					}
				}
				Object obj = map.get(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)));
				// A missing field counts as 0. Summing BigDecimals built from Double.toString
				// avoids binary rounding: stored 0.1 plus delta 0.2 gives exactly 0.3, while
				// adding the doubles gives 0.30000000000000004. The sum is written back as a
				// double.
				BigDecimal oldValue = new BigDecimal(obj==null?"0":obj.toString());
				BigDecimal deltaValue = new BigDecimal(Double.toString(delta));
				result = oldValue.add(deltaValue).doubleValue();
				map.put(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field)), result);
			} finally {
				try {
					// The lock is removed only if this call acquired it.
					// DocumentDoesNotExistException is ignored because the lock may already have
					// expired during the update.
					if (lock) {
						bucket.remove("lock." + key + "." + field);
					}
				} catch (DocumentDoesNotExistException e) {
				}
			}
			// The local copy, if loaded, gets the new total after the lock has been released.
			if(this.ehCache.containsKey(key)) {
				((Map<K, Double>)this.ehCache.get(key)).put(field, result);
			}
			return result;
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapCounter: ", e);
			return -1;
		}
	}

	@Override
	public <K, V> List<V> mapGet(String key, Class<V> valueType, K... fields) {
		return this.mapGet(key, false, valueType, fields);
	}

	@Override
	public <K, V> List<V> mapGet(String key, boolean localCache, Class<V> valueType, K... fields) {
		ValueFilter.checkKey(key);
		try {
			Bucket bucket = getBucket();
			// The existence check runs before either path, so even a local hit needs the Couchbase
			// document to exist.
			if (!bucket.exists(key)) {
				throw new BaseCacheException(2202,
						new String[] { "Key[" + key + "]不存在!" });
			}
			// The result has one entry per requested field, in the order the fields were given.
			List<V> result = new ArrayList<V>();
			if(localCache) {
				if(this.ehCache.containsKey(key)) {
					Map<K, V> map = (Map<K, V>)this.ehCache.get(key);
					for (K field : fields) {
						result.add(map.get(field));
					}
					return result;
				} else {
					JsonDocument document = getJsonDocument(key, bucket);
					// On a local miss, the first field and valueType guide TypeConvert's
					// conversion of the whole map. An empty fields array makes fields[0] throw,
					// which ends in the catch. Fields absent from the cached map yield null
					// entries.
					this.ehCache.put(key, TypeConvert.convertStrToObj(document.content().toMap(), fields[0], valueType));
					Map<K, V> map = (Map<K, V>)this.ehCache.get(key);
					for (K field : fields) {
						result.add(map.get(field));
					}
					return result;
				}
			} else {
				CouchbaseMap<Object> map = new CouchbaseMap<Object>(key, bucket);
				bucket = getBucket();
				for (K field : fields) {
					// Each field is encoded as in mapAdd. A missing field makes get return null
					// and toString throw, so the whole call ends in the catch and returns null
					// rather than a partial list.
					result.add(TypeConvert.convertStrToObj(map.get(CouchbaseCharacterHandler.quotesReplace(TypeConvert.convertObjToStr(field))).toString(), valueType));
				}
				return result;
			}
		} catch (Exception e) {
			ExceptionFilter.checkException(e);
			LOGGER.error("mapGet: ", e);
			return null;
		}
	}

	@Override
	public <M> Long geoAdd(String key, Point point, M member) {
		return null;
	}

	@Override
	public <M> Long geoAdd(String key, RedisGeoCommands.GeoLocation<M> location) {
		return null;
	}

	@Override
	public <M> Long geoAdd(String key, Map<M, Point> memberCoordinateMap) {
		return null;
	}

	@Override
	public <M> Long geoAdd(String key, Iterable<RedisGeoCommands.GeoLocation<M>> locations) {
		return null;
	}

	@Override
	public <M> Distance geoDist(String key, M member1, M member2) {
		return null;
	}

	@Override
	public <M> Distance geoDist(String key, M member1, M member2, Metric metric) {
		return null;
	}

	@Override
	public <M> List<String> geoHash(String key, M... members) {
		return null;
	}

	@Override
	public <M> List<Point> geoPos(String key, M... members) {
		return null;
	}

	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within) {
		return null;
	}

	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
		return null;
	}

	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, double radius) {
		return null;
	}

	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance) {
		return null;
	}

	@Override
	public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance distance,
			RedisGeoCommands.GeoRadiusCommandArgs args) {
		return null;
	}

	@Override
	public <M> Long geoRemove(String key, M... members) {
		return null;
	}
}
