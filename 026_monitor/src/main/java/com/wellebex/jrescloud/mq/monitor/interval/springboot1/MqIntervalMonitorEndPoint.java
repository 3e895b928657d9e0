/*
 * Actuator endpoint with id amqpIntervalMonitor that, on each invoke, gets consumer and publisher
 * interval data from the injected MqMonitorTask.
 */
package com.wellebex.jrescloud.mq.monitor.interval.springboot1;

import com.wellebex.jrescloud.mq.monitor.MqMonitorTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class MqIntervalMonitorEndPoint extends AbstractEndpoint<Map<String,Object>> {
	private MqMonitorTask task;
	public MqIntervalMonitorEndPoint(MqMonitorTask task) {
		// false marks the endpoint not sensitive, and true enables it.
		super("amqpIntervalMonitor",false,true);
		this.task = task;
	}
	@Override
	public Map<String,Object> invoke(){
		// The LinkedHashMap keeps consumers ahead of publishers in the output.
		Map<String,Object> result = new LinkedHashMap<>();
		result.put("consumers", task.getIntervalMonitorConsumerDatas());
		result.put("publishers", task.getIntervalMonitorPublisherDatas());
		return result;
	}
}
