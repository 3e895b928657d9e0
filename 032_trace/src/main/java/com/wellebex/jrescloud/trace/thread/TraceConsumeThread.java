/*
 * Pool task that sends one span list through the global channel when the output gate allows it,
 * and logs send failures instead of propagating them.
 */
package com.wellebex.jrescloud.trace.thread;

import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceConsumeThread extends AbstractMessageConsumeThread {
    private static final Logger logger = LoggerFactory.getLogger(TraceConsumeThread.class);

    @Override
    protected void processMessage() {
        // A non-List message or a missing channel ends the task without sending, logging or
        // calling TraceContext.remove.
        if (message != null && message instanceof List && null != GlobalContext.getInstance().getChannel()) {
            try {
                // Whether output happens depends on the last span's force flags, falling back to
                // the global trace setting.
                if (GlobalTraceInfoUtils.isSpanOutputEnabled((List) message)) {
                    GlobalContext.getInstance().getChannel().send((List) message);
                }
            } catch (Exception e) {
                logger.warn("Not qualified trace msg. {}", e.getMessage());
            } finally {
                // Bodies filled lazily while sending count against this pool thread's context;
                // dropping it keeps that count to the one span list.
                TraceContext.remove();
            }
            return;
        }
    }
}
