/*
 * Spring condition that gates the rules endpoint bean on two switches: rule monitoring itself and
 * RPC monitoring as a whole.
 */
package com.wellebex.jrescloud.monitor.rule.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class RuleMonitorEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return isEnable();
    }

    /**
     * Static so RuleRefreshTriggerEndpoint can re-check the same switches on each request. Both
     * checks must pass, and rpc.rule.monitor.enable is read with true passed as the default.
     */
    public static boolean isEnable() {
        //规则监控开关
        if(!ConfigUtils.isEnable("rpc.rule.monitor.enable", true)) {
            return false;
        }
        //是否开启rpc监控
        if (!ConfigUtils.isRpcMonitorEnable()) {
            return false;
        }
        return true;
    }
}
