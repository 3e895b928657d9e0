/*
 * Spring condition on each monitor bean in RpcMonitorAutoConfiguration, matching only when
 * ConfigUtils reports the RPC monitor as enabled.
 */
package com.wellebex.jrescloud.rpc.def.monitor.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class MonitorEnableCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Boolean.TRUE.equals treats a null flag like false instead of failing on unboxing.
        if(Boolean.TRUE.equals(ConfigUtils.isRpcMonitorEnable())){
            return true;
        }
        return false;
    }
}
