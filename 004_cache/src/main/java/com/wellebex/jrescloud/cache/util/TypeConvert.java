/*
 * Converts values to and from the string and byte forms stored in Redis. Simple wrapper types go
 * through toString and valueOf, other types go through fastjson, and maps are converted entry by
 * entry. The JDK serialization helpers are a separate binary path. Reads must use the method
 * matching the write, because the string form carries no type information.
 */
package com.wellebex.jrescloud.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * 类型转换
 */
public class TypeConvert {

    /**
     * Dispatches on the exact class name, so subclasses and primitive classes such as int.class
     * give null. A null value reaches value.toString() and throws for every type except String.
     */
    public static <V> V convertStrToPrimitive(String value, Class<V> valueType) {
        if (valueType == null) {
            return null;
        }
        switch(valueType.getName()) {
            case "java.lang.String":
                return (V)value;
            case "java.lang.Integer":
                return (V)Integer.valueOf(value.toString());
            case "java.lang.Long":
                return (V)Long.valueOf(value.toString());
            case "java.lang.Double":
                return (V)Double.valueOf(value.toString());
            case "java.lang.Boolean":
                return (V)Boolean.valueOf(value.toString());
            case "java.lang.Float":
                return (V)Float.valueOf(value.toString());
            case "java.lang.Byte":
                return (V)Byte.valueOf(value.toString());
            case "java.lang.Character":
                // Strips quotes and surrounding spaces and keeps the first char, so "'x'" gives x;
                // text that is empty after stripping throws StringIndexOutOfBoundsException.
                return (V)Character.valueOf(value.toString().replace("'","").replace("\"","").trim().charAt(0));
            default:
                return null;
        }
    }

    /**
     * Types outside TypeFilter's wrapper list are parsed as JSON; listed types, including String,
     * skip JSON, so stored text abc comes back as is.
     */
    public static <V> V convertStrToObj(String element, final Class<V> type) {
        if(!TypeFilter.checkType(type)) {
            return JSON.parseObject(element, type);
        }
        else {
            return convertStrToPrimitive(element, type);
        }
    }

    public static <V> V convertByteToObj(byte[] element, Class<V> type) {
        // Bytes are decoded with the platform default charset, the same charset that getBytes uses
        // in convertObjToByte.
        return convertStrToObj(new String(element), type);
    }

    public static <E> String convertObjToStr(E element) {
        if(element == null) {
            return null;
        }
        // Only these types use toString; anything else, including Float, Byte and Character, is
        // written as JSON.
        if(element instanceof String || element instanceof Integer
                || element instanceof Long || element instanceof Double
                || element instanceof Boolean || element instanceof BigInteger
                || element instanceof BigDecimal) {
            return element.toString();
        }
        else{
            return JSON.toJSONString(element);
        }
    }

    public static <E> byte[] convertObjToByte(E element) {
        // A null element is rejected here, whereas convertObjToStr returns null for it.
        String result = convertObjToStr(element);
        if(result == null) {
            throw new BaseCacheException("目标元素不能为 null");
        }
        return result.getBytes();
    }

    /**
     * Each value is fetched with the same array instance taken from the key set, which works
     * because byte[] keys compare by identity.
     */
    public static <K, V> Map<K, V> convertByteToObj(Map<byte[], byte[]> map, Class<K> fieldtype, Class<V> valueType) {
        Map<K, V> result = new HashMap<>(16);
        for (byte[] bytes : map.keySet()) {
            result.put(convertByteToObj(bytes, fieldtype), convertByteToObj(map.get(bytes), valueType));
        }
        return result;
    }

    public static <K, V> Map<K, V> convertStrToObj(Map<String, Object> map, K field, Class<V> valueType) {
        // The key class is the runtime class of the sample field, so passing "a" makes every key a
        // String.
        return convertStrToObj(map, (Class<K>) field.getClass(), valueType);
    }

    public static <K, V> Map<K, V> convertStrToObj(Map<String, Object> map, Class<K> fieldType, Class<V> valueType) {
        Map<K, V> result = new HashMap<K, V>(16);
        for(String str : map.keySet()) {
            // Each value is read through toString before conversion, so a null value throws
            // NullPointerException.
            result.put(convertStrToObj(str, fieldType), convertStrToObj(map.get(str).toString(), valueType));
        }
        return result;
    }

