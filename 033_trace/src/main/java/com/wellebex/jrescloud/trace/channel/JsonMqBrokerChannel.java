/*
 * Writes the pair of trace records for the broker that relays an MQ span. It reinitialises the
 * thread's TraceContext with the source's trace and span ids, creates an EntrySpan of the matching
 * broker span type named after svsName, and finishes it. For an ExitSpan source it logs the broker
 * as a server (receive then send); for any other source it logs the broker as a client (send then
 * receive). The context is removed at the end, so the thread carries no broker state into its next
 * task.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.channel.segment.Context;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

public class JsonMqBrokerChannel {

    private static final Logger log = LoggerFactory.getLogger("com.wellebex.jrescloud.common.log.trace.Trace");

    @Async("traceExecutor")
    public void sendMqBrokerSpan(AbstractSpan span, String traceid, String spanid, String brokerIp, String brokerName, String svsName) {
        //broker产生新的trace上下文
        TraceContext.get().init(traceid, spanid);
        SpanType brokerSpan = SpanType.getBrokerSpanType(span.getSpanType());
        //以svsName创建broker的span
        EntrySpan broker = TraceContext.get().createEntrySpan(brokerSpan, svsName, Encode.UTF8);
        broker.setProtocol(span.getProtocol());
        broker.setBrokerIp(brokerIp);
        broker.setBrokerName(brokerName);
        // The span is finished before any record is built, so both records are built from the
        // finished span.
        broker.finish();
        if (span instanceof ExitSpan) {
            // Combined with the segments' depot-id rules, both branches print r0 then a0. Here
            // EntryStartSegment copies r0 and EntryEndSegment prints a0; in the else branch
            // ExitStartSegment prints r0 and ExitEndSegment copies a0.
            broker.setDepotid("r0");
            log.info(Context.buildSegment(broker, ModuleType.SERVER_RECEIVE));
            broker.changeToNextIdx();
            log.info(Context.buildSegment(broker, ModuleType.SERVER_SEND));

        } else {
            broker.setDepotid("a0");
            log.info(Context.buildSegment(broker, ModuleType.CLIENT_SEND));
            broker.changeToNextIdx();
            log.info(Context.buildSegment(broker, ModuleType.CLIENT_RECEIVE));
        }
        TraceContext.remove();
    }

}
