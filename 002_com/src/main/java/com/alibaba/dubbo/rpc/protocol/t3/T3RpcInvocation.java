/*
 * Builds a provider-side invocation from a T3 request event, so the server can dispatch it to a
 * local service method. The constructor stores the channel, the event and the request id. The
 * no-argument decode() then looks up the service definition for the event's service id and alias
 * and copies routing, tracing and client fields into attachments. Last, it parses the JSON event
 * body into the method's arguments. After the call, setEventBody writes the return value back into
 * the same event as JSON, and processException hands errors to T3ExceptionUtil along with that
 * event.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.Decodeable;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.t2.exception.NoServiceDefException;
import com.wellebex.jrescloud.common.t2.util.DatasetUtil;
import com.wellebex.jrescloud.common.t2.util.T3ExceptionUtil;
import com.wellebex.jrescloud.common.util.ClassUtils;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.ParameterConvertor;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;
import com.wellebex.jrescloud.trace.util.TraceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class T3RpcInvocation extends DefaultRpcInvocation implements Codec, Decodeable{

    private static final Logger log = LoggerFactory.getLogger(T3RpcInvocation.class);

    private Channel channel;
    /**
     * Set before any parsing in decode(), so a repeated call returns at once, even if the first
     * one threw part way through.
     */
    private volatile boolean hasDecoded;

    public T3RpcInvocation(Request request, Channel channel, IEvent event){
        this.channel = channel;
        this.event = event;
        // The request object itself is not kept; only its id is copied.
        this.requestId = request.getId();
    }

    @Override
    public void decode() throws Exception {
        if (hasDecoded || channel == null || event == null) {
            return;
        }
        hasDecoded = true;
        // the arrival time (decoded on the I/O thread): the provider monitor measures the queue wait from it
        setAttachment("invoke.liveStart", String.valueOf(System.currentTimeMillis()));
        String serviceId = event.getServiceId();
        String functionId = event.getServiceAlias();

        // The definition drives everything after it: async mode, target method, group, version,
        // path and parameter types. When none is registered for this service id and alias, the
        // request is rejected with NoServiceDefException carrying the message body.
        serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(serviceId, functionId);
        if(serviceDefinition == null){
            throw new NoServiceDefException(serviceId, functionId, getMsgBody());
        }
        this.async = serviceDefinition.isAsync();
        setMethod(serviceDefinition.getServiceMethod());

        // Read from the channel's attributes, so every request decoded on one channel gets the
        // same source value.
        setAttachment("invoke.source", (String) channel.getAttribute("channel.source"));

        // Attribute "33" is a JSON map of context entries. Each entry becomes an attachment, and a
        // parse error or a non-String value fails decoding with code 2614.
        String m_ContextStr = event.getStringAttributeValue("33");
        if (!StringUtils.isEmpty(m_ContextStr)) {
            try {
                Map<String, Object> attrs = JsonUtils.getObjectMapper().readValue(m_ContextStr, Map.class);
                //if open trace, discard sw6
                if (TraceContext.openTraceEnable()) {
                    if (attrs.containsKey("sw6")){
                        attrs.remove("sw6");
                    }
                }
                for (Map.Entry<String, Object> entry :attrs.entrySet()) {
                    setAttachment(entry.getKey(), (String)entry.getValue());
                }
            } catch (Exception e) {
                throw new BaseCommonException(2614, e,"获取上下文失败");
            }
        }
        String clientInfo = event.getStringAttributeValue("24");
        // Each optional field here and below is copied only when non-empty, so a missing field
        // leaves its attachment key unset rather than empty.
        if(!StringUtils.isEmpty(clientInfo)){
            setAttachment("invoke.clientInfo", clientInfo);
        }

        String[] headInfo = event.getStringArrayAttributeValue("35");
        setTraceAttachment(headInfo);

        String[] bodyInfo = event.getStringArrayAttributeValue("18");
        // Body info needs at least three entries, and a fourth adds the locale: ["a","b","c"] sets
        // content, encoding and encrypt but no locale.
        if(bodyInfo != null && bodyInfo.length >= 3){
            setAttachment("bodyinfo.content", bodyInfo[0]);
            setAttachment("bodyinfo.encoding", bodyInfo[1]);
            setAttachment("bodyinfo.encrypt", bodyInfo[2]);
            if(bodyInfo.length >= 4){
                setAttachment("bodyinfo.locale", bodyInfo[3]);
            }
        }

        //senderId
        String senderId = event.getStringAttributeValue("12");
        if(!StringUtils.isEmpty(senderId)){
            setAttachment("invoke.senderId", senderId);
        }

        if(!StringUtils.isEmpty(functionId)){
            setAttachment("invoke.functionId", functionId);
        }

        String systemNo = event.getStringAttributeValue("46");
        if(!StringUtils.isEmpty(systemNo)){
            setAttachment("invoke.systemNo", systemNo);
        }
        String subSystemNo =  event.getStringAttributeValue("4");
        if(!StringUtils.isEmpty(subSystemNo)){
            setAttachment("invoke.subsystemNo", subSystemNo);
        }

        String branchNo =  event.getStringAttributeValue("6");
        if(!StringUtils.isEmpty(branchNo)){
            setAttachment("invoke.branchNo", branchNo);
        }

        String companyId = event.getStringAttributeValue("71");
        if(!StringUtils.isEmpty(companyId)){
            setAttachment("invoke.compId", companyId);
        }

        String[] internalLicenseNo = event.getStringArrayAttributeValue("44");
        // Only an array whose second entry equals "-1" gives NO; a null array, a shorter array or
        // any other second entry gives UNKNOWN.
        if(null != internalLicenseNo && internalLicenseNo.length > 1) {
            setAttachment("clientChannelCensoredByIAR", "-1".equals(internalLicenseNo[1]) ? "NO" : "UNKNOWN");
        } else {
            setAttachment("clientChannelCensoredByIAR", "UNKNOWN");
        }

        // Group and version from the service definition take precedence; empty values fall back to
        // the application-wide settings from ConfigUtils.
        if(!StringUtils.isEmpty(serviceDefinition.getGroup())){
            setAttachment("group", serviceDefinition.getGroup());
        }else{
            setAttachment("group", ConfigUtils.getAppGroup());
        }
        if(!StringUtils.isEmpty(serviceDefinition.getVersion())){
            setAttachment("version", serviceDefinition.getVersion());
        }else{
            setAttachment("version", ConfigUtils.getAppVersion());
        }

        setAttachment("path", serviceDefinition.getPath());

        // The event must be a T3Event here. Its body is the JSON text the arguments are parsed
        // from, and it may be null.
        String dss = ((T3Event) event).getEventBody();

        // Parameter types come from the sub-types of the definition's request type, in order; with
        // none, the method gets an empty argument array.
        List<Parameter> parameters = ((ParamType)serviceDefinition.getRequest().getType()).getSubTypes();
        if(parameters == null || parameters.size() == 0){
            setArguments(new Object[0]);
        }else{
            Object[] args = new Object[parameters.size()];
            try{
                // With no body, every argument is filled without parsing: a new instance for
                // parameters marked null-to-object, and null for the rest.
                if(dss == null){
                    for (int i = 0; i < args.length; i++) {
                        Parameter parameter = parameters.get(i);
                        if (parameter.isNullToObject()) {
                            args[i] =parameter.getParameterType().newInstance();
                        } else {
                            args[i] = null;
                        }
                    }
                }else{
                    boolean isCamelCase = ConfigUtils.isCamelCaseEnabled();
                    if(args.length == 1){
                        // A single IDataset or IDatasets parameter takes the whole body, parsed as
                        // UTF-8 by DatasetUtil.
                        if(IDataset.class.equals(parameters.get(0).getParameterType())){
                            args[0] = DatasetUtil.json2Dataset(dss,
                                    "UTF-8", JsonUtils.getCloudObjectMapper(isCamelCase));
                        }else if(IDatasets.class.equals(parameters.get(0).getParameterType())) {
                            args[0] = DatasetUtil.json2Datasets(dss,
                                    "UTF-8", JsonUtils.getCloudObjectMapper(isCamelCase));
                        }else{
                            Parameter parameter = parameters.get(0);
                            // A JSON array sent for a non-array parameter is unwrapped only when
                            // rpc.provider.iarAdaptor is on, by dropping the first and last
                            // characters: [{"a":1}] becomes {"a":1}.
                            if(!parameter.isArray() && dss.startsWith("[")){
                                if ((boolean)ConfigUtils.get("rpc.provider.iarAdaptor", Boolean.class, Boolean.FALSE)) {
                                    dss = dss.substring(1, dss.length()-1);
                                }
                            }
                            // A JavaType, when present, carries full generic type information and
                            // is used instead of the raw parameter class.
                            if (parameter.getJavaType() != null) {
                                try {
                                    args[0] = JsonUtils.getCloudObjectMapper(isCamelCase).readValue(dss, parameter.getJavaType());
                                } catch(Exception e) {
                                    // If the whole body does not map to the type, the body is read
                                    // as a tree and the field under the parameter's transport name
                                    // is tried instead. When that field is absent, String and
                                    // wrapper parameters become null and any other type rethrows
                                    // the first error.
                                    JsonNode jnode = JsonUtils.getCloudObjectMapper(isCamelCase).readTree(dss)
                                            .get(ParameterConvertor.getTransportName(isCamelCase, parameter));
                                    if(jnode != null){
                                        args[0] = JsonUtils.getCloudObjectMapper(isCamelCase).treeToValue(jnode, parameter.getParameterType());
                                    } else {
                                        if (String.class.equals(parameter.getParameterType()) || ClassUtils.isWrapClass(parameter.getParameterType())) {
                                            args[0] = null;
                                        } else {
                                            throw e;
                                        }
                                    }
                                }
                            } else {
                                try {
                                    // Same fallback as the JavaType branch, except that the
                                    // raw-string option below is tried before the field lookup.
                                    args[0] = JsonUtils.getCloudObjectMapper(isCamelCase).readValue(dss, parameter.getParameterType());
                                } catch(Exception e) {
                                    // 按配置将单个字符串参数直接取原始报文
                                    if (String.class.equals(parameter.getParameterType()) && (boolean) ConfigUtils.get(
                                            "rpc.provider.parameterAsOriginalString", Boolean.class, Boolean.FALSE)) {
                                        args[0] = dss;
                                    } else {
                                        JsonNode jnode = JsonUtils.getCloudObjectMapper(isCamelCase).readTree(dss)
                                                .get(ParameterConvertor.getTransportName(isCamelCase, parameter));
                                        if (jnode != null) {
                                            args[0] = JsonUtils.getCloudObjectMapper(isCamelCase).treeToValue(jnode, parameter.getParameterType());
                                        } else {
                                            if (String.class.equals(parameter.getParameterType()) || ClassUtils.isWrapClass(parameter.getParameterType())) {
                                                args[0] = null;
                                            } else {
                                                throw e;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        // 多个参数时，按参数传输名从报文根节点中取值
                        JsonNode parentNode = null;
                        // The body is parsed once, on the first pass, and each parameter is read
                        // from the root by its transport name; a missing field gives null, even
                        // for parameters marked null-to-object.
                        for(int i = 0; i < args.length; i++){
                            if (parentNode == null) {
                                parentNode = JsonUtils.getCloudObjectMapper(isCamelCase).readTree(dss);
                            }
                            Parameter parameter = parameters.get(i);
                            JsonNode jnode = parentNode.get(ParameterConvertor.getTransportName(isCamelCase, parameter));
                            if(jnode == null){
                                args[i] = null;
                                continue;
                            }
                            if (parameter.getJavaType() != null) {
                                // treeAsTokens lets the JavaType, with its generic details, drive
                                // conversion of the sub-tree; otherwise the plain parameter class
                                // is used.
                                args[i] = JsonUtils.getCloudObjectMapper(isCamelCase).readValue(
                                        JsonUtils.getCloudObjectMapper(isCamelCase).treeAsTokens(jnode), parameter.getJavaType());
                            } else {
                                args[i] = JsonUtils.getCloudObjectMapper(isCamelCase).treeToValue(jnode, parameter.getParameterType());
                            }
                        }
                    }
                }
            }catch(Exception e){
                // Every failure while building arguments, including constructor errors and
                // malformed JSON, becomes code 2613 and no arguments are set. For mapping errors,
                // the message is Jackson's original text without location details.
                if(e instanceof JsonMappingException){
                    JsonMappingException je = (JsonMappingException)e;
                    BaseCommonException be = new BaseCommonException(2613, je,je.getOriginalMessage());
                    throw be;
                }else{
                    throw new BaseCommonException(2613, e, e.getMessage());
                }

            }
            setArguments(args);
        }
    }

    @Override
    public void encode(Channel channel, OutputStream output, Object message) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void processException(BaseException throwable, int iBizError) {
        // Errors are written into this invocation's event by T3ExceptionUtil, with the business
        // error flag passed through unchanged.
        T3ExceptionUtil.processException(event, throwable, iBizError);
    }

    @Override
    protected void setEventBody(Object value) throws Exception {
        // The return value is written as JSON into the same event that carried the request; a null
        // value or a missing event leaves the body as it was.
        if(value != null && event != null){
            // Datasets use DatasetUtil's UTF-8 JSON form, and any other object is serialized by
            // the cloud mapper; the camel-case setting is read from config on each call.
            if(value instanceof IDataset){
                ((T3Event)event).setEventBody(DatasetUtil.dataset2Json((IDataset)value,
                        "UTF-8", JsonUtils.getCloudObjectMapper(ConfigUtils.isCamelCaseEnabled())));
            }else if(value instanceof IDatasets){
                ((T3Event)event).setEventBody(DatasetUtil.datasets2Json((IDatasets)value,
                        "UTF-8", JsonUtils.getCloudObjectMapper(ConfigUtils.isCamelCaseEnabled())));
            }else{
                ((T3Event)event).setEventBody(JsonUtils.getCloudObjectMapper(ConfigUtils.isCamelCaseEnabled()).writeValueAsString(value));
            }
        }
    }
}
