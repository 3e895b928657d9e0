package com.wellebex.jrescloud.monitor.prometheus.api;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * Base of the push channels: holds the metric name (the prefix of every meter the channel
 * registers) and the registry it was bound to. Meters are registered once, at binding.
 */
public abstract class AbstractMetricPushChannel implements MetricPushChannel {

    private String metricName;

    private MeterRegistry registry;

    public AbstractMetricPushChannel(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public abstract void registerMetricsDuringStartUp();

    @Override
    public MeterRegistry getRegistry() {
        return registry;
    }

    @Override
    public void setRegistry(MeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }
}
