/*
 * Turns a received T3 event into an RPC result the first time decode() is called. Trace fields
 * from header attribute "35" and a JSON context map from attribute "33" are copied into
 * attachments. A nonzero event return code becomes the result's exception and the body is not
 * read. Otherwise the body is kept as a string for generic calls, or converted using the first
 * response parameter of the consumer service definition. Both stream codec methods throw
 * UnsupportedOperationException, so decoding works only through the channel and event held by this
 * instance.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.Decodeable;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcResult;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.t2.util.DatasetUtil;
import com.wellebex.jrescloud.common.t2.util.T3ExceptionUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class T3RpcResult extends DefaultRpcResult implements Codec, Decodeable {

	private static final Logger log = LoggerFactory.getLogger(T3RpcResult.class);

	private Channel channel;
	private IEvent event;
	/**
	 * Set before any parsing, so decode() does its work at most once per instance, and a decode
	 * that throws is not retried.
	 */
	private volatile boolean hasDecoded;

	public T3RpcResult(Channel channel, IEvent event) {
		this.channel = channel;
		this.event = event;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void decode() throws Exception {
		// When the channel or event is null, nothing is set and the flag stays false.
		if (!hasDecoded && channel != null && event != null) {
			hasDecoded = true;
			String[] headInfo = event.getStringArrayAttributeValue("35");
			String traceId = RpcUtils.readIdx(headInfo, 0);
			// Depot and span ids are copied only when the trace id at index 0 is non-empty.
			if (StringUtils.isNotEmpty(traceId)) {
				setAttachment("trace.traceId", traceId);
				setAttachment("trace.depotId", RpcUtils.readIdx(headInfo, 1));
				setAttachment("trace.spanId", RpcUtils.readIdx(headInfo, 2));
			}
			String contextStr = event.getStringAttributeValue("33");
			if ( !StringUtils.isEmpty ( contextStr ) ) {// dataSet Map
				try {
					Map<String, Object> attrs = JsonUtils.getObjectMapper().readValue(contextStr, Map.class);
					for (Map.Entry<String, Object> entry : attrs.entrySet()) {
						// Each context value is cast to String. A non-string JSON value fails here
						// and is wrapped, like a parse error, in error code -5.
						setAttachment(entry.getKey(), (String) entry.getValue());
					}
				} catch (Exception e) {
					throw new BaseCommonException(-5, e, new String[]{"获取上下文失败"});
				}
			}
			// The length checks keep short arrays safe. For example, a 5-element header sets
			// trace.flag but not invoke.debugType.
			if (headInfo != null && headInfo.length >= 5 && StringUtils.isNotEmpty(headInfo[4])) {
				setAttachment("trace.flag", headInfo[4]);
			}
			if (headInfo != null && headInfo.length >= 6 && StringUtils.isNotEmpty(headInfo[5])) {
				setAttachment("invoke.debugType", headInfo[5]);
			}
			if (event.getReturnCode() != 0) {
				BaseException error = T3ExceptionUtil.handleResponseError(event);
				// Only error code "2610" is marked as a business error, and only when that config
				// switch is on.
				if(Integer.toString(2610).equals(error.getErrorCode()) && ConfigUtils.isRpcValidationExceptionLogAsBiz()){
					error.logAsBizError();
				}
				setException(error);
				return;
			}
			// The body is read through T3Event, so the event must be that type.
			String dss = ((T3Event) event).getEventBody();
			String serviceId = event.getServiceId();
			String functionId = event.getServiceAlias();
			if (RpcUtils.isGeneric(event.getIntegerAttributeValue("11"))) {
				// A null body or one starting with "{" is kept as is. Other text is read as a JSON
				// string literal, so "\"ok\"" becomes ok. If that parse fails, the raw text is
				// kept.
				if (null == dss || dss.startsWith("{")) {
					setValue(dss);
				} else {
					try {
						setValue(JsonUtils.getCloudObjectMapper(isCamelCase()).readValue(dss, String.class));
					} catch (Exception e) {
						setValue(dss);
					}
				}
			} else {
				ServiceDefinition def = ServiceDefinitionUtil.getConsumerServiceDefinition(serviceId, functionId);
				// Without a definition or a body, the raw body becomes the value.
				if (dss == null || def == null) {
					setValue(dss);
					return;
				}
				Object value = null;
				ParamType paramtype = (ParamType) def.getResponse().getType();
				// 输出参数进判断,只支持单参数输出DataSet和DataSetss,输出的时候先不校验
				List<Parameter> parameters = paramtype.getSubTypes();
				// Only the first response sub-type is used, so it must exist or get(0) throws.
				Parameter parameter = parameters.get(0);
				if (IDataset.class.equals(parameter.getParameterType())) {
					// The charset falls back to UTF-8 when it is empty.
					setValue(DatasetUtil.json2Dataset(dss, StringUtils.isEmpty(this.getCharset()) ? "UTF-8" : this.getCharset(), JsonUtils.getCloudObjectMapper(isCamelCase())));
					return;
				} else if (IDatasets.class.equals(parameter.getParameterType())) {
					setValue(DatasetUtil.json2Datasets(dss, StringUtils.isEmpty(this.getCharset()) ? "UTF-8" : this.getCharset(), JsonUtils.getCloudObjectMapper(isCamelCase())));
					return;
				}
				try {
					// The Java type is preferred over the plain parameter class when one is set.
					if (parameter.getJavaType() != null) {
						value = JsonUtils.getCloudObjectMapper(isCamelCase()).readValue(dss, parameter.getJavaType());
					} else {
						value = JsonUtils.getCloudObjectMapper(isCamelCase()).readValue(dss, parameter.getParameterType());
					}
				} catch (Exception e) {
					// Mapping failures carry code 2613 plus the JSON path under "pathReference".
					// Any other failure gets 2613 with its message.
					if (e instanceof JsonMappingException) {
						JsonMappingException je = (JsonMappingException) e;
						BaseCommonException be= new BaseCommonException(2613,je,new String[]{je.getOriginalMessage()});
						be.putErrorProperty("pathReference", je.getPathReference());
						throw be;
					}
					throw new BaseCommonException( 2613 ,e,new String[]{e.getMessage()});
				}
				if (value instanceof IRpcResultDTO) {
					IRpcResultDTO rpcResult = (IRpcResultDTO) value;
					// A DTO with a null or zero return code is kept as the value.
					if(rpcResult.getReturnCode() != null && rpcResult.getReturnCode() != 0){
						setException(RpcUtils.getBaseExceptionForIRpcResult(rpcResult));
					}else{
						setValue(value);
					}
				}else{
					setValue(value);
				}
			}
		}
	}

	@Override
	public void encode(Channel channel, OutputStream output, Object message) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object decode(Channel channel, InputStream input) throws IOException {
		throw new UnsupportedOperationException();
	}

	public IEvent getEvent() {
		return event;
	}

	public void setEvent(IEvent event) {
		this.event = event;
	}

}
