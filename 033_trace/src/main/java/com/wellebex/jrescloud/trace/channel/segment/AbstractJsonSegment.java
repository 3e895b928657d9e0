/*
 * Base for the four trace-record shapes. bulidSegment assembles a fixed-order JSON array of span
 * and GlobalContext fields and wraps it as an object with type "1", info holding the array, and
 * myPackage holding the payload, which is left out when empty. Subclasses supply only the module
 * type, response status, depot id and payload; constructMyPkg and constructError are the helpers
 * they use to build a payload from a Message.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.util.StringUtils;

public abstract class AbstractJsonSegment implements Segment<String> {

    /**
     * 请求来源可能是RPC,也可能是MQ_PUBLISH
     */
    protected AbstractSpan source;

    private static final int PROTOCOL_TYPE_DUBBO = 9;

    protected AbstractJsonSegment(AbstractSpan span) {
        this.source = span;
    }

    @Override
    public String bulidSegment() {
        if (source == null) {
            return null;
        }
        GlobalContext context = GlobalContext.getInstance();
        SpanType spanType = source.getSpanType();
        // Each field's position in this array is its meaning, so the order must be kept; null
        // values are written as empty strings so that no slot shifts.
        JSONArray trace = new JSONArray();
        //TraceId
        trace.add(source.getTraceid() == null ? "" : source.getTraceid());
        //SpanId
        trace.add(source.getSpanid() == null ? "" : source.getSpanid());
        //DEPOTID
        trace.add(this.getDepotId());
        //节点标识
        ModuleType type = getModuleType();
        trace.add(type.getType());
        //请求开始/结束时间
        if (type == ModuleType.SERVER_RECEIVE || type == ModuleType.CLIENT_SEND) {
            trace.add(source.getStartTime() == null ? "" : source.getStartTime());
        } else {
            trace.add(source.getEndTime() == null ? "" : source.getEndTime());
        }
        //请求名MethodName
        if (spanType == SpanType.MQ_BROKER) {
            trace.add(source.getBrokerName() == null ? "mq-broker" : source.getBrokerName());
        } else if (spanType == SpanType.KAFKA_BROKER) {
            trace.add(source.getBrokerName() == null ? "kafka-broker" : source.getBrokerName());
        } else if (StringUtils.isNotBlank(source.getName())) {
            trace.add(source.getName());
        } else {
            trace.add(context.getName() == null ? "" : context.getName());
        }
        //IP,MQ_Client发送的ip与mqBroker的一致
        if (spanType.isMq() && spanType.isBroker()) {
            trace.add(source.getBrokerIp() == null ? "" : source.getBrokerIp());
        } else {
            trace.add(context.getIp(source.getProtocol()));
        }
        //响应码
        trace.add(this.getResponseStatus());
        //LA
        trace.add(context.getVersion() == null ? "" : context.getVersion());
        //spanType
        trace.add(source.getSpanType().getType());
        //appId
        trace.add(source.getServerName() == null ? "" : source.getServerName());
        //app_type
        trace.add(GlobalContext.getInstance().resolveAppType(source.getSpanType()));
        //char_set
        trace.add(source.getEncode().getType());
        //svs内传递消息使用ServerName作为结点名称
        trace.add(source.getServerName() == null ? "" : source.getServerName());
        //index
        trace.add(source.getIndex() + "");
        //dlog_flag
        String dLogFlag = source.isDlogFlagChange() ? "1" : "0";
        // The dlog flag is written as "1" or "0", and the preceding index is written as its
        // decimal string, so index 2 becomes "2".
        trace.add(dLogFlag);

        // JSONObject(true) keeps insertion order, so the output always lists type, then info, then
        // myPackage when present.
        JSONObject json = new JSONObject(true);
        json.put("type", "1");
        json.put("info", trace);
        JSONObject myPackage = buildMyPackage();
        // An empty or null payload leaves the myPackage key out entirely.
        if (myPackage != null && !myPackage.isEmpty()) {
            json.put("myPackage", buildMyPackage());
        }
        return json.toJSONString();

    }

    protected abstract ModuleType getModuleType();

    protected abstract String getResponseStatus();

    protected abstract String getDepotId();

    protected abstract JSONObject buildMyPackage();

    /**
     * A msgClean span gives an empty message and rep_clean "1". A null message on a span that is
     * not msgClean gives an empty message with rep_clean "0". Otherwise the message bytes are
     * Base64-encoded with rep_clean "0".
     */
    protected JSONObject constructMyPkg(Message defaultMessage) {
        JSONObject map = new JSONObject();
        Object message;
        if (source.isMsgClean() || null == defaultMessage) {
            message = "";
        } else {
            message = Base64.encode(defaultMessage.getMsgs());
        }
        map.put("message", message);
        String repClean = source.isMsgClean() ? "1" : "0";
        map.put("rep_clean", repClean);
        // T2 and T3 spans get no protocol key; every other protocol adds its description.
        if (source.getProtocol() == Protocol.T2 || source.getProtocol() == Protocol.T3) {
            //do nothing
        } else {
            map.put("protocol", source.getProtocol().getDesc());
        }
        return map;
    }

    /**
     * An error payload holds only error_no and error_info, with no message body, rep_clean or
     * protocol, and it needs a non-null message.
     */
    protected JSONObject constructError(Message defaultMessage) {
        JSONObject map = new JSONObject();
        map.put("error_no", defaultMessage.getErrorCode());
        map.put("error_info", defaultMessage.getErrorMessage());
        return map;
    }
}
