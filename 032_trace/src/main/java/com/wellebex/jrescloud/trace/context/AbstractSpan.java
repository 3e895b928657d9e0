/*
 * Holds one traced call's ids, timing, output flags and three message builders (general, request,
 * response) that subclasses read back when the span is output. Payloads enter through setMessage,
 * setRequestMessage and setResponseMessage: byte arrays are counted against a size budget through
 * TraceContext and GlobalContext, while exceptions are stored and can switch an async span from
 * suppressed to forced output. start() and finish() stamp the times that getTime and the formatted
 * getters read. When a builder is still empty, preSetMessageWithEventId fills it from
 * TraceEventCache using requestId or responseId, so those ids must be set before the subclass
 * message getters run.
 */
package com.wellebex.jrescloud.trace.context;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 这是一个span(节点)抽象类，作为所有span的基类
 * span分为入口span(服务端) 和 出口span(客户端)
 */
public abstract class AbstractSpan {

    /**
     * 空串
     */
    protected static final String BLANK = "";

    /**
     * trace id
     */
    protected String traceid;

    /**
     * span id
     */
    protected final String spanid;

    /**
     * depot 日志链id
     */
    protected String depotid;

    /**
     * span节点类型
     */
    protected SpanType spanType;

    /**
     * 服务名
     */
    protected String serverName;

    /**
     * 调用方式
     */
    protected Protocol protocol;

    /**
     * 编码类型
     */
    protected Encode encode;


    /**
     * 开始时间
     */
    protected LocalDateTime startTime;
    /**
     * 结束时间
     */
    protected LocalDateTime endTime;

    /**
     * 异步标记
     */
    protected boolean asyn = false;

    /**
     * 消息体封装
     */
    protected Message.Builder message = Message.newBuilder();
    /**
     * Request and response payloads are kept apart from the general message; the subclass getters
     * choose among the three builders depending on the channel type and the span type.
     */
    protected Message.Builder requestMessage = Message.newBuilder();
    protected Message.Builder responseMessage = Message.newBuilder();

    /**
     * 当前span的日志名字
     */
    protected String name;

    /**
     * 当前span所执行的机器
     */
    protected String brokerIp;
    protected String brokerName;

    /**
     * span的index
     */
    protected int index;

    /**
     * 下一个日志的index
     */
    protected int nextIndex;

    /**
     * 强制输出日志的flag
     */
    protected boolean isForceOutput = false;

    /**
     * 强制不输出日志的flag
     */
    protected boolean isForceNotOutput = false;

    /**
     * 禁止记录事件的flag
     */
    protected boolean isEventRecordingDisabled = false;

    /**
     * 日志大小超限 flag
     */
    protected boolean isMsgClean = false;

    /**
     * 背靠背的flag是否改变了
     */
    protected boolean isDlogFlagChange = false;

    /**
     * 请求中的消息Id
     */
    protected Long requestId;

    /**
     * 响应中的消息id
     */
    protected Long responseId;

    /**
     * Package-private, so spans are built only from this package. asyn is derived from spanType
     * here, and setSpanType repeats this so the two stay consistent. nextIndex starts at 0, which
     * rawClone in the subclasses treats as not yet generated.
     */
    AbstractSpan(String traceid, String spanid, SpanType spanType, String serverName, Encode encode, int index) {
        this.traceid = traceid;
        this.spanid = spanid;
        this.spanType = spanType;
        this.serverName = serverName;
        this.encode = encode;
        asyn = spanType.isAsyn();
        this.index = index;
    }

    /**
     * 获取当前span的id
     *
     * @return
     */
    public String getSpanid() {
        return spanid;
    }


    /**
     * 设置span节点类型
     *
     * @param spanType
     */
    public void setSpanType(SpanType spanType) {
        this.spanType = spanType;
        asyn = spanType.isAsyn();
    }


    /**
     * 获取span节点的类型
     *
     * @return
     */
    public SpanType getSpanType() {
        return spanType;
    }

