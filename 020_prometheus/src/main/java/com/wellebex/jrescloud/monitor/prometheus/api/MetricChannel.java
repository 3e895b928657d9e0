package com.wellebex.jrescloud.monitor.prometheus.api;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

/**
 * 监控指标通道基础接口
 */
public interface MetricChannel extends MeterBinder {

    /**
     * 调用此方法的同时需设置核心注册器
     *
     * @param registry
     */
    public void setRegistry(MeterRegistry registry);

    /**
     * 获取注册器
     *
     * @return
     */
    public MeterRegistry getRegistry();

    /**
     * 获取记录到prometheus的属性名称(目前为固定前缀)
     *
     * @return
     */
    public String getMetricName();

    /**
     * 设置记录到prometheus的属性名称, 注册时使用,需要保持一致
     *
     * @param metricName
     */
    public void setMetricName(String metricName);

}
