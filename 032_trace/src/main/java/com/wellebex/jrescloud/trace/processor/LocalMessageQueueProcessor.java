/*
 * Concrete processor for trace messages: on overflow it either discards with a warning or, when
 * discard is off, sends the span list synchronously on the submitting thread through the JSON
 * channel.
 */
package com.wellebex.jrescloud.trace.processor;

import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMessageQueueProcessor extends AbstractMessageQueueProcessor {

    private static final Logger logger = LoggerFactory.getLogger(LocalMessageQueueProcessor.class);

    /**
     * Static, so every instance shares it; once it is set, later discards from any processor log
     * nothing.
     */
    private static boolean isDiscardLogged = false;

    /**
     *
     * Creates a new <code>LocalMessageQueueProcessor</code> instance.
     */
    public LocalMessageQueueProcessor(String prefix, int corePoolSize, int maxPoolSize, int queueSize,
                                      int keepAliveSeconds, boolean allowCoreThreadTimeOut, int msgQueueSize,
                                      boolean discard, String consumerThreadName) {
        super(prefix, corePoolSize, maxPoolSize, queueSize, keepAliveSeconds, allowCoreThreadTimeOut, msgQueueSize,
                discard, consumerThreadName);
    }

    protected void discardMessageWhenQueueFull(Object message) {
        if (!isDiscardLogged) {
            logger.warn(
                    "Trace message queue is full. Overhead trace message will be discarded. Further message will be ignored.");
            isDiscardLogged = true;
        }
    }

    protected void handleMessageWhenQueueFull(Object message) {
        // A message that is not a List, or a missing JSON channel, means the message is dropped
        // silently; the send runs on the caller of submit, not on a pool thread.
        if (message != null && message instanceof List && GlobalContext.getInstance().getJsonChannel() != null) {
            try {
                // Uses the same output gate as TraceConsumeThread: the last span's force flags
                // first, then the global trace setting.
                if (GlobalTraceInfoUtils.isSpanOutputEnabled((List) message)) {
                    GlobalContext.getInstance().getJsonChannel().send((List) message);
                }
            } catch (Exception e) {
                logger.warn("Not qualified trace msg. {}", e.getMessage());
            }
            return;
        }
    }
}
