/*
 * Registers gauges for free, max and total heap of this JVM on a Micrometer registry, using the
 * Runtime obtained from the memory health checker. Each gauge name is the metric name plus a
 * suffix and carries a type tag, and values are read when the registry samples them. Nothing is
 * registered when the registry or the Runtime is null.
 */
package com.wellebex.jrescloud.monitor.prometheus;

import com.wellebex.jrescloud.monitor.health.mem.MemoryHealthChecker;
import com.wellebex.jrescloud.monitor.prometheus.api.AbstractMetricPushChannel;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Tags;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryHealthMetricsPushChannel extends AbstractMetricPushChannel  {

    public static final Log logger = LogFactory.getLog(MemoryHealthMetricsPushChannel.class);

    /**
     * Runtime supplied by the checker, which the gauges hold as their state object.
     */
    private Runtime runtime;

    public MemoryHealthMetricsPushChannel(MemoryHealthChecker healthChecker, String metricName) {
        super(metricName);
        this.runtime = healthChecker.getRunTime();
    }

    @Override
    public void registerMetricsDuringStartUp() {
        try {
            if(null == this.getRegistry() ||
                    null == this.runtime)
                return;

            // With the prefix memory.health, this gauge is named memory.health.free and tagged
            // type=free. The used figure that the checker reports has no gauge here.
            Gauge.builder(this.getMetricName() + ".free", this.runtime, Runtime::freeMemory)
                    .tags(Tags.concat(Tags.empty(), "type", "free"))
                    .description("Free memory in current allocated memory")
                    .baseUnit("bytes")
                    .register(this.getRegistry());

            Gauge.builder(this.getMetricName() + ".max", this.runtime, Runtime::maxMemory)
                    .tags(Tags.concat(Tags.empty(), "type", "max"))
                    .description("Max memory can be allocated")
                    .baseUnit("bytes")
                    .register(this.getRegistry());

            Gauge.builder(this.getMetricName() + ".total", this.runtime, Runtime::totalMemory)
                    .tags(Tags.concat(Tags.empty(), "type", "total"))
                    .description("Current total allocated memory")
                    .baseUnit("bytes")
                    .register(this.getRegistry());

        } catch(Exception e) {
            logger.warn(this.getMetricName() + "监控刷新发生异常, " + e.getMessage(), e);
        }
    }


}
