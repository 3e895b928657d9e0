package com.wellebex.jrescloud.trace.util;

import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

/**
 * Lets other components (e.g. the cache proxy) record a synchronous client call as an exit span
 * of the trace open on the current thread.
 */
public class TraceAdapterUtil {

    /**
     * Set once a trace channel bean has been created; until then no span is opened.
     */
    private static volatile boolean isInitialized = false;

    public static void setIsInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * Opens an exit span under the thread's trace and records the request body. Returns null when
     * no trace channel exists or the thread has no trace, so nothing is logged for calls made
     * outside a trace.
     */
    public static ExitSpan syncOutStart(Protocol protocol, SpanType spanType, String serverName, Encode encode, Object request) {
        if (!isInitialized) {
            return null;
        }
        TraceContext context = TraceContext.get();
        if (StringUtils.isBlank(context.getTraceid())) {
            return null;
        }
        ExitSpan span = context.createExitSpan(spanType, serverName, encode);
        span.setProtocol(protocol);
        span.setRequestMessage(request);
        return span;
    }

    /**
     * Records the failure and finishes the span.
     */
    public static void syncOutEnd(ExitSpan span, Throwable throwable) {
        if (span == null) {
            return;
        }
        span.setMessage(throwable);
        finish(span);
    }

    /**
     * Records the response body (kept only when it is a byte[]) and finishes the span.
     */
    public static void syncOutEnd(ExitSpan span, Object response) {
        if (span == null) {
            return;
        }
        span.setResponseMessage(response);
        finish(span);
    }

    private static void finish(ExitSpan span) {
        TraceContext context = TraceContext.get();
        if (context.getActiveSpan() == span) {
            context.finish();
        } else {
            span.finish();
        }
    }
}
