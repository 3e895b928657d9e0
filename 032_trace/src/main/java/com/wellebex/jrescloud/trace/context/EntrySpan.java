/*
 * Server-side span that adds cloning and the rules for which builder supplies the request and
 * response payloads. Both getters branch on GlobalContext.isProtoChannel and on whether the span
 * type is MQ, and they pull cached payloads by event id before falling back to the general
 * message.
 */
package com.wellebex.jrescloud.trace.context;

import com.wellebex.jrescloud.common.util.LogIndexGenerator;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;

/**
 * 入口节点采集到的 数据结构
 */
public class EntrySpan extends AbstractSpan {
    public EntrySpan(String traceid, String spanid, SpanType spanType, String serverName, Encode encode, int index) {
        super(traceid, spanid, spanType, serverName, encode, index);
    }

    /**
     * 克隆当前span, 并保证nextIndex已生成
     * @return
     */
    public EntrySpan rawClone(){
        // Copies the fields first. If this span has no nextIndex yet (0), one is generated and
        // stored on this span as well as on the clone, so repeated rawClone calls reuse the same
        // value.
        EntrySpan entrySpan = this.clone();
        if (nextIndex == 0 ){
            nextIndex = LogIndexGenerator.get().nextIdx();
        }
        entrySpan.setNextIndex(nextIndex);

        return entrySpan;
    }

    /**
     * 仅进行字段的赋值
     * @return 复制后的span
     */
    @Override
    public EntrySpan clone() {
        EntrySpan span = new EntrySpan(this.traceid, this.spanid, this.spanType, this.serverName, this.encode,this.index);
        //span数据字段复制
        span.depotid = this.depotid;
        // A null protocol becomes DUBBO in the copy only; the source keeps null.
        span.protocol = (this.protocol==null)? Protocol.DUBBO : this.protocol;

        //获取消息体
        span = (EntrySpan) copyMessageToSpan(span, this.message, this.requestMessage,this.responseMessage);

        span.asyn = this.asyn;

        span.startTime = this.startTime;
        span.endTime = this.endTime;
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
        // For protobuf output, any cached request event is taken first, and the request builder is
        // returned even when it is empty.
        if (GlobalContext.getInstance().isProtoChannel()){
            preSetMessageWithEventId(true);
            return requestMessage.build();
        }

        //json格式的MQ入口的服务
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

    /**
     * 获取响应消息体
     *
     * @return 消息体
     */
    public Message getResponseMessage() {
        // Protobuf output applies the MQ rule: the general message for MQ spans that have one,
        // otherwise the response builder if filled, else the general message. JSON output always
        // returns the response builder after the cache lookup.
        if (GlobalContext.getInstance().isProtoChannel()){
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

        preSetMessageWithEventId(false);
        return responseMessage.build();
    }

}
