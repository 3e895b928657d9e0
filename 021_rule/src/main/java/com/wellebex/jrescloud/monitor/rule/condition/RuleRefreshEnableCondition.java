/*
 * Spring condition that matches only when ConfigUtils.isRuleTriggerRecoverEnabled() is true.
 * Comparing with Boolean.TRUE.equals maps any other value, null included, to no match.
 */
package com.wellebex.jrescloud.monitor.rule.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class RuleRefreshEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Boolean.TRUE.equals(ConfigUtils.isRuleTriggerRecoverEnabled());
    }
}
