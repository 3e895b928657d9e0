/*
 * A metric channel whose values the implementer pushes. bindTo keeps any registry already set,
 * otherwise stores the one passed, and then calls registerMetricsDuringStartUp. That method does
 * nothing unless overridden. Any exception from binding is logged as a warning instead of being
 * thrown.
 */
package com.wellebex.jrescloud.monitor.prometheus.api;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 需要手动push的通道
 * 动态生成的指标也需自行实现缓存, 如果每次都是全量的覆盖则不需要额外设计
 */
public interface MetricPushChannel extends MetricChannel{

    public static Log logger = LogFactory.getLog(MetricPushChannel.class);

    /**
     * 初始刷新进行注册几次基本metrics
     */
    public default void registerMetricsDuringStartUp(){

    }

    default void bindTo(MeterRegistry registry){
        try {
            // 核心注册器
            if (null == this.getRegistry()){
                this.setRegistry(registry);
            }

            // 首次刷新
            this.registerMetricsDuringStartUp();
        } catch (Exception e) {
            logger.warn("首次刷新发生异常,"+e.getMessage(), e);
        }
    }
}
