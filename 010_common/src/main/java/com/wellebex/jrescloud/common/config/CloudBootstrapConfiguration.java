package com.wellebex.jrescloud.common.config;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

/**
 * Bootstraps the framework's static configuration. As an application context initializer
 * (META-INF/spring.factories) it hands the application's Environment to {@link ConfigUtils}
 * before the context is refreshed, so the conditions of every auto-configuration that read
 * ConfigUtils see the application's properties. As a configuration it registers the bean
 * {@code springUtils}.
 */
@Configuration(proxyBeanMethods = false)
public class CloudBootstrapConfiguration implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigUtils.setEnv(applicationContext.getEnvironment());
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Bean("springUtils")
    public static SpringUtils springUtils() {
        return new SpringUtils();
    }
}
