/*
 * Spring condition that matches only when ConfigUtils reports both partitioning and rule
 * monitoring as enabled. The context and metadata arguments are ignored.
 */
package com.wellebex.jrescloud.monitor.rule.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class PartitionMonitorEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return ConfigUtils.isPartitionEnabled() && ConfigUtils.isRuleMonitorEnabled();
    }

}
