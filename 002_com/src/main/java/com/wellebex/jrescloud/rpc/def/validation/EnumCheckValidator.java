/*
 * Accepts a value only if it equals the named attribute of some constant of the enum given in the
 * EnumCheck annotation. initialize caches the target, the attribute and the blank handling.
 * isValid lets null and, if enabled, blank input through, then scans the constants and compares
 * each one by reflection.
 */
package com.wellebex.jrescloud.rpc.def.validation;

import com.wellebex.jrescloud.rpc.def.util.TypeUtils;

import java.lang.reflect.Field;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumCheckValidator implements ConstraintValidator<EnumCheck, Object> {
	private Class<? extends Enum<?>> clzz;
	private String attribute;
	private boolean ignoreBlank;
	private static final Logger logger = LoggerFactory.getLogger(EnumCheckValidator.class);
	
	@Override
	public void initialize(EnumCheck constraintAnnotation) {
		this.clzz       = constraintAnnotation.target();
		this.attribute  = constraintAnnotation.attribute();
		this.ignoreBlank = constraintAnnotation.ignoreBlank();
	}
	
	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
		if(null == value) return true; // 如果输入null值则表明兼容非必要条件验证
		if(ignoreBlank(value)) return true; // 如果忽略空字符串,但是输入值确为空,则表明该输入没什么意义
		
		Enum<?>[] all = clzz.getEnumConstants();
		// With no constants there is nothing a value could match, so it is rejected.
		if(null == all || all.length == 0) return false;
		
		boolean flag = false;
		for(Enum<?> e : all) {
			flag = equals(value, e);
			if(flag) return true; //  找到后立即返回
		}
		
		// 循环找遍也没找到,返回false
		return false;
	}
	
	/**
	 * 比较枚举指定属性的值和原始输入是否相同
	 */
	private boolean equals(final Object src, final Enum<?> target) {
		try {
			Field field  = target.getClass().getDeclaredField(attribute);
			field.setAccessible(true);
			Object val   = field.get(target);
			
			// 判断属性类型与输入类型是否相同
			if(TypeUtils.equals(field.getType(), src.getClass())) {
				return src.equals(val);
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * 是否忽略空字符串
	 */
	private boolean ignoreBlank(Object value) {
		if(value instanceof String) {
			return ignoreBlank && "".equals(((String) value).trim());
		} else if (value instanceof Character) {
			// For a Character only a single space counts as blank; tabs and other whitespace do
			// not.
			return ignoreBlank && ((Character) value).equals(' ');
		} else {
			// 目前支持String和Character类型忽略空格,其他类型暂不支持,直接返回false
			return false;
		}
	}

}
