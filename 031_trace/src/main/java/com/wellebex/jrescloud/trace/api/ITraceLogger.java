package com.wellebex.jrescloud.trace.api;

import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;

/**
 * 跟踪日志写入定义.
 * 编写者只需要实现 {@link #trace(TraceLogInfo...)} 方法，完成日志写入到数据存储中.
 *
 */
public interface ITraceLogger {

    /**
     * Varargs, so a caller may pass any number of entries, including none; an implementation must
     * accept an empty array.
     */
    void trace(TraceLogInfo... traceLogInfos);
    
}
