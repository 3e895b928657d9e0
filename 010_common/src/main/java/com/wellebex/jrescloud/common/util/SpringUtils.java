package com.wellebex.jrescloud.common.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import java.util.Collections;
import java.util.Map;

/**
 * Static access to the application context for code that Spring does not create (Dubbo
 * filters, codecs, listeners). Registered as the bean {@code springUtils} by
 * {@code CloudBootstrapConfiguration}.
 */
public class SpringUtils implements ApplicationContextAware {

    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * The single bean of the type, or null when there is no context or no such bean.
     */
    public static <T> T getBean(Class<T> type) {
        ApplicationContext ctx = context;
        if (ctx == null) {
            return null;
        }
        try {
            return ctx.getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public static Object getBean(String name) {
        return requireContext().getBean(name);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return requireContext().getBean(name, type);
    }

    public static <T> Map<String, T> getBeans(Class<T> type) {
        ApplicationContext ctx = context;
        return ctx == null ? Collections.emptyMap() : ctx.getBeansOfType(type);
    }

    public static String[] getBeanNamesForType(Class<?> type) {
        ApplicationContext ctx = context;
        return ctx == null ? new String[0] : ctx.getBeanNamesForType(type);
    }

    private static ApplicationContext requireContext() {
        ApplicationContext ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("No application context: the springUtils bean has not been created");
        }
        return ctx;
    }
}
