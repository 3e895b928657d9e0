package com.wellebex.jrescloud.common.extension.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an extension class: that class is the extension point's adaptive extension. On an
 * extension point: the loader makes the adaptive extension itself; each method annotated with
 * the names of properties of its {@link #parameterType()} argument picks the extension named by
 * the first of those properties that is set (the @SPI default otherwise) and calls it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Adaptive {

    String[] value() default {};

    Class<?> parameterType() default Object.class;
}
