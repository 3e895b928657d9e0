/*
 * Publishes the RPC consumer and provider call statistics held by MonitorStat to a metric registry
 * on each pull. The two collections are fetched once in the constructor. Every refresh walks both
 * of them, tags consumer entries type=consumer and provider entries type=provider, and hands each
 * entry to MetricEndPointUtils for registration.
 */
package com.wellebex.jrescloud.rpc.def.monitor.prometheus;

import com.wellebex.jrescloud.monitor.prometheus.api.AbstractMetricPullChannel;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;
import com.wellebex.jrescloud.rpc.def.monitor.task.ProviderMonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.util.MetricEndPointUtils;

import io.micrometer.core.instrument.Tags;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 监控数据Prometheus采集通道
 *
 */
public class MonitorMetricPullChannel extends AbstractMetricPullChannel {
	public static final Log logger = LogFactory.getLog(MonitorMetricPullChannel.class);
	private Collection<MonitorData> consumerData;
	private Tags consumerTags;
	private Collection<ProviderMonitorData> providerData;
	private Tags providerTags;

	/**
	 * Both collections are read here, once; later refreshes reuse these references rather than
	 * asking MonitorStat again.
	 */
	public MonitorMetricPullChannel(String metricName) {
		super(metricName);
		consumerData = MonitorStat.getMonitorConsumerDatas();
		providerData = MonitorStat.getMonitorProviderDatas();
	}

	@Override
	public void refreshMetrics() {
		// Without a registry nothing is published. Any exception is logged as a warning and
		// swallowed, so a failed refresh does not reach the caller of the pull.
		try {
			if (null == getRegistry()) {
				return;
			}
			registerConsumerMetrics();
			registerProviderMetrics();
		} catch (Exception e) {
			logger.warn(getMetricName() + "监控刷新发生异常, " + e.getMessage(), e);
		}
	}

	protected void registerConsumerMetrics() {
		if (CollectionUtils.isEmpty(consumerData)) {
			return;
		}
		// The tag set is built on first use and cached, so every later refresh reuses the same
		// instance.
		if(null == consumerTags) {
			consumerTags = Tags.concat(Tags.empty(),"type","consumer");
		}
		for (MonitorData data : consumerData) {
			MetricEndPointUtils.registerMonitorData(this.getMetricName(),consumerTags, data, getRegistry());
		}
	}

	protected void registerProviderMetrics() {
		if (CollectionUtils.isEmpty(providerData)) {
			return;
		}
		if(null == providerTags) {
			providerTags = Tags.concat(Tags.empty(),"type","provider");
		}
		for (ProviderMonitorData data : providerData) {
			MetricEndPointUtils.registerMonitorData(this.getMetricName(),providerTags, data, getRegistry());
		}
	}
}
