package com.wellebex.jrescloud.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service interface: every Spring bean implementing it is exported as an RPC service.
 * Empty group and version fall back to the application's group and version.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CloudService {

    String group() default "";

    String version() default "";

    /** Service (provider system) name a consumer looks up its url/port/charset keys by. */
    String service() default "";

    String application() default "";

    String threadName() default "";

    String apiUrl() default "";

    String nameOriginal() default "";

    boolean openApi() default false;

    boolean singleMode() default false;

    boolean validation() default false;

    boolean validationNull() default false;
}
