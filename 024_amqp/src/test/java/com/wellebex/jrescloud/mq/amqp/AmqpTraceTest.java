/*
 * Spring Boot test that opens a trace on the test thread, publishes on outTr inside an entry span,
 * and finishes the trace. Output and input share a run-specific destination. The Listener
 * therefore receives the message on a consumer thread and records both the headers and the trace
 * id that TraceContext holds there. The test then checks that the publish wrote hs-mq-trace-*
 * headers with the caller's trace id and that the consumer's context took the same id.
 */
package com.wellebex.jrescloud.mq.amqp;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.mq.annotation.EnableBinding;
import com.wellebex.jrescloud.mq.annotation.MessageBinding;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Trace propagation: a publish inside a traced call writes the hs-mq-trace-* headers, and the
 * consumer continues that trace.
 */
@SpringBootTest(classes = AmqpTraceTest.App.class, properties = {
        "app.name=mqtrace", "app.group=g9", "app.version=1.0.0", "app.server.port=8080", "rpc.trace.log=true",
        "hs.mq.binder.b1.type=rabbit", "hs.mq.binder.b1.host=127.0.0.1", "hs.mq.binder.b1.username=guest",
        "hs.mq.binder.b1.password=guest",
        "hs.mq.bindings.output.outTr.binder=b1", "hs.mq.bindings.input.inTr.binder=b1"})
class AmqpTraceTest {

    // Eight-character run marker in every destination and group name; deleteAll removes broker
    // objects whose names contain it.
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @DynamicPropertySource
    static void names(DynamicPropertyRegistry registry) {
        registry.add("hs.mq.bindings.output.outTr.destination", () -> "t9.tr." + RUN);
        registry.add("hs.mq.bindings.input.inTr.destination", () -> "t9.tr." + RUN);
        registry.add("hs.mq.bindings.input.inTr.group", () -> "t9.trq." + RUN);
    }

    @AfterAll
    static void deleteBrokerObjects() throws Exception {
        MqTestSupport.deleteAll(RUN);
    }

    @Autowired
    OutputExchange outputExchange;
    @Autowired
    Listener listener;

    @Test
    @SuppressWarnings("unchecked")
    void traceHeadersAreWrittenOnPublishAndReadOnConsume() throws Exception {
        // A UUID with its dashes removed gives a 32-character hex trace id.
        String traceId = UUID.randomUUID().toString().replace("-", "");
        TraceContext.get().init(traceId, "0");
        // The publish must happen while this span is open, so the headers have a span to take
        // their id and type from.
        TraceContext.get().createEntrySpan(SpanType.MQ_CLIENT_SYNC, "caller", Encode.UTF8);
        outputExchange.publish("outTr", DefaultMessage.build("k", "traced"));
        // The trace is finished before the assertions, so what the listener reports comes from the
        // consumer thread's own context.
        TraceContext.get().finish();

        // The listener writes "traceId" before "headers", so once headers are present both entries
        // are there.
        assertThat(MqTestSupport.await(() -> listener.seen.containsKey("headers"))).isTrue();
        Map<String, String> headers = (Map<String, String>) listener.seen.get("headers");
        assertThat(headers.get("hs-mq-trace-id")).isEqualTo(traceId);
        assertThat(headers).containsKeys("hs-mq-trace-spanid", "hs-mq-trace-spantype");
        assertThat(listener.seen.get("traceId")).isEqualTo(traceId);
    }

    @EnableBinding
    public static class Listener {
        /**
         * Concurrent map shared between the consumer thread that writes and the test thread that
         * reads.
         */
        final Map<String, Object> seen = new ConcurrentHashMap<>();

        @MessageBinding("inTr")
        public void on(String payload, Message message) {
            // String.valueOf turns a null trace id into "null", which fails the equality check
            // rather than throwing.
            seen.put("traceId", String.valueOf(TraceContext.get().getTraceid()));
            seen.put("headers", message.getHeaders());
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Listener.class)
    static class App {
    }
}
