/*
 * Drives one traced call through the static TraceUtils API and reads back the JSON lines the trace
 * channel writes to the Trace logger. A test appender copies each formatted message into LINES.
 * next() waits for a given number of lines, checks that each is of type "1" and returns their info
 * arrays. Those arrays are read by index: 0 is the trace id, 1 the span id, 3 the node mark, 5 the
 * name compared with "mq-broker" and 11 the app type. A plain exit gives four lines, and an exit
 * of span type "4" gives six, two of them the broker's.
 */
package com.wellebex.jrescloud.trace;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.trace.context.constants.AppType;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * With rpc.trace.type=json the JsonTraceAutoConfiguration channel writes the SR/SS and CS/CR
 * segments to the Trace logger, and MQ exit spans add a broker span. Async is on, so the broker
 * span goes through the "traceExecutor".
 */
@SpringBootTest(classes = JsonTraceOutputTest.TraceApp.class, properties = {
        "app.name=json-app", "app.group=g", "app.version=1.0", "rpc.trace.type=json", "rpc.trace.log=true"})
class JsonTraceOutputTest {

    static final String TRACE_LOGGER = "com.wellebex.jrescloud.common.log.trace.Trace";
    static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    // Created once and reused by every test method, then removed from the logger in release().
    static AbstractAppender appender;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableAsync
    static class TraceApp {
    }

    /** Attached after the context has started, since Boot re-initialises log4j2 then. */
    @BeforeEach
    void captureTraceLogger() {
        // Drops lines that an earlier test left unread.
        LINES.clear();
        org.apache.logging.log4j.core.Logger logger =
                ((LoggerContext) LogManager.getContext(false)).getLogger(TRACE_LOGGER);
        if (appender == null) {
            appender = new AbstractAppender("traceCapture", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    LINES.add(event.getMessage().getFormattedMessage());
                }
            };
            appender.start();
        }
        // The appender is attached only when absent, so repeated setup never adds a second copy to
        // the logger.
        if (!logger.getAppenders().containsKey(appender.getName())) {
            logger.addAppender(appender);
        }
        // INFO is set so the trace lines pass the logger's level check whatever the log
        // configuration says.
        logger.setLevel(Level.INFO);
    }

    @AfterAll
    static void release() {
        ((LoggerContext) LogManager.getContext(false)).getLogger(TRACE_LOGGER).removeAppender(appender);
    }

    /** Collects the info arrays of the next n lines. */
    private static List<JSONArray> next(int n) throws InterruptedException {
        List<JSONArray> infos = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String line = LINES.poll(5, TimeUnit.SECONDS);
            assertThat(line).as("trace line %d of %d", i + 1, n).isNotNull();
            assertThat(JSON.parseObject(line).getString("type")).isEqualTo("1");
            infos.add(JSON.parseObject(line).getJSONArray("info"));
        }
        return infos;
    }

    // One entry span with one exit span of the given type. The exit ends with result "1" and the
    // four-byte "pong" response, then the root ends with "0". The root is returned for its trace
    // id.
    private static TraceLogInfo callOnce(String spanType) {
        TraceLogInfo root = TraceUtils.beginLogTrace("node", "svc.entry");
        TraceLogInfo out = TraceUtils.outStartLogTrace(root, spanType, "svc.remote", "1");
        TraceUtils.outEndLogTrace(out, null, "1", "pong".getBytes());
        TraceUtils.endLogTrace(root, "0");
        return root;
    }

    @Test
    void entryAndExitSpansBecomeServerAndClientSegments() throws Exception {
        TraceLogInfo root = callOnce("1");
        List<JSONArray> infos = next(4);
        // Expects SR and SS for span 0, then CS and CR for span 0.1, all under the root's trace
        // id. The CR line carries the microservice app type.
        assertThat(infos).extracting(i -> i.getString(3)).containsExactly("SR", "SS", "CS", "CR");
        assertThat(infos).allSatisfy(i -> assertThat(i.getString(0)).isEqualTo(root.getTraceId()));
        assertThat(infos).extracting(i -> i.getString(1)).containsExactly("0", "0", "0.1", "0.1");
        assertThat(infos.get(3).getString(11)).isEqualTo(AppType.MICRO_SERVICE.getType());
    }

    @Test
    void mqExitSpanAddsABrokerSpan() throws Exception {
        TraceLogInfo root = callOnce("4");
        List<JSONArray> infos = next(6);
        List<JSONArray> broker = new ArrayList<>();
        for (JSONArray info : infos) {
            assertThat(info.getString(0)).isEqualTo(root.getTraceId());
            // Broker lines are picked out by the app type at index 11, so the check does not
            // depend on where among the six they arrive; every line must still carry the root's
            // trace id.
            if (AppType.MQ_BROKER.getType().equals(info.getString(11))) {
                broker.add(info);
            }
        }
        assertThat(broker).extracting(i -> i.getString(3)).containsExactly("SR", "SS");
        assertThat(broker).allSatisfy(i -> assertThat(i.getString(5)).isEqualTo("mq-broker"));
    }
}
