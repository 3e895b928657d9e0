package com.wellebex.jrescloud.mq.monitor.interval.springboot2;

import com.wellebex.jrescloud.mq.monitor.MqMonitorTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * Spring Boot 2 counterpart of the Boot 1 endpoint amqpIntervalMonitor: the figures of the last
 * collect interval of MqMonitorTask.
 */
@Endpoint(id = "amqpIntervalMonitor")
public class MqIntervalMonitorEndPoint {
	private MqMonitorTask task;
	public MqIntervalMonitorEndPoint(MqMonitorTask task) {
		this.task = task;
	}
	@ReadOperation
	public Map<String,Object> invoke(){
		Map<String,Object> result = new LinkedHashMap<>();
		result.put("consumers", task.getIntervalMonitorConsumerDatas());
		result.put("publishers", task.getIntervalMonitorPublisherDatas());
		return result;
	}
}
