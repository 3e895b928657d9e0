/*
 * Implements Channel by wrapping each span list in an HslogmsgWrapper and passing it to a
 * ChannelAdapter. The adapter's sender is picked by the builder's channel type: a Kafka sender for
 * PROTOBUF, a JSON logging sender for JSONPROTO. The builder gathers the Kafka settings, but only
 * the PROTOBUF path uses them. start, send and destroy each forward to the adapter, so callers
 * must call start before sending and destroy when finished.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.constants.ChannelType;
import com.wellebex.jrescloud.trace.msg.HslogmsgWrapper;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

/**
 * ProtobufChannel 用于发送消息
 * 
 *
 */
public class ProtobufChannel implements Channel {

    private static final Logger log = LoggerFactory.getLogger(ProtobufChannel.class);

    private ChannelAdapter adapter;

    /**
     * Only stores the settings; Kafka producers are created later, in start.
     */
    private ProtobufChannel(String servers, int batchSize, String topic, int lingerms, int producerCount, long maxReqSize, int maxBlockMs,
    						int retries, int timeout, String ack, long bufferMemory, Map<String, Object> properties){
    	ProtobufKafkaChannel channel = new ProtobufKafkaChannel(servers, batchSize, topic, lingerms, producerCount, maxReqSize, maxBlockMs, retries, timeout, ack, bufferMemory, properties);
    	adapter = new ChannelAdapter(channel);
    }
    
    /**
     * Used for JSONPROTO. This sender needs no settings, so all builder values are ignored.
     */
    private ProtobufChannel(){
    	ProtobufJsonChannel channel = new ProtobufJsonChannel();
    	adapter = new ChannelAdapter(channel);
    }

    public void start(){
        adapter.start();
    }

    /**
     * send
     */
    public void send(List<AbstractSpan> trace) {
    	 // The whole span list becomes one message: one Kafka record or one log line per call.
    	 HslogmsgWrapper msgWrapper = HslogmsgWrapper.newBuilder().setSpanList(trace).build();
    	 adapter.send(msgWrapper);
    }

    
    /**
     * Runs on the traceExecutor bean only when called through the Spring proxy. A call from inside
     * this class runs on the caller's thread.
     */
    @Async("traceExecutor")
    public void sendAsync(List<AbstractSpan> trace) {
    	send(trace);
    }
    
    public ChannelAdapter getAdapter() {
		return adapter;
	}

	public void destroy(){
		adapter.destroy();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder
     */
    public static class Builder implements IBuilder<ProtobufChannel> {
    	/**
    	 * Fields left unset stay at zero or null. ProtobufKafkaChannel.start replaces a zero batch
    	 * size, a zero producer count and a blank ack with defaults.
    	 */
    	private ChannelType channelType;
        private String servers;
        private int batchSize;
        private String topic;
        private int lingerms;
        private int producerCount;
        private long maxReqSize;
        private int maxBlockMs;
        private int retries;
        private int timeout;
        private String ack;
        private long bufferMemory;
        private Map<String, Object> properties;

        public Builder setServers(String servers){
            this.servers = servers;
            return this;
        }
        public Builder setBatchSize(int batchSize){
            this.batchSize = batchSize;
            return this;
        }
        public Builder setTopic(String topic){
            this.topic = topic;
            return this;
        }
        public Builder setLingerms(int lingerms){
            this.lingerms = lingerms;
            return this;
        }
        public Builder setProducerCount(int producerCount){
            this.producerCount = producerCount;
            return this;
        }
        public Builder setMaxReqSize(long maxReqSize){
            this.maxReqSize = maxReqSize;
            return this;
        }
        public Builder setChannelType(ChannelType channelType){
            this.channelType = channelType;
            return this;
        }

        public Builder setMaxBlockMs(int maxBlockMs) {
        	this.maxBlockMs = maxBlockMs;
			return this;
		}
        
        public Builder setRetries(int retries) {
        	this.retries = retries;
        	return this;
        }
        
        public Builder setTimeout(int timeout) {
        	this.timeout = timeout;
        	return this;
        }
        
        public Builder setAck(String ack) {
        	this.ack = ack;
        	return this;
        }
        
        public Builder setBufferMemory(long bufferMemory) {
        	this.bufferMemory = bufferMemory;
        	return this;
        }
        
        public Builder setProperties(Map<String, Object> properties) {
        	this.properties = properties;
        	return this;
        }
        

		@Override
        public ProtobufChannel build() {
            // The type alone picks the constructor; the other fields are never checked here.
            if(channelType == ChannelType.PROTOBUF) {
                return new ProtobufChannel(servers, batchSize, topic,lingerms, producerCount, maxReqSize, maxBlockMs, retries, timeout, ack, bufferMemory, properties);
            }else if(channelType == ChannelType.JSONPROTO){
                return new ProtobufChannel();
            }
            // Returned for a null or unknown type, so callers must check for null before calling
            // start.
            return null;
        }

    }

   

}
