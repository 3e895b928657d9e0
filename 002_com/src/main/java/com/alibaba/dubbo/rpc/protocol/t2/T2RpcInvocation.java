/*
 * Server-side invocation built from an inbound T2 request event. The constructor only stores the
 * channel, event and request id. decode runs once: it resolves the service definition from the
 * event's service id and alias, copies header attributes and the channel source into attachments,
 * and builds the arguments, either as pass-through bytes or through ParameterConvertor from the
 * event datasets. For the reply, the inherited changeToresponse calls setEventBody and
 * processException here, which write onto the same event. The stream-based Codec methods are not
 * supported.
 */
package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.Decodeable;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.exception.NoServiceDefException;
import com.wellebex.jrescloud.common.t2.util.EventUtils;
import com.wellebex.jrescloud.common.t2.util.ExceptionUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.remoting.PassThroughObj;
import com.wellebex.jrescloud.rpc.t2.base.TypeContainer;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.ParameterConvertor;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;
import com.wellebex.jrescloud.trace.util.TraceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * T2到服务提供者的Invocation
 */
public class T2RpcInvocation extends DefaultRpcInvocation implements Codec, Decodeable {

    private static final Logger log = LoggerFactory.getLogger(T2RpcInvocation.class);

    /**
     * Supplies the channel.source attribute for invoke.source and for error messages; when it is
     * null, decode does nothing.
     */
    private Channel channel;
    /**
     * Set to true before any decoding step, so later calls skip decode even if the first call
     * threw partway through.
     */
    private volatile boolean hasDecoded;

    /**
     * Does no decoding: the arguments, method, async flag and service definition exist only after
     * decode, which must also run before changeToresponse.
     */
    public T2RpcInvocation(Request request, Channel channel, IEvent event) {
        super();
        this.channel = channel;
        this.event = event;
        this.requestId = request.getId();
    }

