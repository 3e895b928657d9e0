/*
 * Contract for objects that accept trace information as an untyped Object.
 */
package com.wellebex.jrescloud.rpc.def.trace;

public interface TraceRecorder {

    /**
     * 设置trace信息
     */
    void setTraceInfo(Object traceInfo);

}
