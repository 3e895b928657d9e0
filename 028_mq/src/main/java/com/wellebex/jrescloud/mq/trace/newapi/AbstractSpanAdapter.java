/*
 * Wraps a tracing span, exposes its identifiers through TraceLogAdapter and forwards setters to
 * the span.
 */
package com.wellebex.jrescloud.mq.trace.newapi;

import com.wellebex.jrescloud.mq.trace.TraceLogAdapter;
import com.wellebex.jrescloud.trace.context.AbstractSpan;

public class AbstractSpanAdapter implements TraceLogAdapter{
	/**
	 * Set by setSpan or by a subclass constructor. Every method dereferences it, so it must be
	 * non-null before any call.
	 */
	protected AbstractSpan span;
	
	public AbstractSpan getRealSpan(){
		return this.span;
	}
	public void setSpan(AbstractSpan span) {
		this.span = span;
	}
	public void setMessage(Object obj){
		this.span.setMessage(obj);
	}
	
	@Override
	public String getSpanId() {
		return this.span.getSpanid();
	}
	@Override
	public String getTraceId() {
		return this.span.getTraceid();
	}
	@Override
	public String getDepotId() {
		return this.span.getDepotid();
	}
	@Override
	public String getSpanType() {
		// Reports the name of the span type's enum constant.
		return this.span.getSpanType().name();
	}
	
	public void setBrokerIp(String address){
		span.setBrokerIp(address);
	}
}
