/*
 * Dubbo consumer filter, activated with order Integer.MIN_VALUE + 1, that wraps outgoing calls in
 * an exit span. Context values are copied into the attachments first; then the call is checked for
 * tracing and, if traced, outStartTrace opens the span and its ids go into the attachments and the
 * log MDC. After the call it records the depot id, timeout, response and force-output flag.
 * outEndTrace then finishes or drops the span, and the MDC goes back to the parent trace and span
 * ids.
 */
package com.wellebex.jrescloud.rpc.def.trace;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;

@Activate(group = {
        "consumer" }, order = Integer.MIN_VALUE + 1)
public class TraceConsumerFilter extends AbstractTraceFilter implements Filter {

    @Override
    protected String predicateTraceFlag(Map<String, String> attachments, String traceFlag) {
        // A non-empty stack means an enclosing trace exists; its flag overrides what goes into
        // RpcContext and the attachments. The passed-in flag is returned in both branches.
        if (TraceContext.get().getStackSize() > 0) {
            String traceFlagInCtx = TraceContext.get().getTraceFlag();
            RpcContext.getContext().set("trace.flag", traceFlagInCtx);
            attachments.put("trace.flag", traceFlagInCtx);
            return traceFlag;
        } else {
            TraceContext.get().setTraceFlag(traceFlag);
            return traceFlag;
        }
    }

    @Override
    protected void summarizeTraceFlag(Map<String, String> attachments, String traceFlag,
            boolean foundForceOutPutFlag) {
        // When a call forced output but the flag asks for none, the flag in RpcContext and
        // TraceContext is set to "1".
        if (foundForceOutPutFlag && GlobalTraceInfoUtils.isForceNotOutputRequired(traceFlag)) {
            RpcContext.getContext().set("trace.flag", "1");
            TraceContext.get().setTraceFlag("1");
        }
        String updatedTraceFlag = (String) RpcContext.getContext().get("trace.flag");
        // Reads the flag back after the possible override and sets "1" on the server context when
        // output is required.
        if (GlobalTraceInfoUtils.isForceOutputRequired(updatedTraceFlag)) {
            RpcContext.getServerContext().setAttachment("trace.flag", "1");
        }
    }

    @Override
    protected void preSetRpcCtxAndAttachments(Map<String, String> attachments, Map<String, Object> values) {
        // These three copy only non-empty values, while trace.event.disabled is also removed when
        // empty.
        setAttachmentsIfNotEmpty(values, attachments, "invoke.clientInfo");
        setAttachmentsIfNotEmpty(values, attachments, "invoke.debugType");
        setAttachmentsIfNotEmpty(values, attachments, "trace.flag");
        setAttachments(values, attachments, "trace.event.disabled");
    }

    private boolean isTimeOut(Result result) {
        // Only a Dubbo TimeoutException carried inside the result counts here; thrown exceptions
        // are checked in invoke.
        if (result.hasException() && (result.getException() instanceof TimeoutException)) {
            return true;
        }
        return false;
    }

