/*
 * Sends each wrapped message to one Kafka topic as protobuf bytes, using a small pool of
 * producers. The constructor only stores settings. start checks servers and topic, fills defaults,
 * builds the producer config and creates the producers. send picks a producer at random, and
 * destroy closes them all and clears the pool. Until start succeeds, and again after destroy, the
 * pool is null and send drops messages silently.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.context.constants.TraceConstants;
import com.wellebex.jrescloud.trace.msg.HslogmsgWrapper;
import com.wellebex.jrescloud.trace.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProtobufKafkaChannel 用于发送消息
 * 
 *
 */
public class ProtobufKafkaChannel implements ProtobufChannelApi {

	private static final Logger log = LoggerFactory.getLogger(ProtobufKafkaChannel.class);

	private String servers;

	private int batchSize;

	private String topic;

	/**
	 * Keys run from 0 to producerCount - 1, matching the indexes send draws.
	 */
	private Map<Integer, Producer<String, byte[]>> producers = null;

	private int lingerms;

	private int producerCount;

	private long maxReqSize;
	
	 private int maxBlockMs;
	
    private int retries;
    
    private int timeout;
    
    private String ack;
    
    private long bufferMemory;
    
    private Map<String, Object> properties;

	public ProtobufKafkaChannel(String servers, int batchSize, String topic, int lingerms, int producerCount,
									long maxReqSize, int maxBlockMs, int retries, int timeout, String ack, long bufferMemory, Map<String, Object> properties) {
		this.servers = servers;
		this.batchSize = batchSize;
		this.topic = topic;
		this.lingerms = lingerms;
		this.producerCount = producerCount;
		this.maxReqSize = maxReqSize;
		this.maxBlockMs = maxBlockMs;
		this.retries = retries;
        this.timeout = timeout;
        this.ack = ack;
        this.bufferMemory = bufferMemory;
        this.properties = properties;
	}

	/**
	 * start
	 */
	public void start() {
		// Returning here leaves producers null, so the channel stays inert.
		if (StringUtils.isBlank(servers) || StringUtils.isBlank(topic)) {
			log.warn("Failed to start Kafka, no servers or topic configured");
			return;
		}
		// Zero counts as unset for both batch size and producer count.
		batchSize = batchSize == 0 ? TraceConstants.DEFAULT_BATCH_SIZE : batchSize; //默认16k
        producerCount = producerCount == 0 ? TraceConstants.DEFAULT_PRODUCER_NO : producerCount;      
		ack = StringUtils.isBlank(ack) ? "1"  :ack;

		Properties configs = new Properties();
		
		// Extra properties go in first, so the explicit puts below win on the same key. For
		// example, a batch.size in properties is overwritten by batchSize.
		if(null != properties && properties.size() > 0) {
			configs.putAll(properties);
		}
		
		configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
		configs.put("batch.size", batchSize);
		configs.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        configs.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        configs.put("linger.ms", lingerms);
        // Kafka expects an int here, so larger values are clamped. For example, 3,000,000,000
        // becomes 2,147,483,647, while 1,048,576 passes through unchanged.
        int kafkaMaxSize = maxReqSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)maxReqSize; // kafka消息最大尺寸
        configs.put("max.request.size", kafkaMaxSize);
        configs.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, maxBlockMs);
        configs.put(ProducerConfig.RETRIES_CONFIG, retries);
        configs.put(ProducerConfig.ACKS_CONFIG, ack);
        configs.put(ProducerConfig.BUFFER_MEMORY_CONFIG, bufferMemory);

        // definition kafka producer num
        producers = new HashMap<Integer, Producer<String, byte[]>>();

        // Every producer shares the same config object.
        for (int i = 0; i < producerCount; i++) {
            Producer<String, byte[]> producer = new KafkaProducer<String, byte[]>(configs);
            //保存每个kafka producer引用
            producers.put(i, producer);
        }
    }

	public void send(HslogmsgWrapper wrappedMsg) {
		if (producers == null) {
            return;
        }

        // With a single producer, the index is always 0 and no Random is created.
        Integer nextProducerIdx = 0;
        if (producerCount > 1) {
            // Picks uniformly from [0, producerCount). For example, a count of 3 yields 0, 1 or 2.
            nextProducerIdx = new Random().nextInt(producerCount);
        }

        KafkaProducer<String, byte[]> producer = (KafkaProducer<String, byte[]>) producers.get(nextProducerIdx);

        // The record has no key, so Kafka's partitioner chooses the partition.
        ProducerRecord<String, byte[]> record = new ProducerRecord<String, byte[]>(topic, wrappedMsg.toProtoByteMsg());
        // The send is asynchronous. A failure shows up only in this callback, where it is logged;
        // the caller never sees it.
        producer.send(record, new Callback() {
			@Override
			public void onCompletion(RecordMetadata metadata, Exception e) {
				if (e != null) {
					log.error("Failed to send msg to Kafka. {}", e.getMessage());
				}
			}
		});
	}

    @Override
    public void destroy() {
        if (producers != null) {
            for (Producer<String, byte[]> producer : producers.values()) {
                producer.close();
            }
            // Clearing the pool turns later sends into no-ops and makes a second destroy harmless.
            producers = null;
        }
    }



   
}
