/*
 * Spring configuration that wires the JSON trace output: a broker-span writer, a JsonChannel built
 * on top of it, a thread pool named traceExecutor for the channels' async methods, and a local
 * message-queue processor named localProcessor. The channel bean sets TraceAdapterUtil's
 * initialized flag as it is created, so that flag turns true only once a JsonChannel exists. The
 * executor and the processor read the same pool-size and queue-size keys through ConfigUtils, each
 * falling back to TraceConstants defaults.
 */
package com.wellebex.jrescloud.trace;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.trace.channel.Channel;
import com.wellebex.jrescloud.trace.channel.JsonChannel;
import com.wellebex.jrescloud.trace.channel.JsonMqBrokerChannel;
import com.wellebex.jrescloud.trace.context.constants.TraceConstants;
import com.wellebex.jrescloud.trace.processor.AbstractMessageQueueProcessor;
import com.wellebex.jrescloud.trace.processor.LocalMessageQueueProcessor;
import com.wellebex.jrescloud.trace.thread.TraceConsumeThread;
import com.wellebex.jrescloud.trace.util.TraceAdapterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 配置linkis链路日志流水
 *
 */
// after Boot's task executor, which would otherwise back off because of traceExecutor
@Configuration
@AutoConfigureAfter(TaskExecutionAutoConfiguration.class)
public class JsonTraceAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JsonTraceAutoConfiguration.class);

    @Bean
    public JsonMqBrokerChannel jsonMqBrokerChannel() {
        return new JsonMqBrokerChannel();
    }

    /**
     * 加载自定义Channel
     */
    @Bean("jsonChannel")
    public Channel jsonChannel(JsonMqBrokerChannel mqBrokerChannel) {
        Channel channel = new JsonChannel(mqBrokerChannel);
        // The flag is set after the JsonChannel is constructed, so it is never true before a
        // channel instance exists.
        TraceAdapterUtil.setIsInitialized(true);
        return channel;
    }

    /**
     * Runs the channels' {@code @Async("traceExecutor")} methods when async is enabled.
     */
    @Bean(name = "traceExecutor")
    @ConditionalOnMissingBean(name = "traceExecutor")
    public ThreadPoolTaskExecutor traceExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("traceExecutor-");
        // With one core thread, ThreadPoolTaskExecutor adds threads up to the configured maximum
        // only after its queue of rpc.trace.queuesize entries is full; until then tasks wait in
        // the queue and run on the single thread.
        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(ConfigUtils.get("rpc.trace.task.poolsize", Integer.class, TraceConstants.DEFAULT_POOL_SIZE));
        executor.setQueueCapacity(ConfigUtils.get("rpc.trace.queuesize", Integer.class, TraceConstants.DEFAULT_QUEUE_SIZE));
        return executor;
    }

    @Bean(name = "localProcessor")
    public AbstractMessageQueueProcessor messageQueueProcessor() {

        // Defaults are assigned before the try so a failing read leaves every value not yet read
        // at its default. For example, if poolsize reads fine and queuesize throws, poolSize keeps
        // its configured value while queueSize and discard stay at their defaults.
        int poolSize = TraceConstants.DEFAULT_POOL_SIZE;
        int queueSize = TraceConstants.DEFAULT_QUEUE_SIZE;
        boolean discard = false;
        try {
            poolSize = ConfigUtils.get("rpc.trace.task.poolsize", Integer.class, TraceConstants.DEFAULT_POOL_SIZE);
            queueSize = ConfigUtils.get("rpc.trace.queuesize", Integer.class, TraceConstants.DEFAULT_QUEUE_SIZE);
            discard = ConfigUtils.get("rpc.trace.queuefull.discard", Boolean.class, false);
        } catch (Exception e) {
            log.warn("Failed to read trace configuration. Will use default configuration! {}", e.getMessage());
        }

        // poolSize is passed twice, and queueSize and discard come from the reads above;
        // LocalMessageQueueProcessor decides what the literal arguments and the TraceConsumeThread
        // class name mean.
        LocalMessageQueueProcessor processor = new LocalMessageQueueProcessor("traceProcessor", poolSize, poolSize, 1, 60, true, queueSize, discard, TraceConsumeThread.class.getName());
        return processor;
    }

}
