/*
 * Publishes provider executor metrics, one registration per entry of MonitorStat's
 * executing-thread map, under a shared tag set that describes this application instance. On each
 * refresh the executors are looked up in the RPC DataStore and passed, together with the map key,
 * to MetricEndPointUtils, which does the registration.
 */
package com.wellebex.jrescloud.rpc.def.monitor.prometheus;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.monitor.prometheus.api.AbstractMetricPullChannel;
import com.wellebex.jrescloud.monitor.prometheus.util.MetricConvertUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;
import com.wellebex.jrescloud.rpc.def.monitor.task.ThreadMonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.util.MetricEndPointUtils;

import io.micrometer.core.instrument.Tags;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务端执行线程名称定时监控采集
 *
 */
public class MonitorThreadMetricPullChannel extends AbstractMetricPullChannel {
	public static final Log logger = LogFactory.getLog(MonitorThreadMetricPullChannel.class);
	private Integer port;
	private Tags parentTags;

	public MonitorThreadMetricPullChannel(String metricName, ProtocolConfig protocolConfig) {
		super(metricName);
		// Only the port is kept from the protocol config; with no config, the address tag falls
		// back to port 8080.
		if(null!=protocolConfig) {
			port = protocolConfig.getPort();
		}else {
			port = 8080;
		}
	}
	

	@Override
	public void refreshMetrics() {
		try {
			// An empty executing-thread map means no provider work has been recorded, so the
			// refresh ends before it builds tags or touches the DataStore.
			if (null == getRegistry() || MapUtils.isEmpty(MonitorStat.getProviderExecutingThreadData())) {
				return;
			}
			// Built once, on the first refresh that gets this far, so host, port and application
			// settings are captured at that moment; later changes to them do not reach the tags.
			if (null == parentTags) {
				parentTags = Tags.concat(Tags.empty(),
					"address",MetricConvertUtils.toNotNullValue(NetUtils.getLocalHost()+":"+port),
					"parent",MetricConvertUtils.toNotNullValue(ConfigUtils.getAppName()), 
					"group",MetricConvertUtils.toNotNullValue(ConfigUtils.getAppGroup()),
					"version",MetricConvertUtils.toNotNullValue(ConfigUtils.getAppVersion()), 
					"owner",MetricConvertUtils.toNotNullValue(ConfigUtils.getAppOwner()),
					"type","provider"
				);
			}
			DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
			Map<String, Object> threadExecutors = dataStore.get("EXECUTOR_SERVICE_INDEPENDENT_KEY");

			for (Map.Entry<String, Map<String, ThreadMonitorData>> entry : MonitorStat.getProviderExecutingThreadData().entrySet()) {
				MetricEndPointUtils.registerExecutorData(this.getMetricName(), parentTags,threadExecutors, entry.getKey(), getRegistry());
			}
		} catch (Exception e) {
			logger.warn(getMetricName() + "监控刷新发生异常, " + e.getMessage(), e);
		}
	}
}
