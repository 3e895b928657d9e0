package com.wellebex.jrescloud.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose type is a {@link CloudService} interface: a remote reference is injected.
 * String values may be "${key}" placeholders read from the configuration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface CloudReference {

    String group() default "";

    String version() default "";

    String service() default "";

    String charset() default "";

    String targetUrl() default "";

    String refapp() default "";

    String cluster() default "";

    String uniqueId() default "";

    String partition() default "";

    String loadbalance() default "";

    int timeout() default 0;

    int actives() default 0;

    /** One of the {@link com.wellebex.jrescloud.rpc.constant.CallTypeEnum} call types; empty is a synchronous call. */
    String callType() default "";

    /** A {@link com.wellebex.jrescloud.rpc.callback.ResponseCallback} for the callback call type. */
    Class<?> callbackClass() default Object.class;

    /** {@link com.wellebex.jrescloud.rpc.filter.RpcFilter} classes run around each call. */
    Class<?>[] filters() default {};

    /** When set, the field is served by Spring Cloud and no RPC reference is injected. */
    String springCloud() default "";
}
