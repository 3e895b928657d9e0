/*
 * Actuator endpoint rpcMonitorConsumer that reports consumer-side call statistics for the current
 * interval, taken from the shared MonitorTask and wrapped in the same address and application
 * envelope as the other monitor endpoints.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "rpcMonitorConsumer")
public class MonitorConsumerEndpoint {

	private MonitorTask monitorTask;
	private ProtocolConfig protocolConfig;

	public MonitorConsumerEndpoint(MonitorTask monitorTask, ProtocolConfig protocolConfig) {
		this.monitorTask = monitorTask;
		this.protocolConfig = protocolConfig;
	}

	@ReadOperation
	public Map<String, Object> invoke() {
		Map<String, Object> result = new LinkedHashMap<>();
		Map<String,MonitorData> monitorDatas = monitorTask.getIntervalMonitorConsumerDatas();
		result.put("address", NetUtils.getLocalHost() + ":" + protocolConfig.getPort());
		result.put("parent", ConfigUtils.getAppName());
		result.put("group", ConfigUtils.getAppGroup());
		result.put("version", ConfigUtils.getAppVersion());
		result.put("owner", ConfigUtils.getAppOwner());
		result.put("type", MonitorStat.TYPE_STAT_CONSUMER);
		// startTime and endTime come from the task and bound the interval that the body covers.
		result.put("startTime", monitorTask.getStatStartTime());
		result.put("endTime", monitorTask.getStatEndTime());
		// A null interval map yields an explicit "body": null entry rather than a missing key;
		// otherwise only the map's values are sent, so their keys are dropped.
		if(monitorDatas!=null){
			result.put("body", monitorDatas.values());
		}else{
			result.put("body", null);
		}
		return result;
	}
}
