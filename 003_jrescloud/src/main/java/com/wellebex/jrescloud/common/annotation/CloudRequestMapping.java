package com.wellebex.jrescloud.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides, for one controller class, the application, group and version it is registered
 * under; {@link CloudRestController} takes precedence. Empty values count as unset.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CloudRequestMapping {

    String group() default "";

    String version() default "";

    String application() default "";

}
