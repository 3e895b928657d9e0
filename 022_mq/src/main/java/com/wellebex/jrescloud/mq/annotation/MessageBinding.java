/*
 * Runtime-retained method annotation with one required member, a string array in value, which has
 * no default and so must be supplied.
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
public @interface MessageBinding {

	String[] value();

}
