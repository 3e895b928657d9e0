/*
 * Opens a trace entry span for each incoming Dubbo provider call, unless tracing is disabled for
 * the call or its function name is "98", in which case the call passes straight through. Selected
 * attachments are first copied into the RpcContext. The thread's TraceContext is then initialised
 * from the caller's trace and span ids, and the span's trace and span ids are published to the
 * RpcContext, the logging MDC and any async future. After the next invoker runs, an error taken
 * from the thrown exception, the result or its attachments is stored on the span and forces
 * output. The finally block settles the trace flag, processes the context and finishes the
 * TraceContext.
 */
package com.wellebex.jrescloud.rpc.def.trace;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.async.DefaultAsyncFuture;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;

@Activate(group = "provider", order = -2147483647)
public class TraceProviderFilter extends AbstractTraceFilter implements Filter {

    /**
     * Stores the caller's flag unchanged on the thread's TraceContext and returns it; the
     * attachment map is not consulted here.
     */
    @Override
    protected String predicateTraceFlag(Map<String, String> attachments, String traceFlag) {

        TraceContext.get().setTraceFlag(traceFlag);

        return traceFlag;
    }

    @Override
    protected void summarizeTraceFlag(Map<String, String> attachments, String traceFlag,
                                      boolean isTraceForceNotOutputDisabled) {

        // From invoke the boolean is the found-output flag, so the flag becomes "1" only when that
        // is true and the caller's flag also asks for force-not-output, or when the context
        // reports a dlog change.
        boolean isForceOutputRequired = isTraceForceNotOutputDisabled && GlobalTraceInfoUtils.isForceNotOutputRequired(traceFlag);

        if (isForceOutputRequired || TraceContext.get().getIsDlogChange()) {

            // Both the attachment map, which is handed on to executeProcessTraceContext, and the
            // thread context are updated so they carry the same flag.
            attachments.put("trace.flag", "1");
            TraceContext.get().setTraceFlag("1");
        }
    }

    @Override
    protected void preSetRpcCtxAndAttachments(Map<String, String> attachments, Map<String, Object> values) {

        // The values argument is ignored here, and invoke passes null for it.
        setRpcContextIfNotEmpty(attachments, "invoke.clientInfo");
        setRpcContextIfNotEmpty(attachments, "invoke.debugType");
        setRpcContextIfNotEmpty(attachments, "trace.flag");
        setRpcContextIfNotEmpty(attachments, "trace.event.disabled");
    }

    private EntrySpan recordRequestMessage(EntrySpan span, Invocation invocation) {
        // The body is captured only on a JSON channel or for the root span id "0". Invocation
        // types other than the two handled leave the body null, which is still set on the span.
        if (GlobalContext.getInstance().isJsonChannel() || "0".equals(span.getSpanid())) {

            byte[] myPackage = null;
            if (invocation instanceof DefaultRpcInvocation) {
                myPackage = ((DefaultRpcInvocation) invocation).getMsgBody();
            } else if (invocation instanceof DecodeableRpcInvocation) {
                myPackage = JSON.toJSONBytes(invocation.getArguments(), SerializerFeature.EMPTY);
            }
            span.setRequestMessage(myPackage);
        }

        return span;
    }

