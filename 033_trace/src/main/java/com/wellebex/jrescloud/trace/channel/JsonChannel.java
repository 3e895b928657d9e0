/*
 * Turns a list of spans into trace-log lines. Each EntrySpan or ExitSpan is rendered to JSON by
 * Context.buildSegment and written at info level to the shared Trace logger, and MQ spans also
 * produce broker records through JsonMqBrokerChannel. A synchronous span emits both halves of its
 * call in one pass, receive then send for entries and send then receive for exits, calling
 * changeToNextIdx between them. An async span emits only one half, chosen by whether its end time
 * is set. start and destroy do nothing.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.channel.segment.Context;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.SpanType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

public class JsonChannel implements Channel {

    private static final Logger log = LoggerFactory.getLogger("com.wellebex.jrescloud.common.log.trace.Trace");

    private JsonMqBrokerChannel mqBrokerChannel;

    public JsonChannel(JsonMqBrokerChannel mqBrokerChannel) {
        this.mqBrokerChannel = mqBrokerChannel;
    }

    @Override
    public void start() {

    }

    /**
     * Runs send on traceExecutor only when called through the Spring proxy with async enabled; a
     * direct call runs synchronously on the caller's thread.
     */
    @Async("traceExecutor")
    public void sendAsync(List<AbstractSpan> trace) {
        send(trace);
    }

    @Override
    public void send(List<AbstractSpan> trace) {
        if (null == trace || trace.isEmpty()) {
            return;
        }
        int size = trace.size();
        // The list is walked from last to first, so records are logged in reverse list order;
        // spans that are neither EntrySpan nor ExitSpan are skipped.
        for (int i = size - 1; i >= 0; i--) {
            AbstractSpan abstractSpan = trace.get(i);
            if (abstractSpan instanceof EntrySpan) {
                EntrySpan span = (EntrySpan) abstractSpan;
                sendEntrySpan(span);
            } else if (abstractSpan instanceof ExitSpan) {
                ExitSpan span = (ExitSpan) abstractSpan;
                sendExitSpan(span);
            }
        }

    }

    private void sendEntrySpan(EntrySpan span) {
        //异步请求
        if (span.isAsyn()) {
            //异步请求的第一个片段
            if (span.getEndTime() == null) {
                log.info(Context.buildSegment(span, ModuleType.SERVER_RECEIVE));
            } else {
                log.info(Context.buildSegment(span, ModuleType.SERVER_SEND));
                // Broker records follow only the completing half of an async call, so an async
                // span without an end time never produces one.
                sendBrokerSpans(span);
            }
        } else {
            log.info(Context.buildSegment(span, ModuleType.SERVER_RECEIVE));
            // changeToNextIdx mutates the span between the two records, so the SERVER_SEND record
            // is built from the updated span, including its index.
            span.changeToNextIdx();
            log.info(Context.buildSegment(span, ModuleType.SERVER_SEND));
            sendBrokerSpans(span);
        }
    }

    private void sendExitSpan(ExitSpan span) {
        //异步请求
        if (span.isAsyn()) {
            if (span.getEndTime() == null) {
                //异步请求的第一个片段
                log.info(Context.buildSegment(span, ModuleType.CLIENT_SEND));
            } else {
                //异步请求的第二个片段
                log.info(Context.buildSegment(span, ModuleType.CLIENT_RECEIVE));
                sendBrokerSpans(span);
            }
        } else {
            log.info(Context.buildSegment(span, ModuleType.CLIENT_SEND));
            span.changeToNextIdx();
            log.info(Context.buildSegment(span, ModuleType.CLIENT_RECEIVE));
            sendBrokerSpans(span);
        }
    }

    private void sendBrokerSpans(AbstractSpan span) {
        if (span == null) {
            return;
        }
        SpanType spanType = span.getSpanType();
        String traceid = span.getTraceid();
        String spanid = span.getSpanid();
        String brokerIp = span.getBrokerIp();
        String brokerName = span.getBrokerName();
        // When the span has no server name, "broker" is used, and this becomes the name of the
        // broker's span in JsonMqBrokerChannel.
        String svsName = span.getServerName() == null ? "broker" : span.getServerName();
        // Non-MQ span types stop here, so only MQ spans produce a broker record.
        if (!spanType.isMq()) {
            return;
        }
        // An exit span whose message has a non-empty error code gets no broker record.
        if (span instanceof ExitSpan) {
            if (!span.getMessage().getErrorCode().isEmpty()) {
                return;
            }
        }
        // With no broker channel, the span's own records are already logged and only the broker
        // record is dropped.
        if (null != mqBrokerChannel) {
            mqBrokerChannel.sendMqBrokerSpan(span, traceid, spanid, brokerIp, brokerName, svsName);
        }
    }

    @Override
    public void destroy() {

    }

}
