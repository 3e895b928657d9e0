package com.wellebex.jrescloud.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A service function: its id and, for the HTTP exposure, its path.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CloudFunction {

    String value() default "";

    String functionId() default "";

    String apiUrl() default "";

    String desc() default "";

    /** Over T2/T3 the function answers later through IRpcContext.getAsyncFuture(); its return value is not sent. */
    boolean async() default false;
}
