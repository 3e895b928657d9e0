package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Double类型精度注解类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@JacksonAnnotationsInside
@JsonSerialize(using=DoubleDigitSerializer.class)
public @interface SerializeDoubleDigit {

	/**
	 * 精度位数
	 * @return 返回精度位数
	 */
	int digit() default 0;
  
}