    /**
     * Decodes only after confirming this invocation has not decoded yet. It resolves the
     * definition, fills the attachments and sets the argument array; a missing definition, bad
     * context JSON or an invalid body throws and stops it partway.
     */
    @Override
    public void decode() throws BaseException {
        if (!this.hasDecoded) {
            // With no channel or no event, decode returns silently and leaves the arguments unset
            // and hasDecoded false.
            if (this.channel != null && this.event != null) {
                this.hasDecoded = true;
                // the arrival time (decoded on the I/O thread): the provider monitor measures the queue wait from it
                setAttachment("invoke.liveStart", String.valueOf(System.currentTimeMillis()));
                String serviceId = this.event.getServiceId();
                String functionId = this.event.getServiceAlias();
                this.serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(serviceId, functionId);
                // The lookup keys are the event's service id and alias; when no definition
                // matches, the exception carries msgBody for diagnosis.
                if (this.serviceDefinition == null) {
                    throw new NoServiceDefException(serviceId, functionId, this.getMsgBody());
                }
                this.async = this.serviceDefinition.isAsync();
                this.setMethod(this.serviceDefinition.getServiceMethod());
                // 这个在建立连接时放在channel.attr中的
                this.setAttachment("invoke.source", (String) this.channel.getAttribute("channel.source"));
                // 获取上下文信息
                String contextStr = this.event.getStringAttributeValue("33");
                // The JSON context becomes attachments entry by entry; each value is cast to
                // String, so a non-string value, like malformed JSON, ends up as
                // BaseCommonException code -5.
                if (!StringUtils.isEmpty(contextStr)) {
                    try {
                        Map<String, Object> userParameters = JsonUtils.getObjectMapper().readValue(contextStr, Map.class);
                        // The sw6 entry is dropped when open tracing is enabled, so it is never
                        // copied into the attachments.
                        if (TraceContext.openTraceEnable() && userParameters.containsKey("sw6")) {
                            userParameters.remove("sw6");
                        }
                        for (Map.Entry<String, Object> entry : userParameters.entrySet()) {
                            this.setAttachment(entry.getKey(), (String) entry.getValue());
                        }
                    } catch (Exception e) {
                        throw new BaseCommonException(-5, e, new String[] { "获取上下文失败" });
                    }
                }
                String clientInfo = this.event.getStringAttributeValue("24");
                if (!StringUtils.isEmpty(clientInfo)) {
                    this.setAttachment("invoke.clientInfo", clientInfo);
                }
                // 获取traceHeadInfo
                String[] headInfo = this.event.getStringArrayAttributeValue("35");
                // This is the same trace array that changeToresponse rebuilds for the reply; a
                // null array is ignored.
                this.setTraceAttachment(headInfo);

                // 获取bodyInfo
                String[] bodyInfo = this.event.getStringArrayAttributeValue("18");
                // Needs at least three entries: slot 0 content, slot 1 encoding, slot 2 encrypt,
                // and slot 3 locale when present; a shorter or missing array sets none of them.
                if (bodyInfo != null && bodyInfo.length >= 3) {
                    this.setAttachment("bodyinfo.content", bodyInfo[0]);
                    this.setAttachment("bodyinfo.encoding", bodyInfo[1]);
                    this.setAttachment("bodyinfo.encrypt", bodyInfo[2]);
                    if (bodyInfo.length >= 4) {
                        this.setAttachment("bodyinfo.locale", bodyInfo[3]);
                    }
                }
                String senderId = this.event.getStringAttributeValue("12");
                if (!StringUtils.isEmpty(senderId)) {
                    this.setAttachment("invoke.senderId", senderId);
                }
                if (!StringUtils.isEmpty(functionId)) {
                    this.setAttachment("invoke.functionId", functionId);
                }
                String systemNo = this.event.getStringAttributeValue("46");
                if (!StringUtils.isEmpty(systemNo)) {
                    this.setAttachment("invoke.systemNo", systemNo);
                }
                String subSystemNo = this.event.getStringAttributeValue("4");
                if (!StringUtils.isEmpty(subSystemNo)) {
                    this.setAttachment("invoke.subsystemNo", subSystemNo);
                }
                String branchNo = this.event.getStringAttributeValue("6");
                if (!StringUtils.isEmpty(branchNo)) {
                    this.setAttachment("invoke.branchNo", branchNo);
                }
                String companyId = this.event.getStringAttributeValue("71");
                if (!StringUtils.isEmpty(companyId)) {
                    this.setAttachment("invoke.compId", companyId);
                }
                String[] internalLicenseNo = this.event.getStringArrayAttributeValue("44");
                // NO only when the second entry is exactly "-1"; any other value, or an array with
                // fewer than two entries, gives UNKNOWN.
                if (null != internalLicenseNo && internalLicenseNo.length > 1) {
                    this.setAttachment("clientChannelCensoredByIAR", "-1".equals(internalLicenseNo[1]) ? "NO" : "UNKNOWN");
                } else {
                    this.setAttachment("clientChannelCensoredByIAR", "UNKNOWN");
                }

                // Group and version come from the definition and fall back to the application-wide
                // config when empty; path always comes from the definition.
                if (!StringUtils.isEmpty(this.serviceDefinition.getGroup())) {
                    this.setAttachment("group", this.serviceDefinition.getGroup());
                } else {
                    this.setAttachment("group", ConfigUtils.getAppGroup());
                }

                if (!StringUtils.isEmpty(this.serviceDefinition.getVersion())) {
                    this.setAttachment("version", this.serviceDefinition.getVersion());
                } else {
                    this.setAttachment("version", ConfigUtils.getAppVersion());
                }

                this.setAttachment("path", this.serviceDefinition.getPath());

                // In pass-through mode the raw bytes and the integer compress type are wrapped in
                // a single PassThroughObj argument, and dataset decoding and validation are
                // skipped.
                if (this.serviceDefinition.isPassThrough()) {
                    byte[] data = this.event.getByteArrayAttributeValue("8");
                    PassThroughObj pto = new PassThroughObj();
                    pto.setMsgBody(data);
                    pto.setCompressType(this.event.getIntegerAttributeValue("43"));
                    Object[] args = new Object[] { pto };
                    this.setArguments(args);
                } else {
                    IDatasets dss = this.event.getEventDatas();
                    // Validation runs before conversion so an empty or unparsed body fails with a
                    // specific code instead of producing empty arguments.
                    validateEventDatas(dss, bodyInfo);
                    Parameter reqParam = this.serviceDefinition.getRequest();
                    Object[] args = ParameterConvertor.decode(dss, reqParam, AnnotationBean.getTransCharset(), ConfigUtils.isCamelCaseEnabled());
                    TypeContainer.clear();
                    this.setArguments(args);
                }
            }
        }
    }

