/*
 * Runtime-retained method annotation whose three members, a class plus property and param strings,
 * have no defaults, so every use must supply all of them.
 */
package com.wellebex.jrescloud.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MessageCondition {

	Class<?> condition();

	String property();

	String param();
}