    /**
     * 获取服务名
     *
     * @return
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * 获取调用方式
     *
     * @return
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * 设置服务名
     *
     * @param serverName
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * 设置调用方式
     *
     * @param protocol
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }


    /**
     * 获取trace id
     *
     * @return
     */
    public String getTraceid() {
        return traceid;
    }

    /**
     * 设置编码方式
     *
     * @param encode
     */
    public void setEncode(Encode encode) {
        this.encode = encode;
    }

    /**
     * 获取编码方式
     *
     * @return
     */
    public Encode getEncode() {
        return encode;
    }


    /**
     * 是否异步
     *
     * @return
     */
    public boolean isAsyn() {
        return asyn;
    }

    /**
     * 获取消息体
     *
     * @return
     */
    public Message getMessage() {
        return message.build();
    }

    /**
     * 设置消息体
     */
    public void setMessage(Object obj) {
        if (obj == null) {
            return;
        }

        // For byte payloads with event recording disabled, a hint from GlobalTraceInfoUtils
        // replaces the payload, and its length is not counted against the limit.
        if (obj instanceof byte[]) {
            if (isEventRecordingDisabled) {
                message.setMsgs(GlobalTraceInfoUtils.getTraceEventDisabledHintBytes(protocol, encode));
                return;
            }

            // Adds this array's length through the current TraceContext and compares the returned
            // total with the global limit. Example: with a limit of 1000 and a returned total of
            // 1200, the payload is dropped and isMsgClean is set, leaving the builder as it was.
            long totalLen = TraceContext.get().addCurrentMsgLen(((byte[])obj).length);
            if (!GlobalContext.getInstance().isOverMaxSize(totalLen)) {
                message.setMsgs((byte[])obj);
            } else {
                isMsgClean = true;
            }

        } else if (obj instanceof BaseException) {
            // Exceptions are stored on the builder and may turn a suppressed async span into a
            // forced-output one; an object of any other type is ignored.
            message.setException((BaseException)obj);
            changeAsyncTraceFlag();
        } else if (obj instanceof Throwable) {
            message.setThrowable((Throwable)obj);
            changeAsyncTraceFlag();
        }
    }

    /**
     * Replaces the builder reference itself, not its contents; copyMessageToSpan uses this, so a
     * clone shares the source's builder object.
     */
    protected void setMessageBuilder(Message.Builder messageBuilder) {
        this.message = messageBuilder;
    }

    /**
     * 设置请求体
     *
     * @param obj
     */
    public void setRequestMessage(Object obj) {
        if (obj == null) {
            return;
        }
        // Same rules as setMessage, applied to the request builder: hint bytes when recording is
        // disabled, otherwise a length check against the same TraceContext total that the other
        // setters add to.
        if (obj instanceof byte[]) {
            if (isEventRecordingDisabled) {
                requestMessage.setMsgs(GlobalTraceInfoUtils.getTraceEventDisabledHintBytes(protocol, encode));
                return;
            }

            long totalLen = TraceContext.get().addCurrentMsgLen(((byte[])obj).length);
            if (!GlobalContext.getInstance().isOverMaxSize(totalLen)) {
                requestMessage.setMsgs((byte[])obj);
            } else {
                isMsgClean = true;
            }
        } else if (obj instanceof BaseException) {
            requestMessage.setException((BaseException)obj);
            changeAsyncTraceFlag();
        } else if (obj instanceof Throwable) {
            requestMessage.setThrowable((Throwable)obj);
            changeAsyncTraceFlag();
        }
    }

    protected void setRequestMessageBuilder(Message.Builder messageBuilder) {
        this.requestMessage = messageBuilder;
    }

    /**
     * 设置响应体
     *
     * @param obj
     */
    public void setResponseMessage(Object obj) {
        if (obj == null) {
            return;
        }
        // Same rules as setMessage, applied to the response builder, and counted against the same
        // running total.
        if (obj instanceof byte[]) {
            if (isEventRecordingDisabled) {
                responseMessage.setMsgs(GlobalTraceInfoUtils.getTraceEventDisabledHintBytes(protocol, encode));
                return;
            }

            long totalLen = TraceContext.get().addCurrentMsgLen(((byte[])obj).length);
            if (!GlobalContext.getInstance().isOverMaxSize(totalLen)) {
                responseMessage.setMsgs((byte[])obj);
            } else {
                isMsgClean = true;
            }
        } else if (obj instanceof BaseException) {
            responseMessage.setException((BaseException)obj);
            changeAsyncTraceFlag();
        } else if (obj instanceof Throwable) {
            responseMessage.setThrowable((Throwable)obj);
            changeAsyncTraceFlag();
        }
    }