    private BaseException getBaseExceptionFromResponse(Result result) {

        BaseException baseException = null;

        // Later sources override earlier ones. For example, a result that holds an exception but
        // also carries exceptionCode "E1" and exceptionMessage "m" yields BaseException("E1",
        // ["m"]). Both attachments must be non-empty for this to happen.
        if (result.hasException()) {

            baseException = ExceptionUtils.getBaseException(result.getException(), -1);


        } else if (result.getValue() != null && result.getValue() instanceof IRpcResultDTO) {

            baseException = RpcUtils.getBaseExceptionForIRpcResult((IRpcResultDTO) result.getValue());
        }

        String errorCode = result.getAttachment("exceptionCode");
        String errorMessage = result.getAttachment("exceptionMessage");

        if (!StringUtils.isEmpty(errorCode) && !StringUtils.isEmpty(errorMessage)) {

            baseException = new BaseException(errorCode, new String[]{ errorMessage });
        }

        return baseException;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        Map<String, String> attachments = invocation.getAttachments();

        // 前置处理
        preSetRpcCtxAndAttachments(attachments, null);

        String traceFlag = attachments.get("trace.flag");
        String serverName = RpcUtils.getFunctionName(invoker, invocation);

        // Bypassed calls create no span, touch no MDC and leave the TraceContext unfinished.
        if (!isTraceEnabled(invoker, traceFlag, serverName) || "98".equals(serverName)) {

            return invoker.invoke(invocation);
        }

        traceFlag = predicateTraceFlag(attachments, traceFlag);
        // A future found under the AsyncFuture class name makes the span PROC_ASYN and receives a
        // raw clone of the span.
        DefaultAsyncFuture asyncFuture = (DefaultAsyncFuture) RpcContext.getContext().get(AsyncFuture.class.getName());
        String traceEventDisabled = attachments.get("trace.event.disabled");
        EntrySpan span = inStartTrace(invoker, attachments, traceEventDisabled, serverName, asyncFuture, invocation);

        RpcContext.getContext().set("trace.traceId", span.getTraceid());
        MDC.put("hs.trace", span.getTraceid());
        MDC.put("hs.span", span.getSpanid());

        if (asyncFuture != null) {
            asyncFuture.setTraceInfo(span.rawClone());
        }

        BaseException baseException = null;
        boolean foundForceOutPutFlag = false;

        try {
            Result result = invoker.invoke(invocation);
            baseException = getBaseExceptionFromResponse(result);
            foundForceOutPutFlag = GlobalTraceInfoUtils.isForceOutputRequired(result.getAttachment("trace.flag"));
            return result;
        } catch (Exception e) {
            // The thrown exception is converted for the span and rethrown unchanged.
            baseException = ExceptionUtils.getBaseException(e, Integer.MAX_VALUE);
            throw e;
        } finally {
            // Any error, whether thrown or taken from the result, forces output even when the
            // result's own flag did not.
            if (null != baseException) {
                span.setResponseMessage(baseException);
                foundForceOutPutFlag = true;
            }
            summarizeTraceFlag(attachments, traceFlag, foundForceOutPutFlag);
            executeProcessTraceContext(attachments, span.getTraceid(), span.getSpanid(), "a0");
            // Once the reply has left the chain: a synchronous span is finished and written, an
            // asynchronous one only written as received (its future finishes it); either way the
            // thread's trace context is released.
            TraceContext.get().finish();
        }
    }

    protected EntrySpan inStartTrace(Invoker<?> invoker, Map<String, String> attachments,
                                     String traceEventDisabled, String serverName, DefaultAsyncFuture asyncFuture,
                                     Invocation invocation) {
        // Missing attachments arrive as null ids and are passed to init as they are.
        String traceId = attachments.get("trace.traceId");
        String spanId = attachments.get("trace.spanId");
        String depotId = attachments.get("trace.depotId");

        // init must run before createEntrySpan, since the span is created from this thread's
        // context.
        TraceContext.get().init(traceId, spanId);

        SpanType spanType = (null == asyncFuture) ? SpanType.PROC_SYNC : SpanType.PROC_ASYN;
        EntrySpan span = TraceContext.get().createEntrySpan(spanType, serverName, getCharset(invoker));

        // "r0" is given to the inherited helper as the fallback for an empty depot id.
        span.setDepotid(getDepIdWithDefaultIfEmpty(depotId, "r0"));
        span.setProtocol(getProtocol(invoker));
        span.predicateTraceEventFlag(traceEventDisabled);

        return recordRequestMessage(span, invocation);
    }

}