    public static <K, V> Map<String, String> convertObjToStr(Map<K, V> map) {
        // Null or empty input gives null rather than an empty map; the other map writers below
        // behave the same way.
        if(map == null || map.size() == 0) {
            return null;
        }
        Map<String, String> result = new HashMap<>(16);
        for(Object field : map.keySet()) {
            result.put(convertObjToStr(field), convertObjToStr(map.get(field)));
        }
        return result;
    }

    public static <K, V> Map<byte[], byte[]> convertObjToByte(Map<K, V> map) {
        if(map == null || map.size() == 0) {
            return null;
        }
        Map<byte[], byte[]> result = new HashMap<>(16);
        for(Object field : map.keySet()) {
            result.put(convertObjToByte(field), convertObjToByte(map.get(field)));
        }
        return result;
    }

    /**
     * Uses Java serialization, so the object must be Serializable; any failure is rethrown as a
     * cache exception whose message includes the original exception's text.
     */
    public static byte[] jdkSerialize(Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            // The bytes are copied after flush, which pushes the object stream's buffered data
            // into bos, so the copy is complete even before close.
            bytes = bos.toByteArray();
            oos.close();
        } catch (Exception e) {
            throw new BaseCacheException("对象序列化失败: " + e);
        }
        finally {
            try {
                bos.close();
            } catch (IOException e) {

            }
        }
        return bytes;
    }

    /**
     * Reverses jdkSerialize; the cast is unchecked, so a wrong target type fails only where the
     * caller uses the result.
     */
    public static <T> T jdkUnserialize(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        T t = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(bis);
            t = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            throw new BaseCacheException("对象反序列化失败: " + e);
        }
        finally {
            try {
                bis.close();
            } catch (IOException e) {

            }
        }
        return t;
    }

    public static <V> V convertByteToObjGeneric(byte[] element, TypeReference typeReference) {
        return convertStrToObjGeneric(new String(element), typeReference);
    }

    /**
     * The TypeReference carries a full generic type, e.g. a List of a bean class, which a plain
     * Class cannot express.
     */
    public static <V> V convertStrToObjGeneric(String element, TypeReference typeReference) {
        return (V) JSON.parseObject(element, typeReference, new Feature[0]);
    }

    /**
     * Keys are decoded by their class and values by the generic type reference.
     */
    public static <K, V> Map<K, V> convertByteToObjGeneric(Map<byte[], byte[]> map, Class<K> fieldtype, TypeReference valueType) {
        Map<K, V> result = new HashMap<>(16);
        for (byte[] bytes : map.keySet()) {
            result.put(convertByteToObj(bytes, fieldtype), convertByteToObjGeneric(map.get(bytes), valueType));
        }
        return result;
    }

    public static <K, V> Map<String, byte[]> convertObjToStrByte(Map<K, V> map) {
        if(map == null || map.size() == 0) {
            return null;
        }
        Map<String, byte[]> result = new HashMap<>(16);
        for(Object field : map.keySet()) {
            // Keys use plain toString rather than convertObjToStr, so a bean key is written as its
            // toString text, not as JSON.
            result.put(field.toString(), convertObjToByte(map.get(field)));
        }
        return result;
    }

    /**
     * Gives the same result as convertObjToStr, including null for a null element.
     */
    public static <E> String convertObjToString(E element) {
        String result = convertObjToStr(element);
        if(result == null) {
            return null;
        }
        return result;
    }

    /**
     * Reverses convertObjToStrByte: string keys and byte values are decoded to their given
     * classes.
     */
    public static <K, V> Map<K, V> convertStrByteToObj(Map<String, byte[]> map, Class<K> fieldtype, Class<V> valueType) {
        Map<K, V> result = new HashMap<>(16);
        for (String key : map.keySet()) {
            result.put(convertStrToObj(key, fieldtype), convertByteToObj(map.get(key), valueType));
        }
        return result;
    }

}
