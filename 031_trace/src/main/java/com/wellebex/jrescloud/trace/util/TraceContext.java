/*
 * Keeps one key/value map per thread, created on first use by the ThreadLocal and dropped by
 * removeContext, so code on a thread shares state without passing it around. Storing a
 * TraceLogInfo also copies its trace and span IDs into the span-based trace context. Reading the
 * key trace.currentTrace falls back to building a TraceLogInfo from that context's bottom span. A
 * static flag, shared by all threads, is exposed through openTraceEnable.
 */
package com.wellebex.jrescloud.trace.util;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class TraceContext{

    /**
     * initialValue gives each thread its own empty context on its first getContext call, so
     * getContext never returns null.
     */
    private final static ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>(){
        @Override
        protected TraceContext initialValue() {
            return new TraceContext();
        }
    };

    private final Map<String, Object> map = new HashMap<>();

    private static boolean openTraceEnable = false;

    private TraceContext(){
    }

    public static TraceContext getContext(){
        return LOCAL.get();
    }

    public static void removeContext(){
        LOCAL.remove();
    }
    
    public static void clearOpenTrace(){
        openTraceEnable = true;
    }
    
    public static boolean openTraceEnable(){
    	return openTraceEnable;
    }

    public TraceContext set(String key, Object value){
        // A null value deletes the key rather than storing null, so a later get returns null
        // either way.
        if(value == null){
            if(StringUtils.isNotBlank(key) && map.containsKey(key)){
                map.remove(key);
            }
        }else{
        	if(value instanceof TraceLogInfo){
        		TraceLogInfo temp = (TraceLogInfo)value;
        		// 同步老的spanID
        		com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(temp.getTraceId(), temp.getSpanId());
        	}
            map.put(key, value);
        }
        return this;
    }

    public TraceContext remove(String key){
        if(StringUtils.isNotBlank(key) && map.containsKey(key)){
            map.remove(key);
        }
        return this;
    }

    public Object get(String key){
        // 上层使用trace.currentTrace key进行获取Trace上下文信息，所以单独处理
        if(!(StringUtils.isNotBlank(key)
                && key.equals("trace.currentTrace")
                && (map == null || !map.containsKey("trace.currentTrace")))){
            return map.get(key);
        }

        // Reached only when the key is trace.currentTrace and the map holds no entry for it, so an
        // explicitly stored entry always wins over the built value.
        AbstractSpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getBottomSpan();
        if (span == null) {
            return null;
        }
        // 构造TraceLogInfo对象. No package is passed: passing the span's own bytes would set them
        // on the span again and count their length once more on every call.
        return TraceUtils.constructTraceLogInfo(span, ModuleType.SERVER_RECEIVE, null, null);
    }
}
