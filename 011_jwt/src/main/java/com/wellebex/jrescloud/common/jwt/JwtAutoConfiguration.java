/*
 * Adds JWT checking to a Spring Boot application when JwtEnableCondition matches. It registers
 * JwtAuthFilter and a JwtTokenUtils bean. The bean's constructor loads the secret and skip
 * settings into static fields, and the filter reads those fields through static calls.
 */
package com.wellebex.jrescloud.common.jwt;

import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.jwt.condition.JwtEnableCondition;
import com.wellebex.jrescloud.common.jwt.filter.JwtAuthFilter;
import com.wellebex.jrescloud.common.jwt.utils.JwtTokenUtils;
import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: Jwt 自动注入类
 */
@Configuration
@AutoConfigureAfter({CloudBootstrapConfiguration.class, ConfigUtils.class})
@Conditional(JwtEnableCondition.class)
public class JwtAutoConfiguration {

    public JwtAutoConfiguration() {
    }

    /**
     * 注入过滤器
     * @return  过滤器
     */
    @Bean("jresJwtAuthFilter")
    public FilterRegistrationBean filterRegistrationBean() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new JwtAuthFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }

    /**
     * 注入 JwtTokenUtils
     * @return JwtTokenUtils 实例
     */
    @Bean
    public JwtTokenUtils jwtTokenUtils() {
        return new JwtTokenUtils();
    }
}
