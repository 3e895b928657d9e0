package com.wellebex.jrescloud.mq.trace;

/**
 * Read-only trace identifiers shared by the log-record and span adapters.
 */
public interface TraceLogAdapter {
	String getTraceId();
	String getSpanId();
	String getDepotId();
	String getSpanType();
}
