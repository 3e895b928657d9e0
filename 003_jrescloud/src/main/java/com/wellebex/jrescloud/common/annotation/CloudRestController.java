/*
 * Lets a class be declared a Spring REST controller with one annotation: RestController is a
 * meta-annotation here and value is aliased to it, while group, version and application carry
 * extra strings, each empty by default and kept at runtime.
 */
package com.wellebex.jrescloud.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RestController;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
public @interface CloudRestController {

    /**
     * Alias for the value of {@link RestController}.
     */
    @AliasFor(annotation = RestController.class, attribute = "value")
    String value() default "";

    String group() default "";

    String version() default "";

    String application() default "";

}
