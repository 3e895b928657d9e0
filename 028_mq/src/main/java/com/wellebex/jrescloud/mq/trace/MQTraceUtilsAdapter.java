/*
 * Gives the MQ code one entry point to tracing that works with whichever tracing library is
 * present. support() probes once for the span-based TraceContext and otherwise for the legacy
 * TraceUtils, caching both results. The span methods act only when TraceContext was found and
 * otherwise do nothing or return null, while the log-record methods run whenever either probe
 * succeeded. Adapters returned here are passed back into finishAsync, putCurrentTrace,
 * outEndLogTrace, inEndLogTrace and logTrace.
 */
package com.wellebex.jrescloud.mq.trace;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.mq.trace.newapi.AbstractSpanAdapter;
import com.wellebex.jrescloud.mq.trace.newapi.EntrySpanAdapter;
import com.wellebex.jrescloud.mq.trace.newapi.ExitSpanAdapter;
import com.wellebex.jrescloud.trace.api.ITraceLogger;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import org.springframework.context.ApplicationContext;

public class MQTraceUtilsAdapter {
	private MQTraceUtilsAdapter(){}
	
	private static Boolean supportFlag=null;
	/**
	 * Set to true only by support(), and only when TraceContext loads, so read it through
	 * isNewApi(), which runs the probe first.
	 */
	private static boolean newApi=false;
	
	public static boolean support(){
		if(supportFlag==null){
			// prefer the new tracing API, fall back to the legacy TraceUtils
			try {
				Class.forName("com.wellebex.jrescloud.trace.context.trace.TraceContext");
				newApi=true;
				supportFlag=true;
			} catch (Exception e) {
			} 
			
			// Still null here only when TraceContext failed to load, so the legacy class decides
			// the final flag.
			if(supportFlag==null){
				try {
					Class.forName("com.wellebex.jrescloud.trace.util.TraceUtils");
					supportFlag=true;
				} catch (Exception e) {
					supportFlag=false;
				} 
			}
		}
		return supportFlag;
	}
	public static boolean isNewApi(){
		// Called only to make sure the probe has run, since the probe is what sets newApi.
		support();
		return newApi;
	}

	public static EntrySpanAdapter createEntrySpan(String topic,String charset,String brokerName,String originSpanId){
		if(!isNewApi())return null;

		// Only a charset equal to gbk, ignoring case, selects GBK: "GBK" gives GBK, while "utf-8",
		// any other name or null gives UTF8.
		Encode e=Encode.UTF8;
		if("gbk".equalsIgnoreCase(charset)){
			e=Encode.GBK;
		}
		EntrySpan es=TraceContext.get().createEntrySpan(SpanType.MQ_CLIENT_SYNC, topic,e,originSpanId);
		es.setBrokerName(brokerName);
		return new EntrySpanAdapter(es);
	}
	
	public static String getParentSpanId(){
		if(!isNewApi())
			return null;
		return TraceContext.get().getParentSpanid();
	}
	
	public static ExitSpanAdapter createExitSpan(String topic,String charset,boolean async,String brokerName){
		if(!isNewApi())return null;

		Encode e=Encode.UTF8;
		if("gbk".equalsIgnoreCase(charset)){
			e=Encode.GBK;
		}
		// async chooses the span type here, whereas createEntrySpan always uses MQ_CLIENT_SYNC.
		SpanType st=async?SpanType.MQ_CLIENT_ASYNC:SpanType.MQ_CLIENT_SYNC;
		ExitSpan es=TraceContext.get().createExitSpan(st, topic,e);
		es.setBrokerName(brokerName);
		return new ExitSpanAdapter(es);
	}

	public static void remove(){
		if(isNewApi())
			TraceContext.remove();
	}
	
	public static void finish(){
		if(isNewApi())
			TraceContext.get().finish();
	}

	public static void finishAsync(AbstractSpanAdapter span){
		if(isNewApi())
			TraceContext.finishAsyn(span.getRealSpan());
	}

	public static AbstractSpanAdapter getActiveSpan(){
		if(!isNewApi())return null;
		AbstractSpan span=TraceContext.get().getActiveSpan();
		// No active span, no wrapper.
		if(span==null)return null;
		// The span is wrapped in the base adapter type, so callers cannot call rawClone on the
		// result even when the span is an entry or exit span.
		AbstractSpanAdapter sp=new AbstractSpanAdapter();
		sp.setSpan(span);
		return sp;
	}
	
	public static void init(String traceId,String spanId){
		if(isNewApi())
			TraceContext.get().init(traceId, spanId);
	}
	
	public static MQTraceLogAdapter getCurrentTrace(){
		if(!support())
			return null;
		TraceLogInfo log=TraceUtils.getCurrentTrace();
		if(log==null)return null;
		return new MQTraceLogAdapter(log);
	}
	
	public static void putCurrentTrace(MQTraceLogAdapter sr){
		if(!support())
			return;
		// The legacy TraceContext is named in full because the imported TraceContext is the
		// span-based class. The record is stored under the key trace.currentTrace.
		com.wellebex.jrescloud.trace.util.TraceContext.getContext().set("trace.currentTrace", (TraceLogInfo)(sr.getLogInstance()));
	}
	
	public static MQTraceLogAdapter outStartLogTrace(MQTraceLogAdapter parent,String topic,String charset){
		if(!support())
			return null;
		TraceLogInfo log=TraceUtils.outStartLogTrace((TraceLogInfo)parent.getLogInstance(), "0", topic, charset);
		return new MQTraceLogAdapter(log);
	}
	
	public static MQTraceLogAdapter outEndLogTrace(MQTraceLogAdapter start,String depotId,String charset,Object result){
		if(!support())
			return null;
		TraceLogInfo log=TraceUtils.outEndLogTrace((TraceLogInfo)start.getLogInstance(), depotId, charset, result);
		return new MQTraceLogAdapter(log);
	}

	public static MQTraceLogAdapter inStartLogTrace(String traceId,String depotId,String spanId,String serverName, String charset,Object myPackage){
		if(!support())
			return null;
		TraceLogInfo log=TraceUtils.inStartLogTrace(traceId, depotId, spanId, "0", serverName, charset, myPackage);
		return new MQTraceLogAdapter(log);
	}
	
	public static MQTraceLogAdapter inEndLogTrace(MQTraceLogAdapter start,Object myPackage){
		if(!support())
			return null;
		TraceLogInfo log=TraceUtils.inEndLogTrace((TraceLogInfo)start.getLogInstance(), myPackage);
		return new MQTraceLogAdapter(log);
	}
	public static String longToHex(long id){
		if(!support())
			return null;
		return TraceUtils.longToHex(id);
	}

	public static void logTrace(ApplicationContext context,MQTraceLogAdapter ... logs){
		if(!support())
			return;
		for(MQTraceLogAdapter log:logs)
			context.getBean(ITraceLogger.class).trace(new TraceLogInfo[]{ (TraceLogInfo)(log.getLogInstance())});
	}
}
