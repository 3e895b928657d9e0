/*
 * Field annotation that sends the field's Jackson deserialization to DoubleDigitDeserializer,
 * which reads digit as the number of decimal places; a value of 0 or below means rounding to whole
 * numbers.
 */
package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * deserialize double类型数据精度注解类 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@JacksonAnnotationsInside
@JsonDeserialize(using=DoubleDigitDeserializer.class)
public @interface DeserializeDoubleDigit {

	int digit () default 0;
}
