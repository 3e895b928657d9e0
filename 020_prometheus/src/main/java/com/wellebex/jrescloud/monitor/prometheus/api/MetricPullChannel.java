/*
 * A metric channel that refreshes its values by pulling. bindTo keeps any registry already set,
 * otherwise stores the one passed, and then runs a first refresh. After that, Spring's @Scheduled
 * calls refreshMetrics at a fixed rate, every 5000 ms unless the property is set.
 */
package com.wellebex.jrescloud.monitor.prometheus.api;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 启动定时拉取指标刷新通道
 */
public interface MetricPullChannel<T> extends MetricChannel {

    public static Log logger = LogFactory.getLog(MetricPullChannel.class);

    /**
     * 刷新指标数据
     */
    public void refreshMetrics();

    @Scheduled(fixedRateString = "${hs.monitor.prometheus.collect.interval.ms:5000}")
    default void scheduledRefreshMetrics() {
        // Exceptions are logged rather than thrown, so one failed refresh does not stop later
        // scheduled runs.
        try {
            logger.debug("定时进行" + this.getMetricName() + "刷新");
            refreshMetrics();
        } catch (Exception e) {
            logger.warn("定时刷新发生异常," + e.getMessage(), e);
        }
    }

    /**
     * 绑定首次刷新
     *
     * @param registry
     */
    @Override
    default void bindTo(MeterRegistry registry) {
        try {
            if (null == this.getRegistry()) {
                this.setRegistry(registry);
            }
            this.refreshMetrics();
        } catch (Exception e) {
            logger.warn("首次刷新发生异常," + e.getMessage(), e);
        }
    }
}
