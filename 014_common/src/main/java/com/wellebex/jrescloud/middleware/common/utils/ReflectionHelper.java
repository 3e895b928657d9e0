package com.wellebex.jrescloud.middleware.common.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 反射工具
 */
public class ReflectionHelper {

    /**
     * Value of the static field (declared on the class or a superclass) with the given name.
     * Throws IllegalArgumentException when there is no such static field.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName) {
        Field field = ReflectionUtils.findField(clazz, fieldName);
        if (field == null || !Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("no static field " + fieldName + " on " + clazz);
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, null);
    }

    /**
     * The annotation on the method, or on the method it overrides or implements; null if none.
     */
    public static <A extends Annotation> A getAnnotation(Method method, Class<A> annotationType) {
        return AnnotationUtils.findAnnotation(method, annotationType);
    }

    /**
     * The annotation on the class, its superclasses or interfaces; null if none.
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotationType) {
        return AnnotationUtils.findAnnotation(clazz, annotationType);
    }
}
