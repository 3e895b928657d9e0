package com.wellebex.jrescloud.common.log.context;

import org.slf4j.MDC;

/**
 * Per-thread log context of the call being served. Its values are also put into the logging
 * MDC ("functionId"), so log patterns can print them.
 */
public final class LogContext {

    private static final String FUNCTION_ID = "functionId";

    private static final ThreadLocal<LogContext> CONTEXT = ThreadLocal.withInitial(LogContext::new);

    private LogContext() {
    }

    public static LogContext getContext() {
        return CONTEXT.get();
    }

    public static void removeContext() {
        CONTEXT.remove();
        MDC.remove(FUNCTION_ID);
    }

    public void setFunctionId(String functionId) {
        if (functionId == null) {
            MDC.remove(FUNCTION_ID);
        } else {
            MDC.put(FUNCTION_ID, functionId);
        }
    }
}
