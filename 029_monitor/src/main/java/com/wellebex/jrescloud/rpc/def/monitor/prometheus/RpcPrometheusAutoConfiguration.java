/*
 * Registers the two Prometheus pull channels for RPC monitoring, only when both the Prometheus and
 * the monitor conditions match, and only after RpcMonitorAutoConfiguration has been processed.
 */
package com.wellebex.jrescloud.rpc.def.monitor.prometheus;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.wellebex.jrescloud.monitor.prometheus.condition.PrometheusEnableCondition;
import com.wellebex.jrescloud.rpc.def.monitor.RpcMonitorAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.monitor.condition.MonitorEnableCondition;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorThreadEndpoint;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * RPC-CLOUD Prometheus自动装配类
 *
 */
@Configuration
@AutoConfigureAfter(RpcMonitorAutoConfiguration.class)
@Conditional({PrometheusEnableCondition.class, MonitorEnableCondition.class})
public class RpcPrometheusAutoConfiguration {
	// Spring must resolve a MonitorEndpoint bean before this method runs, so the channel is
	// created only alongside that endpoint.
	@Bean
	public MonitorMetricPullChannel monitorMetricPullChannel(MonitorEndpoint endpoint) {
		return new MonitorMetricPullChannel("rpc.monitor.endpoint");
	}
	
	// Needs a ProtocolConfig bean as well; its port becomes part of the channel's address tag.
	@Bean
	public MonitorThreadMetricPullChannel monitorThreadMetricPullChannel(MonitorThreadEndpoint endpoint,ProtocolConfig protocolConfig) {
		return new MonitorThreadMetricPullChannel("rpc.monitor.thread.endpoint",protocolConfig);
	}
}
