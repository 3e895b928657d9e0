/*
 * Spring auto-configuration for the AMQP module, active when hs.mq.enable is "true" or unset, and
 * applied after MqCoreAutoConfiguration. It builds a shared AmqpContext, an optional tenant
 * register, and the registry that joins the context to the listener context. On top of the context
 * it adds a status checker and an actuator health indicator.
 */
package com.wellebex.jrescloud.mq.amqp.context;

import com.wellebex.jrescloud.mq.amqp.monitor.health.AmqpHealthIndicator;
import com.wellebex.jrescloud.mq.amqp.monitor.health.AmqpStatusChecker;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.core.MqCoreAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import com.wellebex.jrescloud.mq.amqp.tenant.AmqpTenantRegister;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "hs.mq", name = "enable", havingValue = "true", matchIfMissing = true)
@AutoConfigureAfter(MqCoreAutoConfiguration.class)
public class AmqpAutoConfiguration {
	@Bean
	public AmqpContext amqpContext(){
		return new AmqpContext();
	}

	/**
	 * Sets the binders' vhost from the tenant service before any connection is opened.
	 */
	@Bean
	@ConditionalOnProperty(name = "mid.tenant.enabled", havingValue = "true")
	public AmqpTenantRegister amqpTenantRegister(AmqpContext context){
		return new AmqpTenantRegister();
	}

	@Bean
	public AmqpRegistry amqpRegistry(AmqpContext context, ListenerContext listener, ObjectProvider<AmqpTenantRegister> tenantRegister){
		// Asking the provider makes the tenant register bean exist before the registry is built,
		// when mid.tenant.enabled turns it on. The result is discarded, and an absent bean gives
		// null without failing.
		tenantRegister.getIfAvailable();
		return new AmqpRegistry(context, listener);
	}

	@Bean
	@ConditionalOnBean(AmqpContext.class)
	public AmqpStatusChecker amqpStatusChecker(AmqpContext context){
		return new AmqpStatusChecker(context);
	}

	/**
	 * The indicator is only added when an AmqpRegistry bean exists, and it takes the status
	 * checker bean defined above.
	 */
	@Bean
	@ConditionalOnBean(AmqpRegistry.class)
	public AmqpHealthIndicator amqpHealthIndicator(AmqpStatusChecker checker){
		return new AmqpHealthIndicator(checker);
	}

}