    protected void setResponseMessageBuilder(Message.Builder messageBuilder) {
        this.responseMessage = messageBuilder;
    }

    /**
     * 仅设置对象，不做额外判断
     *
     * @param responseStatus
     */
    public void setMessageResponseStatus(String responseStatus) {
        // Writes straight to the general message builder, without the null, size and
        // disabled-recording checks that the payload setters apply.
        message.setResponseStatus(responseStatus);
    }

    /**
     * 获取当前span的名字类型
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置当前span的名字类型
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取接口耗时(微秒)
     *
     * @return
     */
    public long getTime() {
        // Returns 0 unless both start() and finish() have run. Example: a start at 10:00:00.000
        // and an end at 10:00:00.250 give 250,000,000 ns, which divided by 1000 is 250000
        // microseconds. An end before the start yields a negative value.
        if (null == startTime) {
            return 0;
        }
        if (null == endTime) {
            return 0;
        }
        Duration duration = Duration.between(startTime, endTime);
        return duration.toNanos() / 1000;
    }

    /**
     * 获取span节点的开始时间
     *
     * @return
     */
    public String getStartTime() {
        // Expects start() to have set startTime; the pattern keeps millisecond precision.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return dtf.format(startTime);
    }

    /**
     * 获取span节点的结束时间
     *
     * @return endTime
     */
    public String getEndTime() {
        // Returns null while finish() has not yet run.
        if (endTime == null) {
            return null;
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return dtf.format(endTime);
    }

    /**
     * 获取仓库id
     *
     * @return
     */
    public String getDepotid() {
        return depotid;
    }


    /**
     * 设置日志仓库id
     *
     * @param depotid
     */
    public void setDepotid(String depotid) {
        this.depotid = depotid;
    }

    /**
     * 开始
     */
    public void start() {
        // Calling start or finish again overwrites the earlier timestamp, so getTime reflects the
        // latest pair.
        this.startTime = LocalDateTime.now();
    }

    /**
     * 结束
     */
    public void finish() {
        this.endTime = LocalDateTime.now();
    }

    /**
     * 获取span所执行的机器的IP
     *
     * @return
     */
    public String getBrokerIp() {
        return brokerIp;
    }

    /**
     * 设置span所执行的机器的ip
     *
     * @param brokerIp
     */
    public void setBrokerIp(String brokerIp) {
        this.brokerIp = brokerIp;
    }

    /**
     * 设置span所执行机器的名字
     *
     * @param brokerName
     */
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    /**
     * 获取span所执行机器的名字
     *
     * @return
     */
    public String getBrokerName() {
        return brokerName;
    }


    /**
     * 获取当前span的index
     *
     * @return
     */
    public int getIndex() {
        return index;
    }

    /**
     * 设置当前span的index
     *
     * @param index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 获取下一个span的index
     *
     * @return
     */
    public int getNextIndex() {
        return nextIndex;
    }

    /**
     * 设置下一个span的index
     *
     * @param nextIndex
     */
    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
    }


    /**
     * 把nextIndex赋值给index, 这样打印的时候index和nextIndex就相等了
     */
    public void changeToNextIdx() {
        // After this call getIndex and getNextIndex return the same value, and the old index is
        // gone.
        this.index = nextIndex;
    }


