/*
 * Client-side span for an outgoing call, adding a destination, a timeout flag and a parent name,
 * plus cloning and builder selection. Its message getters mirror EntrySpan's with the channel
 * branches swapped: here the protobuf request and the JSON response carry the MQ rule and the
 * general-message fallback. getDestination falls back to TraceEventCache by requestId, and
 * getRequestMessage stores that value before the request event is pulled from the cache.
 */
package com.wellebex.jrescloud.trace.context;

import com.wellebex.jrescloud.common.util.LogIndexGenerator;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;

/**
 * 出口节点采集到的 数据结构
 */
public class ExitSpan extends AbstractSpan {
    /**
     * 目的服务
     */
    protected String destination;
    /**
     * 是否第三方调用超时
     */
    protected boolean isTimeout;
    /**
     * 父级名称
     */
    protected String parentName;

    public ExitSpan(String traceid, String spanid, SpanType spanType, String serverName, Encode encode, int index) {
        super(traceid, spanid, spanType, serverName, encode, index);
    }

    public boolean isTimeout() {
        return isTimeout;
    }

    public void setTimeout(boolean timeout) {
        isTimeout = timeout;
    }

    public String getDestination() {
        // Example: with destination null or empty and requestId 42, the value cached for 42 is
        // returned; with requestId null, the null or empty field is returned as it is.
        if (StringUtils.isEmpty(destination) && null != requestId){
            return TraceEventCache.getDestinationWithRequestId(requestId);
        }
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * 克隆当前span, 并保证nextIndex已生成
     * @return
     */
    public ExitSpan rawClone(){
        ExitSpan span = this.clone();
        // Same as EntrySpan.rawClone: a missing nextIndex (0) is generated once and written to
        // both this span and the copy.
        if (nextIndex == 0 ){
            nextIndex = LogIndexGenerator.get().nextIdx();
        }
        span.setNextIndex(nextIndex);
        return span;
    }

    /**
     * 仅进行字段的赋值
     * @return 复制后的span
     */
    @Override
    public ExitSpan clone() {
        ExitSpan span = new ExitSpan(this.traceid, this.spanid, this.spanType, this.serverName, this.encode,this.index);
        //span数据字段复制
        span.depotid = this.depotid;
        // A null protocol defaults to DUBBO in the copy only.
        span.protocol = (this.protocol==null)? Protocol.DUBBO : this.protocol;

        //获取消息体
        span = (ExitSpan) copyMessageToSpan(span, this.message, this.requestMessage,this.responseMessage);

        span.asyn = this.asyn;

        span.startTime = this.startTime;
        span.endTime = this.endTime;
        // The exit-only fields are copied here; the builders are already shared with this span
        // through copyMessageToSpan.
        span.destination = destination;
        span.isTimeout = isTimeout;
        span.parentName = parentName;
        span.brokerIp = this.brokerIp;
        span.brokerName = this.brokerName;
        span.nextIndex = this.nextIndex;
        span.name = this.name;

        // 例外flag赋值
        span.isForceOutput = this.isForceOutput;
        span.isForceNotOutput = this.isForceNotOutput;
        span.isEventRecordingDisabled = this.isEventRecordingDisabled;
        span.isMsgClean = this.isMsgClean;
        span.isDlogFlagChange = this.isDlogFlagChange;

        span.requestId = this.requestId;
        span.responseId = this.responseId;

        return span;

    }

    /**
     * 获取请求消息体
     *
     * @return 消息体
     */
    public Message getRequestMessage() {
        // Keeps the cached destination: taking the request event from the cache drops it there.
        destination = getDestination();
        // For protobuf output, MQ spans that have a general message return it and discard the
        // cached request event; otherwise the request builder is returned if filled, else the
        // general message. JSON output returns the request builder after the cache lookup.
        if (GlobalContext.getInstance().isProtoChannel()){
            //MQ类型的服务
            if (!message.isEmpty() && spanType.isMq()){
                cleanCachedMessageWithEventId(true);
                return message.build();
            }

            preSetMessageWithEventId(true);
            if (!requestMessage.isEmpty()) {
                return requestMessage.build();
            }
            return message.build();

        }

        preSetMessageWithEventId(true);
        return requestMessage.build();
    }

    /**
     * 获取响应消息体
     *
     * @return 消息体
     */
    public Message getResponseMessage() {
        // Protobuf output returns the response builder, which may be empty; JSON output applies
        // the MQ rule and then the general-message fallback.
        if (GlobalContext.getInstance().isProtoChannel()){
            preSetMessageWithEventId(false);
            return responseMessage.build();
        }

        if (!message.isEmpty() && spanType.isMq()){
            cleanCachedMessageWithEventId(false);
            return message.build();
        }

        preSetMessageWithEventId(false);
        if (!responseMessage.isEmpty()) {
            return responseMessage.build();
        }
        return message.build();
    }
}
