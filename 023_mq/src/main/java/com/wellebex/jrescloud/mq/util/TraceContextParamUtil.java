package com.wellebex.jrescloud.mq.util;

import com.wellebex.jrescloud.mq.trace.MQTraceUtilsAdapter;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

/**
 * The trace flag ("0"/"1") of the current thread's trace, carried in the hs-mq-trace-flag header.
 * Only the new trace API (TraceContext) has it.
 */
public class TraceContextParamUtil {

    private TraceContextParamUtil() {
    }

    public static boolean supportTraceFlag() {
        return MQTraceUtilsAdapter.isNewApi();
    }

    public static String getTraceFlag() {
        return TraceContext.get().getTraceFlag();
    }

    public static void setTraceFlag(String traceFlag) {
        TraceContext.get().setTraceFlag(traceFlag);
    }
}
