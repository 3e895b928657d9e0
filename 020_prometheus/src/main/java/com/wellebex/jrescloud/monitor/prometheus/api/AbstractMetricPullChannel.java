package com.wellebex.jrescloud.monitor.prometheus.api;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * Base of the pull channels: holds the metric name and the registry it was bound to; the
 * subclass's refreshMetrics runs at binding and then on the collect interval.
 */
public abstract class AbstractMetricPullChannel<T> implements MetricPullChannel<T> {

    private String metricName;

    private MeterRegistry registry;

    public AbstractMetricPullChannel(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public abstract void refreshMetrics();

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
