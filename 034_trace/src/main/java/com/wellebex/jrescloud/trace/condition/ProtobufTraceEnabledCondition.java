/*
 * Spring condition that matches only when the configuration key rpc.trace.type equals protobuf;
 * the default json, or any other value, makes it fail.
 */
package com.wellebex.jrescloud.trace.condition;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ProtobufTraceEnabledCondition implements Condition{

	@Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    	String type = ConfigUtils.get("rpc.trace.type", "json");
    	// The comparison is case-sensitive, so PROTOBUF or Protobuf does not match.
    	if ("protobuf".equals(type)) {
    		return true;
    	}
    	return false;
    }
}
