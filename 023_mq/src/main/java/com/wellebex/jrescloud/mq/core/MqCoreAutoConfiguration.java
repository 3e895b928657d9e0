/*
 * Registers the core exchange beans and, while creating the SpringContext bean, sets the static
 * TraceSwitch flags from configuration. The configuration is ordered first and applies only when
 * MqCondition matches.
 */
package com.wellebex.jrescloud.mq.core;

import com.wellebex.jrescloud.mq.api.InputExchange;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.trace.TraceSwitch;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * 消息交换自动配置
 */
@Configuration
@Order(Integer.MIN_VALUE)
@Conditional(MqCondition.class)
public class MqCoreAutoConfiguration {

    /**
     * Blank when the property is unset, which lets rpc.trace.log decide.
     */
    @Value("${hs.mq.trace.enable:}")
    private String traceEnabled;

    @Value("${rpc.trace.log:false}")
    private boolean rpcTrace;

    @Value("${hs.mq.trace.useConsumeNewTrace:false}")
    private boolean useConsumeNewTrace;

    @Bean(name = "springContext")
    public SpringContext springContext() {
        // rpc.trace.log=false always disables MQ tracing. When it is true, a blank
        // hs.mq.trace.enable keeps tracing on; otherwise Boolean.valueOf decides, so "TRUE"
        // enables it and "yes" disables it.
        if (!rpcTrace) { // 未开启RPC链路时，关闭MQ链路
            TraceSwitch.traceEnabled = false;
        } else {
            if (StringUtils.isBlank(traceEnabled)) {
                TraceSwitch.traceEnabled = rpcTrace;
            } else {
                TraceSwitch.traceEnabled = Boolean.valueOf(traceEnabled);
            }
        }
        TraceSwitch.useConsumeNewTrace = useConsumeNewTrace;
        return new SpringContext();
    }

    @Bean
    public OutputExchange outputExchange() {
        return new DefaultOutputExchange();
    }

    @Bean
    public InputExchange inputExchange() {
        return new DefaultInputExchange();
    }

    @Bean
    public ListenerContext messageListenerContext(SpringContext springContext) {
        return new ListenerContext();
    }

}
