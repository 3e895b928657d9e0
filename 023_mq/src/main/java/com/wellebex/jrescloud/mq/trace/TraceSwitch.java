/*
 * Process-wide mutable flags for tracing, both off by default.
 */
package com.wellebex.jrescloud.mq.trace;

public class TraceSwitch {
    public static boolean traceEnabled = false;
    public static boolean useConsumeNewTrace = false;
}
