/*
 * Registers the two actuator endpoints as Spring beans, each behind its own switch: the rules view
 * only when RuleMonitorEnableCondition matches, and the refresh trigger only when
 * rpc.rule.trigger.recover.enable is set to true.
 */
package com.wellebex.jrescloud.monitor.rule;

import com.wellebex.jrescloud.monitor.rule.condition.RuleMonitorEnableCondition;
import com.wellebex.jrescloud.monitor.rule.endpoint.RuleMonitorEndpoint;
import com.wellebex.jrescloud.monitor.rule.endpoint.RuleRefreshTriggerEndpoint;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RuleMonitorAutoConfiguration {
    /**
     * 规则监控
     */
    @Bean
    @Conditional(RuleMonitorEnableCondition.class)
    public RuleMonitorEndpoint ruleMonitorEndpoint() {
        return new RuleMonitorEndpoint();
    }

    /**
     * 规则触发更新端点
     */
    @Bean
    @ConditionalOnProperty(value = "rpc.rule.trigger.recover.enable", havingValue = "true")
    public RuleRefreshTriggerEndpoint ruleRefreshTriggerEndpoint() {
        // If the property is absent or holds any other value, this bean is not created and the
        // rulesRefresh endpoint does not exist.
        return new RuleRefreshTriggerEndpoint();
    }
}
