/*
 * Runs two traces, one after the other, and reads back the JSON line the protobufandjson channel
 * logs for each. Each trace has an exit span whose request body and destination are cached by
 * message id, the way a codec would do it. With a single task pool thread, both traces pass
 * through the same consumer, and the second trace's 10 KB body must still come out whole. Each
 * line is parsed with Jackson and checked for message type 7, the root's trace id and server name,
 * and a ref for span 0.1 carrying the cached destination and body.
 */
package com.wellebex.jrescloud.trace;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.TraceEventCache;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.util.Base64;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * protobufandjson: each finished span list is written to the Trace logger as the JSON form
 * of the Hslogmsg.
 */
@SpringBootTest(classes = ProtobufJsonTraceTest.TraceApp.class, properties = {
        "app.name=proto-app", "app.group=g", "app.version=1.0", "rpc.trace.type=protobufandjson",
        "rpc.trace.log=true", "rpc.trace.task.poolsize=1"})
class ProtobufJsonTraceTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TraceApp {
    }

    @Test
    void spanListIsLoggedAsProtobufJson() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The appender lives only for this test and is removed in the finally block, so it cannot
        // collect lines from other tests.
        AbstractAppender appender = new AbstractAppender("protoJsonCapture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = ((LoggerContext) LogManager.getContext(false))
                .getLogger("com.wellebex.jrescloud.common.log.trace.Trace");
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            // 10 * 1024 = 10240 bytes per trace, so the two traces together hold 20480 bytes.
            byte[] body = new byte[10 * 1024];
            for (int i = 0; i < 2; i++) {
                TraceLogInfo root = TraceUtils.beginLogTrace("node", "svc.entry");
                TraceLogInfo out = TraceUtils.outStartLogTrace(root, "1", "svc.remote", "1");
                // as an RPC codec does: the request body and destination are cached by message id
                ExitSpan exit = (ExitSpan) TraceContext.get().getActiveSpan();
                // The ids 42 and 43 keep each iteration's cached body and destination under their
                // own key. The id is enabled first, then the destination and then the body are
                // stored, all before the exit span ends.
                exit.setRequestId(42L + i);
                TraceEventCache.markEventIdEnable(42L + i, true);
                TraceEventCache.cacheRequestDstOnly(42L + i, "svc.dst");
                TraceEventCache.cacheRequestEvent(42L + i, body);
                TraceUtils.outEndLogTrace(out, null, "1", null);
                TraceUtils.endLogTrace(root, "0");

                // One line is expected per trace, read within five seconds.
                JsonNode msg = new ObjectMapper().readTree(lines.poll(5, TimeUnit.SECONDS));
                assertThat(msg.get("type").asInt()).isEqualTo(7);
                assertThat(msg.get("info").get("trace_id").asText()).isEqualTo(root.getTraceId());
                assertThat(msg.get("info").get("server_name").asText()).isEqualTo("svc.entry");
                JsonNode ref = msg.get("refs").get(0);
                assertThat(ref.get("span_id").asText()).isEqualTo("0.1");
                assertThat(ref.get("dst_name").asText()).isEqualTo("svc.dst");
                // each trace has its own 16KB budget, also on the one consumer thread
                assertThat(Base64.getDecoder().decode(ref.get("req").asText())).hasSize(body.length);
                // The reply-side rep_clean field must be zero for this call, which was given no
                // response body.
                assertThat(msg.get("mypackage").get("rep_clean").asInt()).isZero();
            }
        } finally {
            logger.removeAppender(appender);
        }
    }
}
