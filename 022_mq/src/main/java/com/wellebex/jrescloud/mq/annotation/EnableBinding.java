/*
 * Marks a class for Spring component scanning. The annotation is retained at runtime on types and
 * carries Spring's @Component as a meta-annotation.
 */
package com.wellebex.jrescloud.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface EnableBinding {
}
