package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理BigDecimal精度污染的注解, 支持可配置精度
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@JacksonAnnotationsInside
@JsonDeserialize(using=BigDecimalDigitDeserializer.class)
public @interface DeserializeBigDecimalDigit {

	/**
	 * 精度位数
	 * @return 返回精度位数
	 */
	int digit() default 0;
}
