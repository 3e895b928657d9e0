/*
 * Builds and starts the trace output channel as Spring beans, each bean only when its condition
 * class allows it. For the Kafka bean, connection and tuning values are read through ConfigUtils,
 * with TraceConstants defaults as fallbacks. Extra Kafka client properties come from the bound
 * `rpc.trace.kafka.props` map. That map is filled by setEnvironment, which Spring calls on this
 * configuration object before it invokes the bean methods that read it. The JSON bean needs no
 * settings: it starts a channel that logs messages and marks TraceAdapterUtil as initialized.
 */
package com.wellebex.jrescloud.trace;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.trace.channel.Channel;
import com.wellebex.jrescloud.trace.channel.ProtobufChannel;
import com.wellebex.jrescloud.trace.condition.ProtobufJsonTraceEnabledCondition;
import com.wellebex.jrescloud.trace.condition.ProtobufTraceEnabledCondition;
import com.wellebex.jrescloud.trace.context.constants.ChannelType;
import com.wellebex.jrescloud.trace.context.constants.TraceConstants;
import com.wellebex.jrescloud.trace.util.LogSizeUtils;
import com.wellebex.jrescloud.trace.util.TraceAdapterUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 自动化配置 protobuf消息格式
 *
 */
// the traceExecutor of ProtobufChannel's @Async and the localProcessor come from
// JsonTraceAutoConfiguration (033_trace)
@Configuration
public class ProtobufTraceAutoConfiguration  implements EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(ProtobufTraceAutoConfiguration.class);

    /**
     * Shared by all instances of this class and filled only by setEnvironment. The reference
     * itself is passed to the builder, and the Kafka channel copies its entries into the producer
     * config when it starts.
     */
    private static Map<String, Object> kafkaProps =null;
    
    @Conditional(ProtobufTraceEnabledCondition.class)
    @Bean(name = "protobufChannel", destroyMethod = "destroy")
    public Channel protobufChannel() {
        // Neither value has a default. If either is blank, the Kafka channel's start logs a
        // warning and creates no producers, so every later send is dropped.
        String servers = ConfigUtils.get("rpc.trace.kafka.servers");
        String topic = ConfigUtils.get("rpc.trace.kafka.topic");
    	long maxReqSize = LogSizeUtils.getKafkaMaxReqSize();
        int producerCount = TraceConstants.DEFAULT_PRODUCER_NO;
        int batchSize = TraceConstants.DEFAULT_BATCH_SIZE;  // 默认 16K
        int lingerMs = TraceConstants.DEFAULT_LINGER_MS;
        int blockMs = TraceConstants.DEFAULT_BLOCK_MS;
        int retries =TraceConstants.DEFAULT_RETRIES;
        int timeOut = TraceConstants.DEFAULT_TIME_OUT;
        long bufferMemory = TraceConstants.DEFAULT_BUFFER_MEMORY;
        // "0" is the fallback here; the Kafka channel separately turns a blank ack into "1".
        String ack = "0";
        // Reads run in order, so a failure keeps the values already read and leaves the rest at
        // their defaults. For example, if the lingerMs read throws, producerCount and batchSize
        // keep their configured values.
        try {
           producerCount = ConfigUtils.get("rpc.trace.kafka.producer.no", Integer.class, TraceConstants.DEFAULT_PRODUCER_NO);
           batchSize = ConfigUtils.get("rpc.trace.kafka.batchSize" ,Integer.class, TraceConstants.DEFAULT_BATCH_SIZE);
           lingerMs = ConfigUtils.get("rpc.trace.kafka.lingerMs" ,Integer.class, TraceConstants.DEFAULT_LINGER_MS);
           blockMs = ConfigUtils.get("rpc.trace.kafka.block.ms" ,Integer.class, TraceConstants.DEFAULT_BLOCK_MS);
           retries = ConfigUtils.get("rpc.trace.kafka.retries" ,Integer.class, TraceConstants.DEFAULT_RETRIES);
           timeOut = ConfigUtils.get("rpc.trace.kafka.timeout" ,Integer.class, TraceConstants.DEFAULT_TIME_OUT);
           bufferMemory = ConfigUtils.get("rpc.trace.kafka.buffer.memory" ,Long.class, TraceConstants.DEFAULT_BUFFER_MEMORY);
           ack = ConfigUtils.get("rpc.trace.kafka.acks", String.class, "0");

        }catch(Exception e) {
        	log.warn("Failed to read trace configuration. Will use default configuration! {}", e.getMessage());
        }
    	
        ProtobufChannel boot = ProtobufChannel.newBuilder()
                .setServers(servers)
                .setBatchSize(batchSize)
                .setTopic(topic)
                .setLingerms(lingerMs)
                .setProducerCount(producerCount)
                .setMaxReqSize(maxReqSize)
                .setChannelType(ChannelType.PROTOBUF)
                .setMaxBlockMs(blockMs)
                .setRetries(retries)
                .setTimeout(timeOut)
                .setBufferMemory(bufferMemory)
                .setAck(ack)
                .setProperties(kafkaProps)
                .build();
        
        // build returns null only for a channel type other than PROTOBUF or JSONPROTO. Here the
        // type is PROTOBUF, so the check passes.
        if(null != boot) {
        	// Producers are created here, before the bean is published. The destroyMethod closes
        	// them when the context shuts down.
        	boot.start();
        }
        return boot;
    }
    
    @Conditional(ProtobufJsonTraceEnabledCondition.class)
    @Bean(name = "protobufandjsonChannel")
    public Channel protobufJsonChannel() {
    	ProtobufChannel boot = ProtobufChannel.newBuilder()
                .setChannelType(ChannelType.JSONPROTO)
                .build();
        
        if(null != boot) {
        	boot.start();
        }
        // The flag is set only after the JSON channel has started.
        TraceAdapterUtil.setIsInitialized(true);
        return boot;
    }

    // 读取kafka客户端配置
    @Override
    public void setEnvironment(Environment environment) {
    	// Locks on the class because kafkaProps is static and shared by every instance.
    	synchronized (ProtobufTraceAutoConfiguration.class) {
	    	// Created lazily and never cleared, so entries from repeated calls pile up in the same
	    	// map.
	    	if(null == kafkaProps) {
	        	kafkaProps = new HashMap<String, Object>();	
	    	}
	    	try {
		    	Iterable<ConfigurationPropertySource> sources = ConfigurationPropertySources.get(environment);
		    	// BindResult.get() throws when nothing is bound under the prefix. The catch below
		    	// swallows that, leaving the map empty.
		    	Properties kafkaProperties = new Binder(sources).bind("rpc.trace.kafka.props", Properties.class).get();
		    	if(null == kafkaProperties) {
		    		return;
		    	}
		        
		    	Set<String> propNames = kafkaProperties.stringPropertyNames();
		    	for(String key: propNames) {
		    		// Entries with an empty key or a missing value are skipped. Values are stored
		    		// as strings.
		    		if(StringUtils.isNotEmpty(key) && null != kafkaProperties.getProperty(key)) {
		            	kafkaProps.put(key, kafkaProperties.getProperty(key));
		    		}
		    	}
	    	}catch(Exception e) {
	    		// ignore
	    	}
    	}
    }
}
