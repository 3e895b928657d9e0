package com.wellebex.jrescloud.mq.monitor.interval.springboot1;

import com.wellebex.jrescloud.mq.monitor.MqStat;
import com.wellebex.jrescloud.mq.monitor.data.MqMonitorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class MqMonitorEndPoint extends AbstractEndpoint<Map<String,Object>> {
	public MqMonitorEndPoint() {
		// Id amqpMonitor, not sensitive, enabled by default.
		super("amqpMonitor",false,true);
	}
	@Override
	public Map<String,Object> invoke(){
		Map<String,Object> result = new LinkedHashMap<>();
		result.put("consumers", getList(MqStat.getMonitorConsumerDatas()));
		result.put("publishers", getList(MqStat.getMonitorPublisherDatas()));
		return result;
	}
	/**
	 * One map per entry; an empty collection gives an empty list. Key order inside each map is not
	 * fixed.
	 */
	private List<Map<String,Object>> getList(Collection<MqMonitorData> datas){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for (MqMonitorData md : datas) {
			Map<String,Object> map = new HashMap<>();
			map.put("instanceId", md.getInstanceId());
			// Counters are reduced to plain long values for the response.
			map.put("success", md.getSuccess().longValue());
			map.put("failure", md.getFailure().longValue());
			// failureMap is always empty here.
			map.put("failureMap", Collections.emptyMap());
			list.add(map);
		}
		return list;
	}
}
