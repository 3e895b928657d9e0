/*
 * Adapts an embedded store, reached through the DB handle's list, map, set, sorted-set and
 * key-value views, to the HSCollectionCache interface. Each implemented operation prefixes the key
 * with ValueFilter.prefixKey, turns elements into bytes or strings with TypeConvert, and calls the
 * matching store view. On any exception it passes the error to ExceptionFilter.checkException,
 * logs it and returns a fallback: false, null, -1 or 0 depending on the method. Most reads and
 * removals check isExist first and throw BaseCacheException 2202 inside the try, so a missing key
 * takes the same fallback path as a store failure. Geo operations, compressed or TypeReference map
 * variants and mapCounter throw BaseCacheException 2201 directly to the caller.
 */
package com.wellebex.jrescloud.cache.local.collection;

import com.alibaba.fastjson.TypeReference;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.TypeConvert;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;

import top.thinkin.lightd.db.DB;
import top.thinkin.lightd.db.RIterator;
import top.thinkin.lightd.db.RList;
import top.thinkin.lightd.db.RMap;
import top.thinkin.lightd.db.RSet;
import top.thinkin.lightd.db.ZSet;

/**
 * The only state is the DB handle passed to the constructor; every method reads it and nothing
 * reassigns it afterwards, so all operations share that one store.
 */
