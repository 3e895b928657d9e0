/*
 * Checks the span model on a booted Spring context. Spans opened through a TraceContext object or
 * through the static TraceUtils calls are finished, then handed as one list per trace to a channel
 * bean that only records them. Each test opens and closes its spans on the JUnit thread, and one
 * test also uses a pool thread. It then blocks on the shared SENT queue for the delivered list and
 * checks span ids, their order and the trace ids. Context state and SENT are reset before every
 * test, so a list left over from one test cannot satisfy another.
 */
package com.wellebex.jrescloud.trace;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.trace.channel.Channel;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.log.SpanContext;
import com.wellebex.jrescloud.trace.log.TraceLog;
import com.wellebex.jrescloud.trace.processor.AbstractMessageQueueProcessor;
import com.wellebex.jrescloud.trace.processor.LocalMessageQueueProcessor;
import com.wellebex.jrescloud.trace.thread.TraceConsumeThread;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

/**
 * Spans made through TraceContext and through the static TraceUtils reach the configured
 * channel (here a recording "jsonChannel") through the "localProcessor" queue.
 */
@SpringBootTest(classes = TraceSpanModelTest.TraceApp.class, properties = {
        "app.name=trace-app", "app.group=g", "app.version=1.0", "rpc.trace.type=json",
        "rpc.trace.log=true", "rpc.protocol.name=t2", "rpc.protocol.charset=utf-8"})
class TraceSpanModelTest {

    // Holds every list the channel receives, in delivery order. It is static so the anonymous
    // channel bean and the test methods share it, and it is blocking so a test can wait up to five
    // seconds for the hand-off.
    static final BlockingQueue<List<AbstractSpan>> SENT = new LinkedBlockingQueue<>();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TraceApp {
        @Bean(name = "localProcessor")
        AbstractMessageQueueProcessor localProcessor() {
            // The last argument passes TraceConsumeThread's class name as the consumer thread type
            // for this queue; the other settings are passed as given.
            return new LocalMessageQueueProcessor("traceProcessor", 2, 2, 1, 60, true, 100, false,
                    TraceConsumeThread.class.getName());
        }

        @Bean(name = "jsonChannel")
        Channel jsonChannel() {
            // Records instead of writing. start and destroy do nothing, and sendAsync falls
            // through to send, so either delivery path ends as one SENT entry holding the span
            // list as passed.
            return new Channel() {
                public void start() {
                }

                public void sendAsync(List<AbstractSpan> spans) {
                    send(spans);
                }

                public void send(List<AbstractSpan> spans) {
                    SENT.add(spans);
                }

                public void destroy() {
                }
            };
        }
    }

    @BeforeEach
    void clear() {
        // Both TraceContext classes are reset because the tests drive spans through each API.
        // Spans left open by an earlier test on this thread could otherwise nest under this test's
        // trace or join it.
        TraceContext.remove();
        com.wellebex.jrescloud.trace.util.TraceContext.removeContext();
        SENT.clear();
    }

    // Span ids in the order the channel received them, so one assertion can check both nesting and
    // completion order.
    private static List<String> ids(List<AbstractSpan> spans) {
        return spans.stream().map(AbstractSpan::getSpanid).collect(Collectors.toList());
    }

    @Test
    void traceContextNestsSpansAndHandsTheFinishedListToTheChannel() throws Exception {
        // The entry span is opened first and the exit span on the same context, so the exit
        // becomes the active span and shares the entry's trace id; their ids are 0 and 0.1.
        TraceContext context = TraceContext.get();
        EntrySpan entry = context.createEntrySpan(SpanType.PROC_SYNC, "svc.entry", Encode.UTF8);
        ExitSpan exit = context.createExitSpan(SpanType.PROC_SYNC, "svc.remote", Encode.UTF8);
        assertThat(exit.getTraceid()).isEqualTo(entry.getTraceid());
        assertThat(context.getActiveSpan()).isSameAs(exit);

        context.finish(); // the exit span stays buffered while the entry span is open
        // Closing the entry span closes the trace, and only then is the whole list delivered. The
        // expected order 0.1, 0 matches the order of the two finish() calls.
        context.finish();

        List<AbstractSpan> spans = SENT.poll(5, TimeUnit.SECONDS);
        assertThat(ids(spans)).containsExactly("0.1", "0");
        assertThat(spans).allSatisfy(s -> assertThat(s.getEndTime()).isNotNull());
        assertThat(spans.get(1).getTraceid()).isEqualTo(entry.getTraceid());
    }

