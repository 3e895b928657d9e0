/*
 * Wraps a TraceLogInfo behind the TraceLogAdapter interface and forwards every getter and setter
 * to the wrapped record.
 */
package com.wellebex.jrescloud.mq.trace;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;

public class MQTraceLogAdapter implements TraceLogAdapter {
	private TraceLogInfo logInstance;
	/**
	 * The argument is cast to TraceLogInfo, so any other type throws ClassCastException here and
	 * in setLogInstance. A null instance makes the later accessors throw NullPointerException.
	 */
	public MQTraceLogAdapter(Object logInstance) {
		this.logInstance=(TraceLogInfo)logInstance;
	}
	public Object getLogInstance() {
		return logInstance;
	}
	public void setLogInstance(Object logInstance) {
		this.logInstance=(TraceLogInfo)logInstance;
	}
	public String getName() {
		return logInstance.getName();
	}
	public void setName(String name) {
		logInstance.setName(name);
	}
	public String getIp() {
		return logInstance.getIp();
	}
	public void setIp(String ip) {
		logInstance.setIp(ip);
	}
	public String getTraceId() {
		return logInstance.getTraceId();
	}
	public String getDepotId() {
		return logInstance.getDepotId();
	}
	public String getSpanId() {
		return logInstance.getSpanId();
	}
	public String getSpanType() {
		return logInstance.getSpanType();
	}
	public String getServerName() {
		return logInstance.getServerName();
	}
	public String getCharset() {
		return logInstance.getCharset();
	}
	public void setMyPackage(String pack) {
		logInstance.setMyPackage(pack);
	}
	public void setSpanId(String spanId) {
		logInstance.setSpanId(spanId);
	}
	
}
