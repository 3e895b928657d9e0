/*
 * Casting helpers on top of Commons BeanUtils: plain unchecked casts, and conversions through
 * ConvertUtils that return early on null input, optionally with a default or with a target class
 * looked up from a FieldType name.
 */
package com.wellebex.jrescloud.middleware.common.utils;

import com.wellebex.jrescloud.middleware.common.constants.FieldType;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;

/**
 * BeanUtils
 */
public class BeanHelper extends BeanUtils {
    /**
     * Unchecked cast only, so a wrong T shows up as a ClassCastException at the caller's
     * assignment, not here.
     */
    public static <T> T typeCast(Object value) {
        return (T)value;
    }

    /**
     * 将obj 转换为指定类型
     */
    public static <T> T typeCast(Object value,Class<T> typeClass) {
        return  null==value?null:(T)ConvertUtils.convert(value,typeClass) ;
    }

    /**
     * When value is null, the default is returned as it is, without being converted to typeClass.
     */
    public static <T> T typeCast(Object value, Object defaultValue, Class<T> typeClass) {
        return  null==value?(T)defaultValue:(T)ConvertUtils.convert(value,typeClass) ;
    }

    /**
     * The class comes from FieldType.getClass, so "integer" with "42" gives the Integer 42.
     */
    public static <T> T typeCast(String value, String className) {
        Class<?> type = FieldType.getClass(className);
        return (T) BeanHelper.typeCast(value, type);
    }
}
