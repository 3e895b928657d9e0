package com.wellebex.jrescloud.mq.registry;

import org.springframework.context.ApplicationContextAware;

/**
 * Declares a register() step for a bean that also receives the Spring ApplicationContext.
 */
public interface Registry extends ApplicationContextAware {
    /**
     * 注册
     */
    void register();
}