    private Object getResponseMessage(Result result) {
        Object res = null;
        // An exception is turned into a BaseException; a DefaultRpcResult gives its raw message
        // body; any other result value is serialized to JSON bytes.
        if (result.hasException()) {
            res = ExceptionUtils.getBaseException(result.getException(), -1);
        } else if (result instanceof DefaultRpcResult) {
            res = ((DefaultRpcResult) result).getMsgBody();
        } else {
            res = JSON.toJSONBytes(result.getValue(), SerializerFeature.EMPTY);
        }
        return res;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Attachments are prepared before any tracing check, so untraced calls still carry client
        // info, debug type and flag values.
        Map<String, Object> values = RpcContext.getContext().get();
        Map<String, String> attachments = invocation.getAttachments();
        preSetRpcCtxAndAttachments(attachments, values);
        String traceFlag = (String) values.get("trace.flag");

        String serverName = RpcUtils.getFunctionName(invoker, invocation);
        if (isTraceEnabled(invoker, traceFlag, serverName) && !"98".equals(serverName)) {
            traceFlag = predicateTraceFlag(attachments, traceFlag);
            String traceEventDisabled = (String) values.get("trace.event.disabled");

            // An asynchronous call makes the exit span PROC_ASYN instead of PROC_SYNC.
            boolean isAsync = com.alibaba.dubbo.rpc.support.RpcUtils.isAsync(invoker.getUrl(), invocation);
            ExitSpan span = outStartTrace(invoker, traceEventDisabled, isAsync, serverName);

            Object res = null;
            boolean foundForceOutPutFlag = false;
            String depotId = null;
            boolean isTimeOut = false;
            // The span's ids are written into the attachments before the call, so the provider
            // receives them.
            executeProcessTraceContext(attachments, span.getTraceid(), span.getSpanid(), span.getDepotid());
            MDC.put("hs.trace", span.getTraceid());
            MDC.put("hs.span", span.getSpanid());
            try {
                Result result = invoker.invoke(invocation);
                // The provider's depot id comes back as a result attachment; when it is empty,
                // outEndTrace uses "a0".
                depotId = result.getAttachment("trace.depotId");
                isTimeOut = isTimeOut(result);
                res = getResponseMessage(result);
                // A returned exception or a force-output flag from the provider marks the span to
                // be output.
                if (result.hasException()
                        || GlobalTraceInfoUtils.isForceOutputRequired(result.getAttachment("trace.flag"))) {
                    foundForceOutPutFlag = true;
                }
                return result;
            } catch (Exception e) {
                // A thrown exception is always marked for output. A timeout is recognized on an
                // RpcException, a TimeoutException, or a TimeoutException as the cause.
                res = ExceptionUtils.getBaseException(e, Integer.MAX_VALUE);
                foundForceOutPutFlag = true;
                isTimeOut = (e instanceof RpcException && ((RpcException) e).isTimeout())
                        || e instanceof TimeoutException || e.getCause() instanceof TimeoutException;

                BaseException baseException = ExceptionUtils.getBaseException(e, Integer.MAX_VALUE);
                throw baseException;
            } finally {
                // Runs on success and on failure, so the span is always closed before the MDC is
                // restored.
                outEndTrace(traceFlag, span, res, foundForceOutPutFlag, depotId, isTimeOut);

                // After the span is closed, the context's parent span id is put back into the MDC,
                // but only when both ids are non-empty.
                String traceId = TraceContext.get().getTraceid();
                String spanId = TraceContext.get().getParentSpanid();

                if (!StringUtils.isEmpty(traceId) && !StringUtils.isEmpty(spanId)) {
                    MDC.put("hs.trace", traceId);
                    MDC.put("hs.span", spanId);
                }

            }

        } else {
            // Untraced calls go straight through, and the MDC is left as it was.
            return invoker.invoke(invocation);
        }
    }

    // start custom trace methods, can override by sub classes

    protected ExitSpan outStartTrace(Invoker<?> invoker, String traceEventDisabled, boolean isAsync, String serverName) {
        SpanType spanType = isAsync ? SpanType.PROC_ASYN : SpanType.PROC_SYNC;
        ExitSpan span = TraceContext.get().createExitSpan(spanType, serverName, getCharset(invoker));
        span.setProtocol(getProtocol(invoker));
        span.predicateTraceEventFlag(traceEventDisabled);

        // 跨线程start
        TraceContext.CrossThread crossThread = TraceContext.get().getCrossThread();
        if (crossThread.isCrossThread()) {
            String parentName = crossThread.getFunction();
            // 没有parentName时使用当前服务名
            parentName = StringUtils.isEmpty(parentName) ? serverName : parentName;
            span.setParentName(parentName);
        }
        // 跨线程end
        return span;
    }

    protected void outEndTrace(String traceFlag, ExitSpan span, Object res, boolean foundForceOutPutFlag, String depId,
            boolean isTimeOut) {
        // When the provider gave no depot id, the span gets "a0".
        String depotId = getDepIdWithDefaultIfEmpty(depId, "a0");
        span.setDepotid(depotId);
        span.setTimeout(isTimeOut);
        // Null attachments are passed here, because the consumer's summarizeTraceFlag works only
        // on RpcContext and TraceContext.
        summarizeTraceFlag(null, traceFlag, foundForceOutPutFlag);

        // The response message is stored only on a JSON channel or when the span id is "0".
        if (GlobalContext.getInstance().isJsonChannel() || span.getSpanid().equals("0")) {
            span.setResponseMessage(res);
        }

        // 目的地未知时丢弃该span，否则正常结束
        if (isDestUnknownRemovable(span)) {
            TraceContext.get().removeActiveSpan();
        } else
            TraceContext.get().finish();
    }
    // end custom trace method

    private boolean isDestUnknownRemovable(ExitSpan span) {
        // MQ spans are never dropped; other spans are dropped only when the destination is empty
        // and the channel is a proto channel.
        if (span.getSpanType().isMq())
            return false;
        if (StringUtils.isEmpty(span.getDestination()) && GlobalContext.getInstance().isProtoChannel())
            return true;
        return false;
    }
}
