package com.wellebex.jrescloud.mq.monitor.interval.springboot2;

import com.wellebex.jrescloud.mq.monitor.MqStat;
import com.wellebex.jrescloud.mq.monitor.data.MqMonitorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
		Map<String,Object> result = new LinkedHashMap<>();
		result.put("consumers", getList(MqStat.getMonitorConsumerDatas()));
		result.put("publishers", getList(MqStat.getMonitorPublisherDatas()));
		return result;
	}
	private List<Map<String,Object>> getList(Collection<MqMonitorData> datas){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for (MqMonitorData md : datas) {
			Map<String,Object> map = new HashMap<>();
			map.put("instanceId", md.getInstanceId());
			map.put("success", md.getSuccess().longValue());
			map.put("failure", md.getFailure().longValue());
			map.put("failureMap", Collections.emptyMap());
			list.add(map);
		}
		return list;
	}
}
