package com.wellebex.jrescloud.mq.monitor.interval.springboot2;

import com.wellebex.jrescloud.mq.monitor.MqStat;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * Spring Boot 2 counterpart of the Boot 1 endpoint amqpMonitor: the cumulative counters per
 * consumer and publisher instance.
 */
@Endpoint(id = "amqpMonitor")
public class MqMonitorEndPoint {
	@ReadOperation
	public Map<String,Object> invoke(){
		return MqStat.getMonitorView();
	}
}
