/*
 * When Spring injects the application context, collects every AbstractContext bean in it and hands
 * each one, with the context, to the subclass's registerTenant. Registration therefore happens
 * once per context injection, and each bean found is passed to registerTenant once. What
 * registering a tenant means is left entirely to the subclass.
 */
package com.wellebex.jrescloud.mq.tenant;

import com.wellebex.jrescloud.mq.context.AbstractContext;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 注册上下文于租户管理中
 */
public abstract class AbstractTenantRegister implements ApplicationContextAware {

    /**
     * 核心处理类的注册
     * @param applicationContext ApplicationContext
     * @throws BeansException 异常
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        Map<String, AbstractContext> abstractContextMap = applicationContext.getBeansOfType(AbstractContext.class);
        // getBeansOfType returns a map keyed by bean name; when it returns null, nothing is
        // registered.
        if (abstractContextMap == null) {
            return;
        }
        for (Map.Entry<String, AbstractContext> abstractContextEntry : abstractContextMap.entrySet()) {
            registerTenant(abstractContextEntry.getValue(), applicationContext);
        }
    }

    /**
     * 业务实现类将动态代理好的核心处理类注册到租户管理中
     * @param abstractContext Context
     * @param applicationContext ApplicationContext
     */
    public abstract void registerTenant(AbstractContext abstractContext, ApplicationContext applicationContext);
}
