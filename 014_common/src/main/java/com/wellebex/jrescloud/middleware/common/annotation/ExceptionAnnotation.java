package com.wellebex.jrescloud.middleware.common.annotation;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异常注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExceptionAnnotation {
    /**
     * 枚举
     * @return 合集
     */
    String value() default "";

    /**
     * 所标注的类
     * @return class
     */
    Class classes() default ErrorCode.class;

    /**
     * 备注
     * @return 备注信息
     */
    String note() default "";
}
