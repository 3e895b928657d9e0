/*
 * A Spring condition that lets the annotated bean or configuration load only when
 * ConfigUtils.isPrometheusEnabled returns true; it does not read the context or the annotation
 * metadata.
 */
package com.wellebex.jrescloud.monitor.prometheus.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class PrometheusEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return ConfigUtils.isPrometheusEnabled();
    }
}
