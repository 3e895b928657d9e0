package com.wellebex.jrescloud.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * A Spring component implementing one or more {@link CloudService} interfaces, with the
 * provider-side options of its export.
 */
@Documented
@Component
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CloudComponent {

    /** {@link com.wellebex.jrescloud.rpc.filter.RpcFilter} classes run around each call. */
    Class<?>[] filters() default {};

    String uniqueId() default "";

    String nameOriginal() default "";
}
