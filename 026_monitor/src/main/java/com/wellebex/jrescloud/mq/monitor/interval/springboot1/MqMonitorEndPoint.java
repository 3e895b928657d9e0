/*
 * Actuator endpoint amqpMonitor, enabled and not sensitive, that returns the map from the static
 * MqStat.getMonitorView on every call.
 */
package com.wellebex.jrescloud.mq.monitor.interval.springboot1;

import com.wellebex.jrescloud.mq.monitor.MqStat;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class MqMonitorEndPoint extends AbstractEndpoint<Map<String,Object>> {
	public MqMonitorEndPoint() {
		super("amqpMonitor",false,true);
	}
	@Override
	public Map<String,Object> invoke(){
		return MqStat.getMonitorView();
	}
}