    /**
     * Checks only when the event has no datasets; with any dataset it returns at once. The pack
     * type must then be 0 or 1: for example, type 2 throws 2619 "T2 request unsupported body type
     * 2 from <source>". An IllegalArgumentException from reading the type also becomes 2619, and a
     * leftover non-empty body becomes -5.
     */
    private void validateEventDatas(IDatasets dss, String[] bodyInfo) {
        if (dss.getDatasetCount() != 0) {
            return;
        }
        try {
            int dataType = EventUtils.getPackType(bodyInfo);
            if (dataType != 0 && dataType != 1) {
                String source = this.getChannelSource();
                throw new BaseCommonException(2619, new String[] { "T2 request unsupported body type " + dataType + " from " + (null == source ? "" : source) });
            }
        } catch (IllegalArgumentException e) {
            String source = this.getChannelSource();
            throw new BaseCommonException(2619, new String[] { "T2 request " + e.getMessage() + " from " + (null == source ? "" : source) });
        }
        if (this.isEventBodyDeserializeFailed()) {
            String source = getChannelSource();
            throw new BaseCommonException(-5, new String[] { (null == source ? "" : source + "来源的请求") + "包体解析失败，请检查请求参数中是否携带特殊字符" });
        }
    }

    /**
     * 取channel.source为来源
     * 
     * @return
     */
    private String getChannelSource() {
        // Returns null for a missing channel, an empty attribute or any throwable, including a
        // value that is not a String.
        if (this.channel == null) {
            return null;
        }
        try {
            String source = (String) this.channel.getAttribute("channel.source");
            return StringUtils.isEmpty(source) ? null : source;
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    /**
     * event不存在MESSAGE_BODY_BYTE时，返回false<br>
     * MESSAGE_BODY_BYTE不为空表示解析异常
     * 
     * @return
     */
    private boolean isEventBodyDeserializeFailed() {
        // A present but null or zero-length body counts as parsed; only a byte array with at least
        // one byte reports failure.
        if (!this.event.hasAttribute("8")) {
            return false;
        }
        byte[] messageBody = this.event.getByteArrayAttributeValue("8");
        return null != messageBody && messageBody.length > 0;
    }

    /**
     * Stream decoding is not supported for this type: the invocation decodes itself through the
     * no-argument decode instead.
     */
    @Override
    public void encode(Channel channel, OutputStream output, Object message) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Hands the event, the exception and the -1 or 1 flag from changeToresponse to ExceptionUtil,
     * which writes the error onto the event.
     */
    @Override
    protected void processException(BaseException e, int iBizError) {
        ExceptionUtil.processException(this.event, e, iBizError);
    }

    @Override
    protected void setEventBody(Object value) throws Exception {
        // With no event, nothing is written and no error is raised.
        if (this.event != null) {
            // The value must be a PassThroughObj, otherwise the cast throws and changeToresponse
            // reports return code 1; the compress attribute is written as a two-entry string array
            // holding the compress type, or "0" when uncompressed, followed by the pto marker.
            if (this.serviceDefinition.isPassThrough()) {
                PassThroughObj pto = (PassThroughObj) value;
                this.event.setByteArrayAttributeValue("8", pto.getMsgBody());
                if (pto.isCompressed()) {
                    String[] ptoCompressFlag = new String[] { pto.getCompressType() + "", "pto" };
                    this.event.setStringArrayAttributeValue("43", ptoCompressFlag);
                } else {
                    String[] ptoCompressFlag = new String[] { "0", "pto" };
                    this.event.setStringArrayAttributeValue("43", ptoCompressFlag);
                }
            } else {
                // Otherwise the single return value is wrapped in a one-element array and encoded
                // into datasets by the response definition, using the transfer charset and the
                // camel-case and pack-type settings.
                Parameter respParam = this.serviceDefinition.getResponse();
                IDatasets dss = ParameterConvertor.encode(this.getMethodName(), new Object[] { value }, respParam, AnnotationBean.getTransCharset(), ConfigUtils.isCamelCaseEnabled(), ConfigUtils.isProviderT2PackTypeDs());
                this.event.putEventDatas(dss);
            }
        }
    }
}