    @Test
    void staticApiTracesAcrossThreads() throws Exception {
        // The root entry span gets id 0. Asking for a custom async trace takes the next child
        // number, 0.1, to be handed to another thread.
        TraceLogInfo root = TraceUtils.beginLogTrace("node", "svc.entry");
        TraceLogInfo forChild = TraceUtils.getCustomAsyncTrace();
        assertThat(forChild.getSpanId()).isEqualTo("0.1");

        // The worker adopts forChild as its thread's trace, so its exit span belongs to the root's
        // trace. get() makes the test wait for that thread and rethrows its assertion failures.
        CompletableFuture.runAsync(() -> {
            TraceUtils.setThreadLocalTrace(forChild);
            // in a cross-thread context the count appears twice and is read once
            assertThat(TraceUtils.getCustomAsyncTrace().getSpanId()).isEqualTo("0.1-1.1");
            TraceLogInfo out = TraceUtils.outStartLogTrace(forChild, "1", "svc.async", "1");
            TraceUtils.outEndLogTrace(out, null, "1", null);
        }).get(5, TimeUnit.SECONDS);
        // The worker's exit span is delivered alone, as a one-span list with id 0.1-2 under the
        // root's trace id, while the root is still open.
        List<AbstractSpan> child = SENT.poll(5, TimeUnit.SECONDS);
        assertThat(ids(child)).containsExactly("0.1-2");
        assertThat(child.get(0).getTraceid()).isEqualTo(root.getTraceId());

        // Back on the main thread the next exit span is numbered 0.2, because 0.1 went to the
        // async hand-off. Ending the root then sends 0.2 and 0 together.
        TraceLogInfo out = TraceUtils.outStartLogTrace(root, "1", "svc.remote", "1");
        TraceUtils.outEndLogTrace(out, null, "1", null);
        TraceUtils.endLogTrace(root, "0");
        assertThat(ids(SENT.poll(5, TimeUnit.SECONDS))).containsExactly("0.2", "0");
    }

    @Test
    void currentTraceLeavesTheMessageCountAndCharsetComesFromTheCharsetKey() throws Exception {
        // Opens an incoming span for trace t1 with a 10-byte request body. Three getCurrentTrace()
        // reads in a row must leave the context's message length at 10, the size of that body.
        TraceLogInfo in = TraceUtils.inStartLogTrace("t1", null, null, "1", "svc.in", null, new byte[10]);
        for (int i = 0; i < 3; i++) {
            TraceUtils.getCurrentTrace();
        }
        assertThat(TraceContext.get().getCurrentMsgLen()).isEqualTo(10);
        // rpc.protocol.name=t2 is the protocol; the charset is rpc.protocol.charset=utf-8
        assertThat(in.getCharset()).isEqualTo(String.valueOf(Encode.UTF8.getType()));
        TraceUtils.inEndLogTrace(in, null);
        // the finished span is handed on asynchronously: wait for it so no later test receives it
        assertThat(ids(SENT.poll(5, TimeUnit.SECONDS))).containsExactly("0");
    }

    @Test
    void eachTraceLogKeepsItsOwnTraceId() {
        // The span type lives in the thread's SpanContext and is set before either TraceLog
        // creates a span. It is removed at the end so that later tests on this thread do not see
        // it.
        SpanContext.getContext().setSpanType("1");
        // Two TraceLog objects on one thread each get their own trace id before creating their
        // server start span. The first serialized string of each must quote its own id, not the
        // one set last.
        TraceLog first = new TraceLog();
        first.setTraceId("trace-a");
        first.createServerStartSpan(null);
        TraceLog second = new TraceLog();
        second.setTraceId("trace-b");
        second.createServerStartSpan(null);
        assertThat(first.toStrings().get(0)).contains("\"trace-a\"");
        assertThat(second.toStrings().get(0)).contains("\"trace-b\"");
        SpanContext.remove();
    }
}
