/*
 * Turns a T2 response event received on a channel into a Dubbo RPC result, filling in attachments
 * and either a return value or an exception. The constructor only stores the channel and event.
 * All parsing happens in the no-argument decode(), which copies trace headers and a JSON context
 * from the event. It then does one of three things: raises the event's error, checks an empty
 * response, or converts the event's datasets. Conversion goes through getResponse, which uses the
 * consumer-side service definition, when one exists, to map datasets to the declared response
 * type.
 */
package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.Decodeable;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcResult;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.util.EventUtils;
import com.wellebex.jrescloud.common.t2.util.ExceptionUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.remoting.PassThroughObj;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.ParameterConvertor;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * T2RpcResult
 */
public class T2RpcResult extends DefaultRpcResult implements Codec, Decodeable {

    private static final Logger log = LoggerFactory.getLogger(T2RpcResult.class);

    private Channel channel;
    private IEvent event;
    /**
     * Set at the start of decode(), before any parsing, so a later call returns at once even if
     * the earlier one threw part way through.
     */
    private volatile boolean hasDecoded;

    public T2RpcResult(Channel channel, IEvent event){
        this.channel = channel;
        this.event = event;
    }

    @Override
    public void decode() throws BaseException {
        // With no channel or no event there is nothing to read, so the result is left as the
        // constructor built it.
        if (hasDecoded || channel == null || event == null) {
            return;
        }
        hasDecoded = true;
        // Attribute "35" is a string array: indices 0 to 2 feed the trace attachments below, and
        // indices 4 and 5 feed the flag and debug type further down.
        String[] headInfo = event.getStringArrayAttributeValue("35");
        String traceId = RpcUtils.readIdx(headInfo, 0);
        // The depot and span entries are copied only when a trace id is present, so an empty trace
        // id skips all three.
        if(StringUtils.isNotEmpty(traceId)){
            this.setAttachment("trace.traceId", traceId);
            this.setAttachment("trace.depotId", RpcUtils.readIdx(headInfo, 1));
            this.setAttachment("trace.spanId", RpcUtils.readIdx(headInfo, 2));
        }
        String m_ContextStr = event.getStringAttributeValue("33");
        if (!StringUtils.isEmpty(m_ContextStr)) {
            try {
                // The context attribute is a JSON object whose entries become attachments; a parse
                // error or a value that is not a String ends decoding with BaseCommonException
                // code -5.
                Map<String, Object> attrs = JsonUtils.getObjectMapper().readValue(m_ContextStr, Map.class);
                for (Map.Entry<String, Object> entry :attrs.entrySet()) {
                    this.setAttachment(entry.getKey(), (String)entry.getValue());
                }
            } catch (Exception e) {
                throw new BaseCommonException(-5, e,"获取上下文失败");
            }
        }
        // The length checks keep each index in range: a five-element header sets trace.flag but
        // not invoke.debugType, which needs six elements.
        if(headInfo != null && headInfo.length >= 5 && StringUtils.isNotEmpty(headInfo[4])){
            this.setAttachment("trace.flag", headInfo[4]);
        }
        if(headInfo != null && headInfo.length >= 6 && StringUtils.isNotEmpty(headInfo[5])) {
            this.setAttachment("invoke.debugType", headInfo[5]);
        }
        // A non-zero event return code means the datasets are never read; the exception built from
        // the event becomes the result and no value is set.
        if (event.getReturnCode() != 0) {
            BaseException error = ExceptionUtil.handleResponseError(event);
            // 校验异常按照配置记录为业务日志，不记录错误日志
            if (Integer.toString(2610).equals(error.getErrorCode())
                    && ConfigUtils.isRpcValidationExceptionLogAsBiz()) {
                error.logAsBizError();
            }
            this.setException(error);
            return;
        }

        IDatasets dss = event.getEventDatas();
        // With zero datasets no value is set; validateEventDatas may set an exception when the
        // pack type or a leftover body shows that the response was not parsed.
        if(dss.getDatasetCount() == 0) {
            // 数据集为空且错误码为0的响应包，若消息体仍存在，则说明包体解析失败
            validateEventDatas(event);
            return;
        }
        String serviceId = event.getServiceId();
        String functionId = event.getServiceAlias();
        Object value = null;
        // Generic calls, flagged by attribute "11", and services with no consumer definition both
        // return the first raw dataset instead of a typed object.
        if (RpcUtils.isGeneric(event.getIntegerAttributeValue("11"))) {
            value = getResponse(null, dss);
        } else {
            ServiceDefinition def = ServiceDefinitionUtil.getConsumerServiceDefinition(serviceId, functionId);
            if(def == null) {
                value = getResponse(null, dss);
            } else {
                // Pass-through services skip dataset conversion: the raw body bytes from attribute
                // "8" and the compress type from attribute "43" are handed on unchanged.
                if(def.isPassThrough()) {
                    PassThroughObj pto = new PassThroughObj();
                    pto.setMsgBody(event.getByteArrayAttributeValue("8"));
                    pto.setCompressType(event.getIntegerAttributeValue("43"));
                    value = pto;
                }
                else {
                    value = getResponse(def.getResponse(), dss);
                }
            }
        }
        // A DTO result carries its own return code: a non-null, non-zero code turns it into an
        // exception, while null or 0 counts as success and the DTO itself becomes the value.
        if(value instanceof IRpcResultDTO){
            IRpcResultDTO rpcResult = (IRpcResultDTO)value;
            if(rpcResult.getReturnCode() != null && rpcResult.getReturnCode() != 0){
                this.setException(RpcUtils.getBaseExceptionForIRpcResult(rpcResult));
            }else {
                this.setValue(value);
            }
        }else{
            this.setValue(value);
        }
    }