@SuppressWarnings("all")
public class HSLocalCollectionCache implements HSCollectionCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(HSLocalCollectionCache.class);

    /**
     * Backing store whose getList, getMap, getSet, getzSet and getrKv views serve every operation;
     * a null handle makes each call fail inside its try and return its fallback.
     */
    private DB db = null;

    public HSLocalCollectionCache(DB db) {
        this.db = db;
    }

    /**
     * The element goes in as convertObjToByte bytes, and the method returns true once the store's
     * add returns without throwing; any exception is checked, logged and turned into false.
     */
    public <E> boolean listPush(String key, E element) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getList().add(key, TypeConvert.convertObjToByte(element));
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listPush: ", e);
            return false;
        }
    }

    /**
     * The expiry is narrowed to int before addMayTTL, so values beyond Integer.MAX_VALUE wrap:
     * (int) 4294967297L is 1.
     */
    public <E> boolean listPush(String key, E element, long expiry) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getList().addMayTTL(key, TypeConvert.convertObjToByte(element), (int) expiry);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listPush: ", e);
            return false;
        }
    }

    /**
     * A negative index adds the element instead of replacing a position, while zero or more
     * replaces the entry at that index. Values are stored as the bytes of convertObjToStr's string
     * in the platform default charset, not the convertObjToByte form listPush uses, and
     * listContains and listIndexOf decode with that same charset.
     */
    public <E> boolean listSet(String key, int index, E element) {
        key = ValueFilter.prefixKey(key);
        try {

            if (index < 0) {
                db.getList().add(key, TypeConvert.convertObjToStr(element).getBytes());
            } else {
                db.getList().set(key, index, TypeConvert.convertObjToStr(element).getBytes());
            }
            return true;
        } catch (Exception e) {
            // The IndexOutOfBoundsException is thrown from the catch block, so it leaves the
            // method instead of being logged; only store errors whose message contains "index out
            // of range" are translated this way, every other error gives false.
            if (e.getMessage() != null && e.getMessage().contains("index out of range")) {
                throw new IndexOutOfBoundsException("Index: " + index);
            } else {
                ExceptionFilter.checkException(e);
                LOGGER.error("listSet: ", e);
                return false;
            }

        }
    }

    /**
     * For a non-negative index, set runs before ttl, so if set throws the expiry is never updated;
     * ttl applies to the whole list key, not just the replaced element.
     */
    public <E> boolean listSet(String key, int index, E element, long expiry) {
        key = ValueFilter.prefixKey(key);
        try {
            if (index < 0) {
                db.getList().addMayTTL(key, TypeConvert.convertObjToStr(element).getBytes(), (int) expiry);
            } else {
                db.getList().set(key, index, TypeConvert.convertObjToStr(element).getBytes());
                db.getList().ttl(key, (int) expiry);
            }

            return true;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("index out of range")) {
                throw new IndexOutOfBoundsException("Index: " + index);
            } else {
                ExceptionFilter.checkException(e);
                LOGGER.error("listSet: ", e);
                return false;
            }

        }
    }

    /**
     * Passes the raw key because listRemove applies the prefix itself; prefixing here as well
     * would apply it twice.
     */
    public boolean listPop(String key) {
        return this.listRemove(key, 0);
    }

    public <E> E listLPop(String key, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            // blpop and brpop below take one element. Only the first entry of the
            // returned list is used. A null or empty list and any failure all yield null.
            List<byte[]> list = db.getList().blpop(key, 1);
            if (list != null && list.size() > 0) {
                byte[] result = list.get(0);
                // A null first entry throws inside the try, so it is caught and logged like any
                // failure and the caller still receives null.
                if (result == null) {
                    throw new BaseCacheException("数据不存在");
                } else {
                    return TypeConvert.convertByteToObj(result, elementType);
                }
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listLPop: ", e);
        }
        // Reached for an empty or null pop result and after any logged failure, so null cannot
        // tell an empty list from an error.
        return null;
    }

    public <E> E listRPop(String key, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            // Mirrors listLPop, taking the single popped entry from brpop instead of blpop.
            List<byte[]> list = db.getList().brpop(key, 1);
            if (list != null && list.size() > 0) {
                byte[] result = list.get(0);
                if (result == null) {
                    // Same handling as listLPop: the exception is caught just below and the method
                    // returns null.
                    throw new BaseCacheException("数据不存在");
                } else {
                    return TypeConvert.convertByteToObj(result, elementType);
                }
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listRPop: ", e);
        }
        return null;
    }

    /**
     * Existence is checked before ldelete so a missing key yields false through the 2202 path;
     * true only means ldelete returned without throwing, not that the index held an element.
     */
    public boolean listRemove(String key, int index) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getList().isExist(key)) {
                db.getList().ldelete(key, index);
                return true;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listRemove: ", e);
            return false;
        }
    }

    /**
     * Returns null, not an empty list, when the size is zero or the lookup fails; otherwise the
     * elements come back in the iterator's order, each converted with convertByteToObj.
     */
    public <E> List<E> listGet(String key, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            List<byte[]> res = new ArrayList<byte[]>();
            long size = db.getList().size(key);
            if (size > 0) {
                // Raw bytes are gathered first so the iterator is closed by try-with-resources
                // before any conversion runs, even if next throws.
                try (final RIterator<RList> iterator = db.getList().iterator(key);) {
                    while (iterator.hasNext()) {
                        final RList.Entry er = iterator.next();
                        res.add(er.getValue());
                    }
                }
                List<E> responses = new ArrayList<E>();
                for (byte[] value : res) {
                    E a = TypeConvert.convertByteToObj(value, elementType);
                    responses.add(a);
                }
                return responses;
            }
            // A zero size, including a key that does not exist, ends here with null.
            return null;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listGet: ", e);
        }
        return null;
    }

    public <E> E listGet(String key, int index, Class<E> elementType) {
        return listGet(key, index, elementType, false);
    }

    /**
     * A null element at the index throws IndexOutOfBoundsException inside the try, so unlike
     * listSet it is caught and logged and the caller gets null; a missing key gives null the same
     * way.
     */
    public <E> E listGet(String key, int index, Class<E> elementType, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getList().isExist(key)) {
                byte[] result = db.getList().get(key, index);
                if (result == null) {
                    // Caught by the surrounding catch, so this never reaches the caller.
                    throw new IndexOutOfBoundsException("Index: " + index);
                }
                return TypeConvert.convertByteToObj(result, elementType);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listGet: ", e);
        }
        return null;
    }

    public int listSize(String key) {
        return listSize(key, false);
    }

    /**
     * The store's long size is narrowed to int; -1 marks a missing key or a failure, keeping it
     * apart from a real count.
     */
    public int listSize(String key, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getList().isExist(key)) {
                return (int) db.getList().size(key);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listSize: ", e);
        }
        return -1;
    }

    /**
     * The whole map is converted at once into field strings and value bytes; a null conversion is
     * raised as NullPointerException inside the try so the method returns false without touching
     * the store.
     */
    public <K, V> boolean mapSet(String key, Map<K, V> map) {
        key = ValueFilter.prefixKey(key);
        try {
            Map<String, byte[]> byteMap = TypeConvert.convertObjToStrByte(map);
            if (byteMap == null) {
                throw new NullPointerException();
            }
            db.getMap().put(key, byteMap);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapSet: ", e);
            return false;
        }
    }

    /**
     * Removes the field before putting the new value; if put throws after remove succeeded, the
     * field stays removed and false is returned. Field names here use convertObjToString, the same
     * form mapDel and the single-field mapGet use when looking fields up.
     */
    public <K, V> boolean mapAdd(String key, K field, V value) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getMap().remove(key, new String[]{TypeConvert.convertObjToString(field)});
            db.getMap().put(key, TypeConvert.convertObjToString(field), TypeConvert.convertObjToByte(value));
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapAdd: ", e);
        }
        return false;

    }

    /**
     * Same remove-then-put order as mapAdd, with putTTL taking the expiry narrowed to int.
     */
    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getMap().remove(key, new String[]{TypeConvert.convertObjToString(field)});
            db.getMap().putTTL(key, TypeConvert.convertObjToString(field), TypeConvert.convertObjToByte(value), (int) expiry);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapAdd: ", e);
        }
        return false;
    }

    /**
     * Thrown outside any try, so the caller receives the 2201 exception directly.
     */
    @Override
    public <K, V> boolean mapAdd(String key, K field, V value, long expiry, boolean isCompress) {
        throw new BaseCacheException(2201, new String[]{"localcache不支持mapAdd(String key, K field, V value, long expiry, boolean isCompress)!"});
    }

    /**
     * The counter rises once per field passed, before and regardless of each remove, so fields a
     * and b with only a present still return 2; no fields on an existing key returns 0, and a
     * missing key returns -1.
     */
    public <K> long mapDel(String key, K... fields) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                long delnumber = 0;
                for (K field : fields) {
                    delnumber++;
                    db.getMap().remove(key, new String[]{TypeConvert.convertObjToString(field)});
                }
                return delnumber;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapDel: ", e);
        }
        return -1;
    }

    /**
     * The size is read before delete, so the return value is the number of entries the map held
     * when it was dropped.
     */
    public long mapDel(String key) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                long delnumber = 0;
                delnumber = db.getMap().size(key);
                db.getMap().delete(key);
                return delnumber;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapDel: ", e);
        }
        return -1;
    }

    /**
     * Performs the same size-then-delete steps as mapDel(String) and logs under the "mapDel: "
     * label.
     */
    @Override
    public long mapUnlink(String key) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                long delnumber = 0;
                delnumber = db.getMap().size(key);
                db.getMap().delete(key);
                return delnumber;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapDel: ", e);
        }
        return -1;
    }


    public <K, V> V mapGet(String key, K field, Class<V> valueType) {
        return mapGet(key, field, valueType, false);
    }

    public <K, V> V mapGet(String key, K field, TypeReference valueType) {
        return mapGet(key, field, valueType, false);
    }

    /**
     * Compressed reads throw 2201 straight to the caller, as does the Class overload below.
     */
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache, boolean isCompres) {
        throw new BaseCacheException(2201, new String[]{"localcache不支持mapGet(String key, K field, V value, long expiry, boolean isCompress)!"});
    }

    public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache, boolean isCompres) {
        throw new BaseCacheException(2201, new String[]{"localcache不支持mapGet(String key, K field, V value, long expiry, boolean isCompress)!"});
    }

    /**
     * A null or zero-length stored value returns null before conversion, so an absent field and an
     * empty value look the same; other values go through convertByteToObjGeneric and an unchecked
     * cast to V.
     */
    public <K, V> V mapGet(String key, K field, TypeReference valueType, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                byte[] value = db.getMap().get(key, TypeConvert.convertObjToString(field));
                if (value == null || value.length == 0) {
                    return null;
                }
                return (V) TypeConvert.convertByteToObjGeneric(value, valueType);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapGet: ", e);
        }
        return null;
    }

    /**
     * Same lookup as the TypeReference overload, converting with convertByteToObj for the given
     * class.
     */
    public <K, V> V mapGet(String key, K field, Class<V> valueType, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                byte[] value = db.getMap().get(key, TypeConvert.convertObjToString(field));
                if (value == null || value.length == 0) {
                    return null;
                }
                return (V) TypeConvert.convertByteToObj(value, valueType);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapGet: ", e);
        }
        return null;
    }

    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType) {
        return mapGet(key, fieldType, valueType, false);
    }

    /**
     * Copies every entry into a HashMap first, so the iterator is closed before
     * convertStrByteToObj turns field strings into K and value bytes into V; the result follows
     * HashMap ordering, not store order.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, Class<V> valueType, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                Map<String, byte[]> map = new HashMap<>(16);
                try (RIterator<RMap> rMapRIterator = db.getMap().iterator(key)) {
                    while (rMapRIterator.hasNext()) {
                        RMap.Entry er = rMapRIterator.next();
                        String erkey = er.getKey();
                        byte[] value = er.getValue();
                        map.put(erkey, value);
                    }
                }
                return (Map<K, V>) TypeConvert.convertStrByteToObj(map, fieldType, valueType);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapGet: ", e);
        }
        return null;
    }

    /**
     * Thrown directly, so callers needing typed values must use the Class overload.
     */
    @Override
    public <K, V> Map<K, V> mapGet(String key, Class<K> fieldType, TypeReference valueType) {
        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持mapGet的TypeReference类型!"});
    }


    public int mapSize(String key) {
        return mapSize(key, false);
    }

    /**
     * The store already reports an int here; -1 again stands for a missing key or failure.
     */
    public int mapSize(String key, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                return db.getMap().size(key);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapSize: ", e);
        }
        return -1;
    }

    public <K> boolean mapContainsField(String key, K field) {
        return mapContainsField(key, field, false);
    }

    /**
     * Presence is tested by a non-null get, so a field holding zero-length bytes counts as present
     * here even though mapGet returns null for it. The field is converted with convertObjToStr
     * while mapAdd writes with convertObjToString, so both must give the same string for a field
     * to be found.
     */
    public <K> boolean mapContainsField(String key, K field, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                byte[] bytes = db.getMap().get(key, TypeConvert.convertObjToStr(field));
                if (bytes != null) {
                    return true;
                }
                return false;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapExists: ", e);
        }
        return false;
    }

    /**
     * The single element is wrapped in a one-element byte array for the store's array-based add.
     * The return value is true both after success and after a logged failure.
     */
    public <E> boolean setAdd(String key, E element) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getSet().add(key, new byte[][]{TypeConvert.convertObjToByte(element)});
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setAdd: ", e);
        }
        return true;
    }

    /**
     * Each element is converted separately into the byte array; a call with no elements passes a
     * zero-length array to the store.
     */
    @SuppressWarnings("unchecked")
    public <E> boolean setAdd(String key, E... element) {
        key = ValueFilter.prefixKey(key);
        try {
            byte[][] elementsBytes = new byte[element.length][];
            for (int i = 0; i < element.length; i++) {
                elementsBytes[i] = TypeConvert.convertObjToByte(element[i]);
            }
            db.getSet().add(key, elementsBytes);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setAdd: ", e);
        }
        return true;
    }

    /**
     * true only means remove returned without throwing; it does not report whether the element was
     * a member. A missing key gives false.
     */
    public <E> boolean setRemove(String key, E element) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getSet().isExist(key)) {
                db.getSet().remove(key, new byte[][]{TypeConvert.convertObjToByte(element)});
                return true;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setRemove: ", e);
        }
        return false;
    }

    /**
     * Elements are converted only after the existence check, so a missing key returns false
     * without converting anything.
     */
    @SuppressWarnings("unchecked")
    public <E> boolean setRemove(String key, E... element) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getSet().isExist(key)) {
                byte[][] elementsBytes = new byte[element.length][];
                for (int i = 0; i < element.length; i++) {
                    elementsBytes[i] = TypeConvert.convertObjToByte(element[i]);
                }
                db.getSet().remove(key, elementsBytes);
                return true;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setRemove: ", e);
        }
        return false;
    }

    public <E> boolean setContains(String key, E element) {
        return setContains(key, element, false);
    }

    /**
     * Membership is decided on the convertObjToByte form, so it matches only elements stored
     * through that same conversion.
     */
    public <E> boolean setContains(String key, E element, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getSet().isExist(key)) {
                return db.getSet().contains(key, TypeConvert.convertObjToByte(element));
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setContains: ", e);
        }
        return false;
    }

    public int setSize(String key) {
        return setSize(key, false);
    }

    /**
     * The long size is narrowed to int; -1 marks a missing key or failure.
     */
    public int setSize(String key, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getSet().isExist(key)) {
                return (int) db.getSet().size(key);
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setSize: ", e);
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public <E> Set<E> setGet(String key, Class<E> elementType) {
        return setGet(key, elementType, false);
    }

    /**
     * Results go into a HashSet, so store order is lost and elements that convert to equal objects
     * collapse into one. The set is returned from inside try-with-resources, which still closes
     * the iterator first.
     */
    @SuppressWarnings("unchecked")
    public <E> Set<E> setGet(String key, Class<E> elementType, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getSet().isExist(key)) {
                try (RIterator<RSet> iterator = db.getSet().iterator(key)) {
                    Set<E> result = new HashSet<E>();
                    while (iterator.hasNext()) {
                        RSet.Entry er = iterator.next();
                        result.add(TypeConvert.convertByteToObj(er.getValue(), elementType));
                    }
                    return result;
                }
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("setGet: ", e);
        }
        return null;
    }

    /**
     * The double score is truncated toward zero before storing: 2.9 becomes 2 and -2.9 becomes -2.
     */
    @Override
    public <E> boolean zsetAdd(String key, double score, E value) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getzSet().add(key, TypeConvert.convertObjToByte(value), (long) score);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetAdd: ", e);
            return false;
        }
    }

    /**
     * addMayTTL takes the expiry before the member and score, unlike add; the expiry is narrowed
     * to int.
     */
    @Override
    public <E> boolean zsetAdd(String key, double score, E value, long expiry) {
        key = ValueFilter.prefixKey(key);
        try {
            db.getzSet().addMayTTL(key, (int) expiry, TypeConvert.convertObjToByte(value), (long) score);
            return true;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetAdd: ", e);
            return false;
        }
    }

    /**
     * No existence check is made, so the result is whatever size returns for the key; a failure
     * gives 0.
     */
    @Override
    public long zsetCard(String key) {
        key = ValueFilter.prefixKey(key);
        try {
            return db.getzSet().size(key);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetCard: ", e);
        }
        return 0;
    }

    /**
     * Counting fetches the matching entries themselves, so the work grows with the number of
     * entries in range.
     */
    @Override
    public long zsetCount(String key, double min, double max) {
        key = ValueFilter.prefixKey(key);
        try {
            // Both bounds are truncated to long, with no limit on the result. The count is the
            // size of the returned list, with 0 for a null or empty list.
            List<ZSet.Entry> entryList = db.getzSet().range(key, (long) min, (long) max, Integer.MAX_VALUE);
            if (entryList == null || entryList.size() <= 0) {
                return 0l;
            }
            return entryList.size();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetCount: ", e);
        }
        return 0;
    }

    /**
     * The stored Long is widened to double; a null score makes longValue throw, which is caught
     * and gives 0, the same as a real score of 0.
     */
    @Override
    public <E> double zsetScore(String key, E value) {
        key = ValueFilter.prefixKey(key);
        try {
            return db.getzSet().score(key, TypeConvert.convertObjToByte(value)).longValue();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetScore: ", e);
        }
        return 0;
    }

    /**
     * No lexical bounds are taken: every member of the key is returned in a HashSet, so order is
     * not kept and equal converted elements merge.
     */
    @Override
    public <E> Set<E> zsetRangeByLex(String key, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getzSet().isExist(key)) {
                Set<E> result = new HashSet<E>();
                try (RIterator<ZSet> iterator = db.getzSet().iterator(key)) {
                    while (iterator.hasNext()) {
                        ZSet.Entry er = iterator.next();
                        result.add(TypeConvert.convertByteToObj(er.getValue(), elementType));
                    }
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRangeByLex: ", e);
        }
        return null;
    }

    @Override
    public <E> double zsetIncrBy(String key, double increment, E value) {
        key = ValueFilter.prefixKey(key);
        try {
            // The increment, truncated to long, is added to the member's score (0 when absent).
            // The result is the score read back in a second call.
            Long old = db.getzSet().score(key, TypeConvert.convertObjToByte(value));
            // Read, write and re-read are three separate store calls, each converting the value
            // again. Example: an old score of 5 and an increment of 2.8 store 5 + 2 = 7, and 7.0
            // is returned.
            db.getzSet().add(key, TypeConvert.convertObjToByte(value), (old == null ? 0 : old) + (long) increment);
            return db.getzSet().score(key, TypeConvert.convertObjToByte(value)).longValue();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetIncrBy: ", e);
        }
        // -1 is also a valid score, so the caller cannot tell this failure value from a real
        // result.
        return -1;
    }

    /**
     * The count returned is the number of values passed, not how many were actually members:
     * removing x and y where only x exists returns 2.
     */
    @Override
    public <E> long zsetRem(String key, E... value) {
        key = ValueFilter.prefixKey(key);
        try {
            byte[][] valueBytes = new byte[value.length][];
            for (int i = 0; i < value.length; i++) {
                valueBytes[i] = TypeConvert.convertObjToByte(value[i]);
            }
            db.getzSet().remove(key, valueBytes);
            return valueBytes.length;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRem: ", e);
        }
        return 0;
    }

    /**
     * Both bounds are truncated to long, and Integer.MAX_VALUE leaves the number of removed
     * entries unlimited.
     */
    @Override
    public long zsetRemRangeByScore(String key, double min, double max) {
        key = ValueFilter.prefixKey(key);
        try {
            // Returns how many entries were removed.
            return db.getzSet().rangeDel(key, (long) min, (long) max, Integer.MAX_VALUE);
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRemRangeByScore: ", e);
        }
        return 0;
    }

    public <E> Set<E> zsetRevRange(String key, long start, long end, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getzSet().isExist(key)) {
                // start and end are ranks counted from the highest score (negative from the
                // lowest). The set keeps that order. Elements that convert to equal objects appear
                // only once.
                List<ZSet.Entry> list = db.getzSet().range(key, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE);
                // The whole key is fetched across the full long range and reversed in place before
                // ranks is applied. Example: scores 1, 2, 3 reverse to 3, 2, 1, and start 0, end 1
                // returns the members scored 3 and 2.
                java.util.Collections.reverse(list);
                list = ranks(list, start, end);
                Set<E> result = new LinkedHashSet<E>();
                for (int i = 0; i < list.size(); i++) {
                    result.add(TypeConvert.convertByteToObj(list.get(i).getValue(), elementType));
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRevRange: ", e);
        }
        return null;
    }

    public <E> Set<E> zsetRange(String key, long start, long end, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getzSet().isExist(key)) {
                // Ranks counted from the lowest score, as in zsetRevRange, in list order.
                List<ZSet.Entry> list = ranks(db.getzSet().range(key, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE), start, end);
                Set<E> result = new LinkedHashSet<E>();
                for (int i = 0; i < list.size(); i++) {
                    result.add(TypeConvert.convertByteToObj(list.get(i).getValue(), elementType));
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRange: ", e);
        }
        return null;
    }

    /**
     * Stores in destKey the members present in every set of keys, each with the sum of its
     * scores, replacing destKey. Returns the number of members stored.
     */
    public long zsetInterStore(String destKey, String... keys) {
        // Keys are read in order: the first seeds every member with its score, and each later key
        // keeps only members already present, adding its score. Example: a {x:1, y:2} and b {y:5}
        // leave {y:7} and return 1. An empty keys array leaves nothing and returns 0 after
        // clearing destKey.
        String keyStr = ValueFilter.prefixKey(destKey);
        try {
            Map<String, Long> inter = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                String srcKey = ValueFilter.prefixKey(keys[i]);
                Map<String, Long> next = new HashMap<>();
                for (ZSet.Entry entry : db.getzSet().range(srcKey, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE)) {
                    // ISO-8859-1 maps every byte to exactly one char and back, so the member bytes
                    // survive the trip through a String map key unchanged.
                    String member = new String(entry.getValue(), java.nio.charset.StandardCharsets.ISO_8859_1);
                    if (i == 0 || inter.containsKey(member)) {
                        next.put(member, (i == 0 ? 0 : inter.get(member)) + db.getzSet().score(srcKey, entry.getValue()));
                    }
                }
                inter = next;
            }
            // destKey is deleted only after all sources are read, so if it is also one of the keys
            // its old contents still count in the intersection.
            db.getrKv().del(keyStr);
            for (Map.Entry<String, Long> entry : inter.entrySet()) {
                db.getzSet().add(keyStr, entry.getKey().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), entry.getValue());
            }
            return inter.size();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetInterStore: ", e);
        }
        return 0;
    }

    @Override
    public long zsetUnionStore(String destKey, String... keys) {
        // The prefixed key is discarded; the 2201 exception is thrown inside the try, so it is
        // checked and logged and the method returns 0.
        ValueFilter.prefixKey(destKey);
        try {
            throw new BaseCacheException(2201, new String[]{"最小化sdk不支持zsetUnionStore!"});
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetUnionStore: ", e);
        }
        return 0;
    }


    public <E> Set<E> zsetRangeByScore(String key, double start, double end, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getzSet().isExist(key)) {
                // Score bounds are truncated to long before the range call. For example, 1.7 and
                // 5.2 pass 1 and 5.
                List<ZSet.Entry> list = db.getzSet().range(key, (long) start, (long) end, Integer.MAX_VALUE);
                // A LinkedHashSet keeps the order range returned while merging elements that
                // convert to equal objects.
                Set<E> result = new LinkedHashSet<E>();
                for (int i = 0; i < list.size(); i++) {
                    result.add(TypeConvert.convertByteToObj(list.get(i).getValue(), elementType));
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRangeByScore: ", e);
        }
        return null;
    }

    public <E> Set<E> zsetRevRangeByScore(String key, double start, double end, Class<E> elementType) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getzSet().isExist(key)) {
                // Bounds are truncated to long exactly as in zsetRangeByScore; the reversal
                // happens by walking the list from its last entry.
                List<ZSet.Entry> list = db.getzSet().range(key, (long) start, (long) end, Integer.MAX_VALUE);
                Set<E> result = new LinkedHashSet<E>();
                // Iterating backwards fills the LinkedHashSet from highest to lowest score.
                for (int i = list.size() - 1; i >= 0; i--) {
                    result.add(TypeConvert.convertByteToObj(list.get(i).getValue(), elementType));
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("zsetRevRangeByScore: ", e);
        }
        return null;
    }

    @Override
    public <E> boolean listContains(String key, E element) {
        return listContains(key, element, false);
    }

    /**
     * Each stored value is decoded with the platform default charset and compared with
     * convertObjToStr's string, which matches what listSet writes; an element added by listPush
     * matches only if its byte form decodes to that same string.
     */
    @Override
    public <E> boolean listContains(String key, E element, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getList().isExist(key)) {
                List<String> result = new ArrayList<String>();
                try (RIterator<RList> listRIterator = db.getList().iterator(key)) {
                    while (listRIterator.hasNext()) {
                        final RList.Entry er = listRIterator.next();
                        long index = er.getIndex();
                        byte[] value = er.getValue();
                        result.add(new String(value));
                    }
                }
                return result.contains(TypeConvert.convertObjToStr(element));
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listContains: ", e);
        }
        return false;
    }

    @Override
    public <V> boolean mapContainsValue(String key, V value) {
        return mapContainsValue(key, value, false);
    }

    /**
     * Field names are kept in the map but only values are compared, each decoded with the platform
     * default charset against convertObjToStr's string.
     */
    @Override
    public <V> boolean mapContainsValue(String key, V value, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                Map<String, String> result = new HashMap<String, String>(16);
                try (RIterator<RMap> rMapRIterator = db.getMap().iterator(key)) {
                    while (rMapRIterator.hasNext()) {
                        RMap.Entry entry = rMapRIterator.next();
                        result.put(entry.getKey(), new String(entry.getValue()));
                    }
                }
                return result.containsValue(TypeConvert.convertObjToStr(value));
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapContainsValue: ", e);
        }
        return false;
    }

    @Override
    public <E> int listIndexOf(String key, E element) {
        return listIndexOf(key, element, false);
    }

    /**
     * Returns the first position in iteration order, decoded as in listContains; -1 covers an
     * absent element, a missing key and a failure alike.
     */
    @Override
    public <E> int listIndexOf(String key, E element, boolean localCache) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getList().isExist(key)) {
                List<String> result = new ArrayList<String>();
                try (RIterator<RList> rListRIterator = db.getList().iterator(key)) {
                    while (rListRIterator.hasNext()) {
                        final RList.Entry er = rListRIterator.next();
                        result.add(new String(er.getValue()));
                    }
                }
                return result.indexOf(TypeConvert.convertObjToStr(element));
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("listIndexOf: ", e);
        }
        return -1;
    }

    /**
     * Thrown directly to the caller without logging.
     */
    @Override
    public <K> double mapCounter(String key, K field, double delta) {
        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持mapCounter!"});
    }

    @Override
    public <K, V> List<V> mapGet(String key, Class<V> valueType, K... fields) {
        return this.mapGet(key, false, valueType, fields);
    }

    /**
     * Fields are converted with convertObjToStr and fetched in one call. The result list follows
     * the key order of the map the store returns, so its order and length need not match the
     * fields argument.
     */
    @Override
    public <K, V> List<V> mapGet(String key, boolean localCache, Class<V> valueType, K... fields) {
        key = ValueFilter.prefixKey(key);
        try {
            if (db.getMap().isExist(key)) {
                String[] getFields = new String[fields.length];
                int i = 0;
                for (K field : fields) {
                    getFields[i++] = TypeConvert.convertObjToStr(field);
                }
                Map<String, byte[]> map = db.getMap().get(key, getFields);
                List<V> result = new ArrayList<V>();
                for (String keyset : map.keySet()) {
                    result.add(TypeConvert.convertByteToObj(map.get(keyset), valueType));
                }
                return result;
            } else {
                throw new BaseCacheException(2202, new String[]{"Key[" + key + "]不存在!"});
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("mapGet: ", e);
        }
        return null;
    }

    /**
     * TypeReference multi-field reads throw 2201 directly; the Class overload above is the
     * supported path.
     */
    @Override
    public <K, V> List<V> mapGet(String key, TypeReference valueType, K... fields) {
        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持mapGet!"});
    }

    /**
     * Every geo operation in this class ends in a 2201 BaseCacheException thrown straight to the
     * caller.
     */
    @Override
    public <M> Long geoAdd(String key, Point point, M member) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoAdd!"});
    }

    /**
     * Unpacks the location and delegates to the Point overload, so it ends in the same 2201
     * exception.
     */
    @Override
    public <M> Long geoAdd(String key, RedisGeoCommands.GeoLocation<M> location) {

        return this.geoAdd(key, location.getPoint(), location.getName());
    }

    @Override
    public <M> Long geoAdd(String key, Map<M, Point> memberCoordinateMap) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoAdd!"});
    }

    @Override
    public <M> Long geoAdd(String key, Iterable<RedisGeoCommands.GeoLocation<M>> locations) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoAdd!"});
    }

    @Override
    public <M> Distance geoDist(String key, M member1, M member2) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoDist!"});
    }

    @Override
    public <M> Distance geoDist(String key, M member1, M member2, Metric metric) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoDist!"});
    }

    @Override
    public <M> List<String> geoHash(String key, M... members) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoHash!"});
    }

    @Override
    public <M> List<Point> geoPos(String key, M... members) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoPos!"});
    }

    @Override
    public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRadius!"});
    }

    @Override
    public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRadiusByMember!"});
    }


    @Override
    public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, double radius) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRadiusByMember!"});
    }

    @Override
    public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance radius) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRadiusByMember!"});
    }

    @Override
    public <M> GeoResults<RedisGeoCommands.GeoLocation<M>> geoRadiusByMember(String key, M member, Distance radius, RedisGeoCommands.GeoRadiusCommandArgs args) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRadiusByMember!"});
    }

    @Override
    public <M> Long geoRemove(String key, M... members) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持geoRemove!"});
    }

    private <V> GeoResults<RedisGeoCommands.GeoLocation<V>> deserializeGeoResults(GeoResults<RedisGeoCommands.GeoLocation<byte[]>> source) {

        throw new BaseCacheException(2201, new String[]{"最小化SDK不支持deserializeGeoResults!"});
    }


    @Override
    public boolean updateExpires(Object key, long expiry) {
        // The key object is converted and prefixed before the try, so an exception from either
        // call reaches the caller instead of returning false.
        String keyStr = ValueFilter.prefixKey(TypeConvert.convertObjToStr(key));
        try {
            // 0 leaves the expiry unchanged, a positive value sets it through the key-value store,
            // and a negative value deletes the key. A failure returns false.
            if (expiry == 0) {
                return true;
            } else if (expiry >= 0) {
                db.getrKv().ttl(keyStr, (int) expiry);
                return true;
            } else {
                // A negative expiry deletes the key outright rather than setting a past expiry.
                db.getrKv().del(keyStr);
                return true;
            }
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("updateExipres: ", e);
        }
        return false;
    }

    /**
     * The entries from rank start to rank end inclusive; negative ranks count from the end, as in
     * Redis ZRANGE.
     */
    private static List<ZSet.Entry> ranks(List<ZSet.Entry> list, long start, long end) {
        // Example: size 5, start -3, end 10 give from = max(2, 0) = 2 and to = min(10, 4) = 4, so
        // three entries; start -10 clamps to 0.
        int size = list.size();
        int from = (int) Math.max(start < 0 ? size + start : start, 0);
        int to = (int) Math.min(end < 0 ? size + end : end, size - 1);
        // subList returns a view backed by the input list, which callers read at once; from past
        // to yields a fresh empty list.
        return from > to ? new ArrayList<ZSet.Entry>() : list.subList(from, to + 1);
    }

}
