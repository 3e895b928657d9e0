/*
 * Publishes monitoring values to a Micrometer MeterRegistry as gauges through MetricCacheUtils.
 * Each metric name is the caller's prefix plus a fixed suffix, built in one reused StringBuilder,
 * and each tag set extends the caller's tags with the data's identity fields or the thread-pool
 * name. registerMonitorData sends call and failure counts, and a null value unregisters the metric
 * instead. registerExecutorData and removeExecutorData share the same eight pool suffixes and
 * threadName tag, so a removal with the same arguments targets the gauges a registration created.
 */
package com.wellebex.jrescloud.rpc.def.monitor.util;

import com.wellebex.jrescloud.monitor.prometheus.util.MetricCacheUtils;
import com.wellebex.jrescloud.monitor.prometheus.util.MetricConvertUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorData;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetricEndPointUtils {

	public static final Log logger = LogFactory.getLog(MetricEndPointUtils.class);

	/**
	 * Unit label passed with every count gauge from registerMonitorData.
	 */
	private static final String NUMBERS = "numbers";

	/**
	 * 替換字符串(StringBuilder優化)
	 * 
	 * @param input
	 * @param strs
	 * @return
	 */
	protected static StringBuilder replaceContent(StringBuilder input, String... strs) {
		// Clears the builder and appends the parts in order, so one buffer serves each successive
		// name, e.g. ("rpc", ".success") yields "rpc.success"; the same builder is returned.
		input.delete(0, input.length());
		for (String str : strs) {
			input.append(str);
		}
		return input;
	}

	/**
	 * 注册监控数据
	 * 
	 * @param metricName
	 * @param parentTags
	 * @param data
	 * @param registry
	 */
	public static void registerMonitorData(String metricName, Tags parentTags, MonitorData data,
			MeterRegistry registry) {
		// Nothing is registered or unregistered for null data.
		if (null == data) {
			return;
		}

		// Every identity value goes through toNotNullValue, so tags whose source field is null
		// still get a value; all metrics of this data share these tags.
		Tags childTags = Tags.concat(parentTags, "name", MetricConvertUtils.toNotNullValue(data.getName()), "parent",
				MetricConvertUtils.toNotNullValue(data.getParent()), "application",
				MetricConvertUtils.toNotNullValue(data.getApplication()), "functionName",
				MetricConvertUtils.toNotNullValue(data.getFunctionName()), "functionDesc",
				MetricConvertUtils.toNotNullValue(data.getFunctionDesc()), "interfaceName",
				MetricConvertUtils.toNotNullValue(data.getInterfaceName()));

		StringBuilder name = replaceContent(new StringBuilder(), metricName, ".success");
		// A null counter object yields null, which removes the gauge and its cached value instead
		// of registering it.
		predicateRegisterValue(null == data.getSuccess() ? null : data.getSuccess().get(), name.toString(), childTags,
				NUMBERS, registry);

		name = replaceContent(name, metricName, ".failure");
		predicateRegisterValue(null == data.getFailure() ? null : data.getFailure().get(), name.toString(), childTags,
				NUMBERS, registry);

		name = replaceContent(name, metricName, ".bizFailure");
		predicateRegisterValue(null == data.getBizFailure() ? null : data.getBizFailure().get(), name.toString(),
				childTags, NUMBERS, registry);

		name = replaceContent(name, metricName, ".sysFailure");
		predicateRegisterValue(null == data.getSysFailure() ? null : data.getSysFailure().get(), name.toString(),
				childTags, NUMBERS, registry);

		// An empty or null failure map ends the method after the four counters.
		if (MapUtils.isEmpty(data.getFailureMap())) {
			return;
		}
		for (Map.Entry<String, AtomicLong> entry : data.getFailureMap().entrySet()) {
			// Each error code becomes its own gauge; hyphens are replaced by the word negative,
			// e.g. code "-1" under prefix "rpc" gives "rpc.error.code.failures.negative1".
			name = replaceContent(name, metricName, ".error.code.failures.",
					entry.getKey().replaceAll("-", "negative"));
			predicateRegisterValue(null == entry.getValue() ? null : entry.getValue().get(), name.toString(),
					childTags, NUMBERS, registry);
		}
	}

	/**
	 * 值为空时注销指标及缓存值，否则注册指标并缓存值
	 * 
	 * @param input
	 * @param name
	 * @param childTags
	 * @param unit
	 * @param registry
	 */
	protected static void predicateRegisterValue(Long input, String name, Tags childTags, String unit,
			MeterRegistry registry) {
		// A null value is the signal to drop both the gauge and its cached value; otherwise the
		// value is cached and a gauge registered under the name, tags and unit.
		if (null == input) {
			MetricCacheUtils.unRegisterMetricAndCacheValueInRegistry(name, childTags, registry);
		} else {
			MetricCacheUtils.registerGaugeMetricAndCacheValue(name, childTags, unit, registry, input);
		}
	}
	/**
	 * 移除监控缓存
	 * 
	 * @param metricName
	 * @param parentTags
	 * @param threadName
	 * @param registry
	 */
	public static void removeExecutorData(String metricName, Tags parentTags, String threadName,
			MeterRegistry registry) {
		// The tags must match registerExecutorData's, built from the same parentTags and
		// threadName, for these removals to find those gauges; unlike registration, no executor
		// map is needed.
		Tags childTags = Tags.concat(parentTags, "threadName", MetricConvertUtils.toNotNullValue(threadName));

		StringBuilder name = replaceContent(new StringBuilder(), metricName, ".max.pool.size");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".core.pool.size");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".current.pool.size");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".largest.pool.size");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".task.count");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".completed.task.count");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".queue.size");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

		name = replaceContent(name, metricName, ".queue.remaining.capacity");
		MetricCacheUtils.unRegisterMetricInRegistry(name.toString(), childTags, registry);

	}
	
	/**
	 * 注册线程池监控数据
	 * 
	 * @param metricName
	 * @param parentTags
	 * @param threadExecutors
	 * @param threadName
	 * @param registry
	 */
	public static void registerExecutorData(String metricName, Tags parentTags, Map<String, Object> threadExecutors,
			String threadName, MeterRegistry registry) {
		// Returns without registering when the map is empty or null, or when the entry for
		// threadName is missing or not a ThreadPoolExecutor.
		if (MapUtils.isEmpty(threadExecutors)) {
			return;
		}
		Object tp = threadExecutors.get(threadName);
		if (null == tp || !(tp instanceof ThreadPoolExecutor)) {
			return;
		}

		Tags childTags = Tags.concat(parentTags, "threadName", MetricConvertUtils.toNotNullValue(threadName));

		StringBuilder name = replaceContent(new StringBuilder(), metricName, ".max.pool.size");
		// Each gauge gets the executor and a getter rather than a number, so the reported value is
		// read from the executor through that getter.
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getMaximumPoolSize);

		name = replaceContent(name, metricName, ".core.pool.size");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getCorePoolSize);

		name = replaceContent(name, metricName, ".current.pool.size");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getPoolSize);

		name = replaceContent(name, metricName, ".largest.pool.size");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getLargestPoolSize);

		name = replaceContent(name, metricName, ".task.count");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getTaskCount);

		name = replaceContent(name, metricName, ".completed.task.count");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry, (ThreadPoolExecutor) tp,
				ThreadPoolExecutor::getCompletedTaskCount);

		name = replaceContent(name, metricName, ".queue.size");
		// Queue gauges use the executor's queue object: size counts waiting tasks, and
		// remainingCapacity is how many more it can accept without blocking.
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry,
				((ThreadPoolExecutor) tp).getQueue(), Collection::size);

		name = replaceContent(name, metricName, ".queue.remaining.capacity");
		MetricCacheUtils.registerGaugeMetric(name.toString(), childTags, registry,
				((ThreadPoolExecutor) tp).getQueue(), BlockingQueue::remainingCapacity);

	}
}