    /**
     * 1、校验数据包类型是否匹配，仅支持类型0和1；
     * 2、校验消息体是否存在；
     */
    private void validateEventDatas(IEvent event) {
        // A pack type other than 0 or 1, or an IllegalArgumentException while reading the pack
        // type, ends as code 2619, naming the remote address when it is known.
        try {
            int dataType = EventUtils.getPackType(event);
            if(dataType != 0 && dataType != 1) {
                String remoteAddress = getChannelRemoteAddress();
                setException(new BaseCommonException(2619
                        , "T2 response unsupported body type " + dataType + " from " + (null == remoteAddress ? "" : remoteAddress)));
                return;
            }
        } catch (IllegalArgumentException e) {
            String remoteAddress = getChannelRemoteAddress();
            setException(new BaseCommonException(2619
                    , "T2 response " + e.getMessage() + " from " + (null == remoteAddress ? "" : remoteAddress)));
            return;
        }

        // A pack type of 0 or 1 with a non-empty body but no datasets means the body could not be
        // parsed, so code -5 is set; with no body, neither value nor exception is set.
        if (isEventBodyDeserializeFailed()) {
            String remoteAddress = getChannelRemoteAddress();
            setException(new BaseCommonException(-5,
                    (null == remoteAddress ? "" : remoteAddress + "返回的响应") + "包体解析失败，请检查请求参数中是否携带特殊字符"));
        }
    }

    /**
     * Returns null rather than throwing when there is no channel, no address, or any error while
     * reading it; callers print an empty string in that case.
     */
    private String getChannelRemoteAddress() {
        if (null == channel) {
            return null;
        }

        try {
            InetSocketAddress remoteAddress = channel.getRemoteAddress();
            return null == remoteAddress ? null : remoteAddress.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    private boolean isEventBodyDeserializeFailed() {
        // True only when attribute "8" exists and holds at least one byte; a missing, null or
        // empty body counts as parsed.
        if (!event.hasAttribute("8")) {
            return false;
        }

        byte[] messageBody = event.getByteArrayAttributeValue("8");
        if (null != messageBody && messageBody.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Without a response definition, the first dataset is returned as it is; otherwise
     * ParameterConvertor decodes the datasets and only the first decoded object is kept, or null
     * when none come back.
     */
    private final Object getResponse(Parameter respParam, IDatasets dss) {
        if (respParam == null) {
            return dss.getDataset(0);
        }
        // The result's own charset is used when set; when it is empty, the transport charset from
        // AnnotationBean is used instead.
        Object[] result = ParameterConvertor.decode(dss, respParam,
                StringUtils.isEmpty(getCharset()) ? AnnotationBean.getTransCharset() : getCharset(), isCamelCase());
        if(null == result || result.length == 0){
            return null;
        }
        return result[0];
    }

    @Override
    public void encode(Channel channel, OutputStream output, Object message) throws IOException {
        // Stream encoding and decoding are unsupported; a result of this type is filled from its
        // event through the no-argument decode().
        throw new UnsupportedOperationException();
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public IEvent getEvent() {
        return event;
    }

    /**
     * Replacing the event after decode() has run does not change the result, since hasDecoded
     * stops a second decode.
     */
    public void setEvent(IEvent event) {
        this.event = event;
    }
}
