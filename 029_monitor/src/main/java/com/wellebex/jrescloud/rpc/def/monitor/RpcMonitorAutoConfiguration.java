/*
 * Registers the RPC monitoring beans: actuator endpoints for monitor, consumer, provider, health,
 * client-channel and thread data, a health indicator, a statistics task, a named task executor and
 * an async helper, each created only when MonitorEnableCondition matches. The class is ordered
 * after RpcAutoConfiguration and takes the Dubbo AnnotationBean and ProtocolConfig as bean method
 * parameters, so those beans must be in the context whenever the condition holds. The consumer and
 * provider endpoints are both given the one MonitorTask bean, so they report from the same
 * interval statistics. EnableAsync and EnableScheduling turn on Spring's handling of @Async and
 * @Scheduled methods for the context.
 */
package com.wellebex.jrescloud.rpc.def.monitor;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.monitor.condition.MonitorEnableCondition;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorClientChannelEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorConsumerEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorHealthEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorProviderEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorThreadEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.RpcEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.health.RpcHealthIndicator;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorAsyncImpl;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorTask;

import java.util.concurrent.Executor;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableAsync
@EnableScheduling
@AutoConfigureAfter(value = {RpcAutoConfiguration.class})
public class RpcMonitorAutoConfiguration {

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public RpcEndpoint rpcEndpoint(AnnotationBean annotationBean) {
        RpcEndpoint endpoint = new RpcEndpoint();
        endpoint.setAnnotationBean(annotationBean);
        return endpoint;
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorEndpoint rpcMonitorEndpoint() {
        return new MonitorEndpoint();
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public RpcHealthIndicator rpcHealthIndicator() {
        return new RpcHealthIndicator();
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorTask monitorTask() {
        return new MonitorTask();
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorConsumerEndpoint rpcMonitorConsumerEndpoint(MonitorTask monitorTask,ProtocolConfig protocolConfig) {
        return new MonitorConsumerEndpoint(monitorTask,protocolConfig);
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorProviderEndpoint rpcMonitorProviderEndpoint(MonitorTask monitorTask,ProtocolConfig protocolConfig) {
        return new MonitorProviderEndpoint(monitorTask,protocolConfig);
    }

    // The health endpoint takes no MonitorTask; it builds its body from Spring Boot's
    // HealthEndpoint on each read.
    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorHealthEndpoint rpcMonitorHealthEndpoint(ProtocolConfig protocolConfig) {
        return new MonitorHealthEndpoint(protocolConfig);
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorClientChannelEndpoint rpcMonitorClientChannelEndpoint(ProtocolConfig protocolConfig) {
        return new MonitorClientChannelEndpoint(protocolConfig);
    }

    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public MonitorThreadEndpoint rpcMonitorThreadEndpoint(ProtocolConfig protocolConfig) {
        return new MonitorThreadEndpoint(protocolConfig);
    }

    // Declared as a plain Executor but built as a ThreadPoolTaskScheduler, which can also run
    // scheduled work; the explicit bean name lets it be selected by name, such as by an @Async
    // value.
    @Bean(value = "monitorTaskExecutor")
    @Conditional(value = MonitorEnableCondition.class)
    public Executor monitorTaskExecutor(){
        // Spring initializes the scheduler after this method returns, since it is an
        // InitializingBean, so the pool size set below takes effect without an explicit initialize
        // call.
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Pool size comes from rpc.monitor.task.poolsize, with 50 as the fallback passed in. The
        // lookup is assumed to yield an Integer.
        executor.setPoolSize(ConfigUtils.get("rpc.monitor.task.poolsize",Integer.class,50));
        // Threads are named monitorTaskExecutor-1, monitorTaskExecutor-2 and so on, which marks
        // them in thread dumps.
        executor.setThreadNamePrefix("monitorTaskExecutor-");
        return executor;
    }

    // Exposed through the IMonitorAsync interface, so injection points depend on the interface and
    // receive MonitorAsyncImpl.
    @Bean
    @Conditional(value = MonitorEnableCondition.class)
    public IMonitorAsync monitorAsync(){
        return new MonitorAsyncImpl();
    }

}
