/*
 * Registers two Spring Boot 1 actuator endpoints for MQ monitoring data. They load only when
 * AbstractEndpoint is on the classpath and both hs.mq.enable and hs.mq.monitor.enable are "true"
 * or unset. This configuration is processed after MqMonitorCommonAutoConfiguration.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.monitor.interval.springboot1.MqIntervalMonitorEndPoint;
import com.wellebex.jrescloud.mq.monitor.interval.springboot1.MqMonitorEndPoint;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 显示监控数据
 *
 */
@Configuration
@AutoConfigureAfter(MqMonitorCommonAutoConfiguration.class)
@ConditionalOnClass(AbstractEndpoint.class)
@ConditionalOnProperty(prefix = "hs.mq", name = {"enable", "monitor.enable"}, havingValue = "true", matchIfMissing = true)
public class MqMonitorSpringboot1AutoConfiguration {
	@Bean
	public MqMonitorEndPoint mqMonitorEndPoint() {
		return new MqMonitorEndPoint();
	}
	@Bean
	public MqIntervalMonitorEndPoint mqIntervalMonitorEndPoint(MqMonitorTask task) {
		return new MqIntervalMonitorEndPoint(task);
	}
}
