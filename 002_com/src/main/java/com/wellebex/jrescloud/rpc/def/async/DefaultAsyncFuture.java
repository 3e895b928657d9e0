/*
 * Sends the outcome of an asynchronous provider call back to the consumer. Each set method first
 * reports to the IMonitorAsync bean, but only when setBeginTime was called beforehand. It then
 * completes the trace span given through setTraceInfo. Last, it wraps the value or exception in an
 * RpcResult and writes a Response on the channel given to the constructor. Monitoring and tracing
 * failures are logged rather than thrown; a channel failure surfaces as BaseRpcException code
 * 2608.
 */
package com.wellebex.jrescloud.rpc.def.async;

import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.monitor.IMonitorAsync;
import com.wellebex.jrescloud.rpc.def.trace.TraceRecorder;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>处理异步返回值
 * <p>统计监控、记录链路信息后通过通道发送响应
 */
public class DefaultAsyncFuture implements AsyncFuture, TraceRecorder {
    private static final Log logger = LogFactory.getLog(DefaultAsyncFuture.class);

    private Invocation inv;
    private Invoker<?> invoker;
	/**
	 * Start timestamp in milliseconds; while it is null, both set methods skip monitoring, so it
	 * must be set before set is called.
	 */
	private Long beginTime;

	/**
	 * Channel the response is written to, fixed at construction.
	 */
	private final ExchangeChannel channel;

    public DefaultAsyncFuture(Invoker<?> invoker, Invocation inv, ExchangeChannel channel) {
        this.inv = inv;
        this.channel = channel;
        this.invoker = invoker;
    }
    
    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }
    
    /**
     * Completes the call normally. For an IRpcResultDTO, the error code and system-error flag come
     * from the exception embedded in the DTO; any other value, including null, is reported as a
     * success. Elapsed time is now minus beginTime, e.g. begin 1000 and now 1250 gives 250 ms.
     * Monitoring runs before trace and send, so stats are recorded even if sending fails.
     */
    @Override
    public void set(Object value) {

        if (beginTime != null) {
            try {
                if (value != null && value instanceof IRpcResultDTO) {
                    BaseException be = RpcUtils.getBaseExceptionForIRpcResult((IRpcResultDTO) value);
                    // a successful DTO (return code 0 or none) carries no exception
                    String errorCode = null == be ? null : be.getErrorCode();
                    boolean isSysError = null != be && ExceptionUtils.isSystemError(be, errorCode);
                    SpringUtils.getBean(IMonitorAsync.class).statProvider(this.invoker, this.inv, isSysError, errorCode, System.currentTimeMillis() - this.beginTime, null);
                } else {
                    SpringUtils.getBean(IMonitorAsync.class).statProvider(this.invoker, this.inv, false, null, System.currentTimeMillis() - this.beginTime, null);
                }
            } catch (Exception e) {
                logger.warn("监控统计异常", e);
            }
        }
        recordTraceInfo(value);
        send(new RpcResult(value));
    }

    /**
     * Completes the call with an exception, normalized once to a BaseException (with -1 as second
     * argument) and classified as system error or not. The monitor receives a null elapsed time on
     * this path. The exception travels inside the RpcResult, not as an error status.
     */
    @Override
    public void set(Throwable exception) {
        BaseException baseException = ExceptionUtils.getBaseException(exception, -1);

        boolean isSysError = ExceptionUtils.isSystemError(baseException, baseException.getErrorCode());
        if (beginTime != null) {
            try {
                SpringUtils.getBean(IMonitorAsync.class).statProvider(this.invoker, this.inv, isSysError, baseException.getErrorCode(), null, null);
            } catch (Exception e) {
                logger.warn("监控统计异常", e);
            }
        }
        recordTraceInfo(exception);
        send(new RpcResult(exception));
    }

    /**
     * Builds the response keyed by the invocation's request id so the consumer can match it, with
     * OK status even for exception results. Attachments come from the current thread's RpcContext,
     * so send must run on a thread whose context holds this call's attachments. A
     * DefaultRpcInvocation converts the result through changeToresponse before it is set.
     */
    private void send(RpcResult result) {
        Response res = new Response(((DefaultRpcInvocation) inv).getRequestId());
        res.setStatus(Response.OK);
        result.setAttachments(RpcContext.getContext().getAttachments());
        if(inv instanceof DefaultRpcInvocation){
            res.setResult(((DefaultRpcInvocation) inv).changeToresponse(result));
        }else{
            res.setResult(result);
        }
        try {
            channel.send(res);
        } catch (RemotingException e) {
            // A RemotingException reaches the caller of set as BaseRpcException 2608.
            throw new BaseRpcException(2608, new String[]{"通道异常!"});
        }
    }

    /**
     * Trace object supplied through setTraceInfo; only an EntrySpan is acted on.
     */
    private Object traceInfo;

    @Override
    public void setTraceInfo(Object traceInfo) {
        this.traceInfo = traceInfo;
    }

    /**
     * Records the outcome on the entry span and finishes it. A DTO sets the response message to
     * its embedded exception, which is null on success. A Throwable is normalized the same way as
     * in set(Throwable). Other values leave the message untouched but still finish the span.
     */
    private void recordTraceInfo(Object value) {
        if (this.traceInfo != null && this.traceInfo instanceof EntrySpan) {
            boolean hasException = false;
            try {
                EntrySpan entrySpan = (EntrySpan) this.traceInfo;
                if (value != null && value instanceof IRpcResultDTO) {
                    BaseException baseException = RpcUtils.getBaseExceptionForIRpcResult((IRpcResultDTO) value);
                    if (null != baseException) {
                        hasException = true;
                    }
                    entrySpan.setResponseMessage(baseException);
                } else if (value != null && value instanceof Throwable) {
                    BaseException baseException = ExceptionUtils.getBaseException((Throwable) value, -1);
                    hasException = true;
                    entrySpan.setResponseMessage(baseException);
                }
                // 出现异常时取消强制不输出，并标记 dlog 标志已变更
                if (hasException) {
                    if (entrySpan.isForceNotOutput()) {
                        entrySpan.setForceNotOutput(false);
                        entrySpan.setDlogFlagChange(true);
                    }
                }
                // Reached for every EntrySpan, whether or not an exception was found.
                TraceContext.finishAsyn(entrySpan);
            } catch (Exception e) {
                logger.warn("Record trace information failed", e);
            }
        }
    }
}
