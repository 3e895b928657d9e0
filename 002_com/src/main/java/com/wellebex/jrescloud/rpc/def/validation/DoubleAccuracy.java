/*
 * Bean Validation constraint whose check is done by DoubleAccuracyValidator, usable on fields,
 * getters, parameters and other annotations and kept at runtime so the validator can read it.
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
 * The number of decimal places of the value lies between decimalMin and decimalMax.
 */
@Documented
@Constraint(validatedBy = DoubleAccuracyValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
public @interface DoubleAccuracy {

    String message() default "小数位数不正确";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Both bounds default to 0, so an annotation that sets neither one allows 0 to 0 decimal
    // places.
    int decimalMin() default 0;

    int decimalMax() default 0;
}
