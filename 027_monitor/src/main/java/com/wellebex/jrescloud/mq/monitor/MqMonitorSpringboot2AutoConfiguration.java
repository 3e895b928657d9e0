/*
 * Registers the Spring Boot 2 actuator endpoints for MQ monitoring after
 * MqMonitorCommonAutoConfiguration has been processed. It applies only when the actuator Endpoint
 * annotation is on the classpath and neither hs.mq.enable nor hs.mq.monitor.enable is set to
 * anything other than true; both count as on when absent.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.monitor.interval.springboot2.MqIntervalMonitorEndPoint;
import com.wellebex.jrescloud.mq.monitor.interval.springboot2.MqMonitorEndPoint;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 显示监控数据 (Spring Boot 2 actuator)
 */
@Configuration
@AutoConfigureAfter(MqMonitorCommonAutoConfiguration.class)
@ConditionalOnClass(Endpoint.class)
@ConditionalOnProperty(prefix = "hs.mq", name = {"enable", "monitor.enable"}, havingValue = "true", matchIfMissing = true)
public class MqMonitorSpringboot2AutoConfiguration {
	// Needs no dependency, since its read operation returns the static MqStat view.
	@Bean
	public MqMonitorEndPoint mqMonitorEndPoint() {
		return new MqMonitorEndPoint();
	}
	// The MqMonitorTask parameter is required, so context startup fails if no such bean exists.
	@Bean
	public MqIntervalMonitorEndPoint mqIntervalMonitorEndPoint(MqMonitorTask task) {
		return new MqIntervalMonitorEndPoint(task);
	}
}
