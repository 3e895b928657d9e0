/*
 * Starts an embedded Kafka broker before the Spring context and points the trace channel at it. It
 * then records one trace with a single exit span and reads the record back with a plain consumer.
 * The producer's client.id is checked through the JMX app-info bean that Kafka registers under
 * that id, which shows that rpc.trace.kafka.props entries reach the producer. The record value is
 * taken apart by hand: a 4-byte header constant, a 4-byte length of the rest, then the Hslogmsg
 * bytes.
 */
package com.wellebex.jrescloud.trace;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.protobuff.Trace.Hslogmsg;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * protobuf: each finished span list goes to Kafka (an in-process broker) as the 8-byte header
 * and the serialized Hslogmsg. rpc.trace.kafka.props.* reach the producer (client.id here).
 */
@SpringBootTest(classes = ProtobufKafkaTraceTest.TraceApp.class, properties = {
        "app.name=proto-app", "app.group=g", "app.version=1.0", "rpc.trace.type=protobuf",
        "rpc.trace.log=true", "rpc.trace.kafka.topic=trace", "rpc.trace.kafka.acks=1",
        "rpc.trace.kafka.props.client.id=trace-probe"})
class ProtobufKafkaTraceTest {

    static EmbeddedKafkaBroker broker;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TraceApp {
    }

    @BeforeAll
    static void startBroker() {
        // Starts one broker with controlled shutdown on and one partition per topic, and creates
        // the "trace" topic up front.
        broker = new EmbeddedKafkaBroker(1, true, 1, "trace");
        broker.afterPropertiesSet();
    }

    @AfterAll
    static void stopBroker() {
        broker.destroy();
    }

    @DynamicPropertySource
    static void kafka(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts, after startBroker() has run, so the
        // broker's real address reaches rpc.trace.kafka.servers.
        registry.add("rpc.trace.kafka.servers", () -> broker.getBrokersAsString());
    }

    @Test
    void spanListGoesToKafkaAsHeaderAndHslogmsg() throws Exception {
        // Kafka registers an app-info MBean named by client id for each producer, so this bean
        // exists only if the client.id property reached the producer.
        assertThat(ManagementFactory.getPlatformMBeanServer()
                .isRegistered(new ObjectName("kafka.producer:type=app-info,id=trace-probe"))).isTrue();

        TraceLogInfo root = TraceUtils.beginLogTrace("node", "svc.entry");
        TraceLogInfo out = TraceUtils.outStartLogTrace(root, "1", "svc.remote", "1");
        TraceUtils.outEndLogTrace(out, null, "1", null);
        TraceUtils.endLogTrace(root, "0");

        Map<String, Object> props = new HashMap<>();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "trace-reader");
        // earliest makes the new consumer group read the record that was sent before it
        // subscribed.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        try (KafkaConsumer<String, byte[]> consumer =
                     new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(Collections.singletonList("trace"));
            ConsumerRecord<String, byte[]> record = null;
            // Polls in 500 ms steps for up to 20 seconds. The loop keeps the last record of a
            // batch and stops once any record has arrived.
            long deadline = System.currentTimeMillis() + 20000;
            while (record == null && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, byte[]> r : consumer.poll(Duration.ofMillis(500))) {
                    record = r;
                }
            }
            assertThat(record).as("trace record").isNotNull();
            ByteBuffer value = ByteBuffer.wrap(record.value());
            // ByteBuffer reads big-endian. The first int must equal the header constant and the
            // second the payload size; for example, a 200-byte value carries 192 bytes of
            // Hslogmsg.
            assertThat(value.getInt()).isEqualTo(0x1ED36A01);
            assertThat(value.getInt()).isEqualTo(record.value().length - 8);
            Hslogmsg msg = Hslogmsg.parseFrom(Arrays.copyOfRange(record.value(), 8, record.value().length));
            assertThat(msg.getInfo().getTraceId()).isEqualTo(root.getTraceId());
            // Only the exit span appears in refs, as span 0.1.
            assertThat(msg.getRefsList()).extracting(r -> r.getSpanId()).containsExactly("0.1");
        }
    }
}
