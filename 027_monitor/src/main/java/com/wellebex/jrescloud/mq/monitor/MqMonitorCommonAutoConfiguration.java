/*
 * Registers the monitor beans when hs.mq.enable and hs.mq.monitor.enable are both true or unset,
 * after the core MQ auto-configuration. Async support lets MqMonitor count on the named executor,
 * and scheduling drives the periodic MqMonitorTask.stat.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.core.MqCoreAutoConfiguration;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@AutoConfigureAfter(MqCoreAutoConfiguration.class)
@EnableAsync
@EnableScheduling
@ConditionalOnProperty(prefix = "hs.mq", name = {"enable", "monitor.enable"}, havingValue = "true", matchIfMissing = true)
public class MqMonitorCommonAutoConfiguration {

    // Thread count for the monitor pool, 8 unless hs.mq.monitor.task.poolsize is set.
    @Value("${hs.mq.monitor.task.poolsize:8}")
    private Integer poolSize;

    @Bean
    public MqMonitorTask mqMonitorTask(){
        return new MqMonitorTask();
    }

    @Bean("mqMonitorExecutor")
    public Executor mqMonitorExecutor() {
        // A ThreadPoolTaskScheduler serves as the executor named by the
        // @Async("mqMonitorExecutor") methods, so this bean name must match theirs.
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        executor.setPoolSize(this.poolSize);
        executor.setThreadNamePrefix("mqMonitorExecutor-");
        return executor;
    }

    @Bean("mqMonitor")
    public MqMonitor mqMonitor(){
        return new MqMonitor();
    }
}
