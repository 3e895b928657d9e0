/*
 * Bean Validation constraint, checked at runtime by EnumCheckValidator, that can be placed on
 * fields, getters, parameters and other annotations.
 */
package com.wellebex.jrescloud.rpc.def.validation;

import javax.validation.Constraint;
import javax.validation.Payload;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value is one of the target enum's constants (or of their attribute, when named).
 */
@Documented
@Constraint(validatedBy = EnumCheckValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
public @interface EnumCheck {

    String message() default "枚举值不正确";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // No default, so every use of the annotation must name the enum class.
    Class<? extends Enum<?>> target();

    // Optional name of the enum constants' attribute to compare against.
    String attribute() default "";

    // Left false, blank values are not skipped.
    boolean ignoreBlank() default false;
}
