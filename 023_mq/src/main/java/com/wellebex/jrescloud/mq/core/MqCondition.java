package com.wellebex.jrescloud.mq.core;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The messaging core is on unless {@code hs.mq.enable} is false.
 */
public class MqCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return context.getEnvironment().getProperty("hs.mq.enable", Boolean.class, true);
    }
}
