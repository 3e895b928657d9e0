/*
 * Registers three Micrometer gauges for this JVM's CPU use, all reading from the operating system
 * bean that the CPU health checker exposes. Each gauge name starts with the metric name given to
 * the constructor and carries a type tag. The registry samples values when it is read, not at
 * registration. Registration is skipped when either the registry or the bean is null.
 */
package com.wellebex.jrescloud.monitor.prometheus;

import com.wellebex.jrescloud.monitor.health.cpu.CpuHealthChecker;
import com.wellebex.jrescloud.monitor.prometheus.api.AbstractMetricPushChannel;
import com.sun.management.OperatingSystemMXBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Tags;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CpuHealthMetricsPushChannel extends AbstractMetricPushChannel {

    public static final Log logger = LogFactory.getLog(CpuHealthMetricsPushChannel.class);

    /**
     * Taken from the checker at construction. It may be null, in which case no gauge is
     * registered.
     */
    private OperatingSystemMXBean os;

    public CpuHealthMetricsPushChannel(CpuHealthChecker checker, String metricName) {
        super(metricName);
        this.os = checker.getSunOs();
    }

    @Override
    public void registerMetricsDuringStartUp() {
        try {
            if(null == this.getRegistry() ||
                    null == this.os)
                return;

            // The bean reports load as a fraction, so a load of 0.25 shows as 25.
            Gauge.builder(this.getMetricName() + ".process.load",
                    this.os,
                    it-> 100 * it.getProcessCpuLoad())
                    .tags(Tags.concat(Tags.empty(), "type", "processCpuLoad"))
                    .description("CPU Percentage this JVM is taking, from 0-100")
                    .baseUnit("percentage")
                    .register(this.getRegistry());

            Gauge.builder(this.getMetricName() + ".process.time",
                    this.os,
                    OperatingSystemMXBean::getProcessCpuTime)
                    .tags(Tags.concat(Tags.empty(), "type", "processCpuTime"))
                    .baseUnit(TimeUnit.NANOSECONDS.name().toLowerCase())
                    .description("Total cpu time this jvm is costing")
                    .register(this.getRegistry());

            // The core count is read through the standard java.lang.management view of the same
            // bean.
            Gauge.builder(this.getMetricName() + ".core.processors",
                    this.os,
                    java.lang.management.OperatingSystemMXBean::getAvailableProcessors)
                    .tags(Tags.concat(Tags.empty(), "type", "coreProcessors"))
                    .baseUnit("numbers")
                    .description("Available core processors")
                    .register(this.getRegistry());

        } catch(Exception e) {
            logger.warn(this.getMetricName() + "监控刷新发生异常, " + e.getMessage(), e);
        }
    }
}
