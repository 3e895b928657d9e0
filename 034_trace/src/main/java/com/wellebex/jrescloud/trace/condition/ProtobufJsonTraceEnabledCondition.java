/*
 * Spring condition that matches only when GlobalTraceInfoUtils reports no JSON channel configured,
 * so whatever it guards is set up only when that channel is absent.
 */
package com.wellebex.jrescloud.trace.condition;

import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ProtobufJsonTraceEnabledCondition implements Condition{

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		
		if (GlobalTraceInfoUtils.isJsonChannelConfigured()) {
			return false;
		}
		
		return true;
	}
}
