/*
 * Creates the CPU and memory metric channels when the Prometheus enable condition holds, feeding
 * each one with its health checker bean. It is ordered after the monitor auto-configuration and
 * before the endpoint auto-configuration. Both checker beans must be resolvable from the context
 * when these methods run.
 */
package com.wellebex.jrescloud.monitor.prometheus;

import com.wellebex.jrescloud.monitor.MonitorAutoConfiguration;
import com.wellebex.jrescloud.monitor.health.cpu.CpuHealthChecker;
import com.wellebex.jrescloud.monitor.health.mem.MemoryHealthChecker;
import com.wellebex.jrescloud.monitor.prometheus.condition.PrometheusEnableCondition;

import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/*
 * @Description 支持监控数据的prometheus的push自动推送服务
 */
@Configuration
@AutoConfigureAfter(MonitorAutoConfiguration.class)
@AutoConfigureBefore(EndpointAutoConfiguration.class)
@Conditional(PrometheusEnableCondition.class)
public class MonitorPrometheusAutoConfiguration {

    @Bean
    public CpuHealthMetricsPushChannel cpuHealthMetricsPushChannel(CpuHealthChecker cpuHealthChecker) {
        // cpu.health prefixes every CPU gauge, as in cpu.health.process.load.
        return new CpuHealthMetricsPushChannel(cpuHealthChecker, "cpu.health");
    }

    @Bean
    public MemoryHealthMetricsPushChannel memoryHealthMetricsPushChannel(MemoryHealthChecker memoryHealthChecker) {
        // memory.health prefixes every memory gauge, as in memory.health.max.
        return new MemoryHealthMetricsPushChannel(memoryHealthChecker, "memory.health");
    }
}