    /**
     * 将消息体字段复制到目标span中
     * 若消息体上的字段没有值，则不覆盖原有值
     *
     * @param span
     * @param messageBuilder
     * @param requestBuilder
     * @param responseBuilder
     */
    protected AbstractSpan copyMessageToSpan(AbstractSpan span, Message.Builder messageBuilder, Message.Builder requestBuilder, Message.Builder responseBuilder) {

        // Builders are passed by reference, so the target and the source then share the same
        // builder objects, and later writes through either span are seen by both. Empty builders
        // are skipped, so the target keeps its own fresh builder for them.
        if (!messageBuilder.isEmpty()) {
            span.setMessageBuilder(messageBuilder);
        }
        if (!requestBuilder.isEmpty()) {
            span.setRequestMessageBuilder(requestBuilder);
        }
        if (!responseBuilder.isEmpty()) {
            span.setResponseMessageBuilder(responseBuilder);
        }
        return span;
    }

    public boolean isForceOutput() {
        return isForceOutput;
    }

    public void setForceOutput(boolean forceOutput) {
        isForceOutput = forceOutput;
    }

    public boolean isForceNotOutput() {
        return isForceNotOutput;
    }

    public void setForceNotOutput(boolean forceNotOutput) {
        isForceNotOutput = forceNotOutput;
    }

    public boolean isEventRecordingDisabled() {
        return isEventRecordingDisabled;
    }

    public void setEventRecordingDisabled(boolean eventRecordingDisabled) {
        isEventRecordingDisabled = eventRecordingDisabled;
    }

    public boolean isMsgClean() {
        return isMsgClean;
    }

    public void setMsgClean(boolean msgClean) {
        isMsgClean = msgClean;
    }

    public boolean isDlogFlagChange() {
        return isDlogFlagChange;
    }

    public void setDlogFlagChange(boolean dlogFlagChange) {
        isDlogFlagChange = dlogFlagChange;
    }

    /**
     * 异步且强制不输出时, 若存在异常/throwable则改为输出日志
     */
    protected void changeAsyncTraceFlag() {
        // An error on an async span overrides suppression: forced no-output becomes forced output,
        // and isDlogFlagChange records that the flags were switched. Synchronous spans and spans
        // that were not suppressed are left unchanged.
        if (isAsyn() && isForceNotOutput) {
            isForceNotOutput = false;
            isForceOutput = true;
            isDlogFlagChange = true;
        }
    }

    /**
     * 根据字符串判断是否禁止记录事件
     *
     * @param traceEventDisabled
     */
    public void predicateTraceEventFlag(String traceEventDisabled) {
        // Only the exact lowercase string "true" enables the flag; null, "TRUE" or any other value
        // leaves it unchanged, and this method never clears it.
        if (Boolean.TRUE.toString().equals(traceEventDisabled)) {
            this.setEventRecordingDisabled(true);
        }
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getResponseId() {
        return responseId;
    }

    public void setResponseId(Long responseId) {
        this.responseId = responseId;
    }

    /**
     * 按事件id从缓存中取出消息体, 若当前消息体为空则回填
     *
     * @param isRequest
     */
    protected void preSetMessageWithEventId(Boolean isRequest) {
        // Only the builder for the chosen side is touched, and only when that side's id is set.
        // The cached event is fetched with getEventAndRemove even when the builder already has
        // content. A found event goes through setRequestMessage, so the disabled-recording hint
        // and the size limit still apply.
        if (isRequest && (null != requestId)) {
            byte[] event = TraceEventCache.getEventAndRemove(requestId, true);
            if (null != event && requestMessage.isEmpty()) {
                setRequestMessage(event);
            }

        } else if (!isRequest && (null != responseId)) {
            byte[] event = TraceEventCache.getEventAndRemove(responseId, false);
            if (null != event && responseMessage.isEmpty()) {
                setResponseMessage(event);
            }
        }
    }

    /**
     * 清理按事件id缓存的消息体
     *
     * @param isRequest
     */
    protected void cleanCachedMessageWithEventId(Boolean isRequest) {
        // remove message if not be removed
        if (isRequest && (null != requestId)) {
            // Drops the cached event for the side whose message will not be used, so it does not
            // stay in TraceEventCache.
            TraceEventCache.getEventAndRemove(requestId, true);
        } else if (!isRequest && (null != responseId)) {
            TraceEventCache.getEventAndRemove(responseId, false);
        }
    }
}
