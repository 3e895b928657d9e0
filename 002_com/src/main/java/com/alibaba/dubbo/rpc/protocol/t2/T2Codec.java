/*
 * Converts Dubbo exchange Requests and Responses into length-prefixed T2 frames and back. encode
 * routes requests and responses to encodeRequest or encodeResponse, and any other message to the
 * parent codec. Those methods build or reuse a CommonEvent_1, pack it in the channel's charset and
 * pass the bytes to writeFrame. decode checks the header and waits until the whole body is
 * readable. decodeBody then sorts the event by event type and function id into a heartbeat, a
 * management request, a service request or a response. Body decoding failures do not throw: they
 * are logged and become an error event inside the request, or a CLIENT_ERROR status on the
 * response.
 */
package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec2;
import com.alibaba.dubbo.remoting.buffer.ChannelBuffer;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcCodec;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.exception.NoServiceDefException;
import com.wellebex.jrescloud.common.t2.util.ByteArrayUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ErrorFormatter;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.manager.command.CommandExecutor;
import com.wellebex.jrescloud.rpc.def.remoting.PassThroughObj;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.ParameterConvertor;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The T2 codec. A frame is a 4-byte header (the first byte is the XOR of the other three, which
 * hold the length) followed by a packed T2 event (CommonEvent_1) whose body is datasets. Function
 * "33" is the heartbeat and "8" the management channel; every other function is a service call,
 * or, with a pass-through definition, raw packed bytes in attribute "8".
 */
public class T2Codec extends DefaultRpcCodec implements Codec2 {

	private static final Logger logger = LoggerFactory.getLogger(T2Codec.class);

	public static final String NAME = "t2";
	protected static final int HEADER_LENGTH = 4;
	/**
	 * Three length bytes hold at most 16,777,215, one less than this value, so packed bodies of
	 * this size or more go to the oversize handlers before framing.
	 */
	private static final int MAX_DATA_LENGTH = 16 * 1024 * 1024;

	@Override
	public void encode(Channel channel, ChannelBuffer buffer, Object msg) throws IOException {
		if (msg instanceof Request) {
			encodeRequest(channel, buffer, (Request) msg);
		} else if (msg instanceof Response) {
			encodeResponse(channel, buffer, (Response) msg);
		} else {
			// Anything that is neither a Request nor a Response is encoded by DefaultRpcCodec.
			super.encode(channel, buffer, msg);
		}
	}

	@Override
	public Object decode(Channel channel, ChannelBuffer buffer) throws IOException {
		int readable = buffer.readableBytes();
		// Nothing has been read from the buffer yet at this point, so returning here consumes no
		// bytes.
		if (readable < HEADER_LENGTH) {
			return DecodeResult.NEED_MORE_INPUT;
		}
		byte[] header = new byte[HEADER_LENGTH];
		buffer.readBytes(header);
		// The first byte must equal the XOR of the three length bytes. For example, length bytes
		// 0x00, 0x01 and 0x02 need a first byte of 0x03. A mismatch is treated as a corrupt frame
		// and fails with IOException.
		if (header[0] != (byte) (header[1] ^ header[2] ^ header[3])) {
			throw new IOException("Illegal T2 frame header from " + channel.getRemoteAddress());
		}
		// Zeroing the check byte lets the four bytes be read as one int that holds only the
		// three-byte length.
		header[0] = 0;
		int len = ByteArrayUtil.byteArrayToInt_C(header, 0);
		// checkPayload is applied to the declared length before the code waits for the body.
		checkPayload(channel, len);
		// readable was measured before the header was read, so it must cover the header plus the
		// body.
		if (readable < len + HEADER_LENGTH) {
			return DecodeResult.NEED_MORE_INPUT;
		}
		byte[] msgBody = new byte[len];
		buffer.readBytes(msgBody);
		return decodeBody(channel, msgBody);
	}

	protected Object decodeBody(Channel channel, byte[] msgBody) throws IOException {
		String charset = getCharset(channel);
		IEvent event;
		try {
			event = new CommonEvent_1(msgBody, charset);
		} catch (Exception e) {
			throw new IOException("Illegal T2 event from " + channel.getRemoteAddress() + ": " + e.getMessage(), e);
		}
		int eventType = event.getEventType();
		String functionId = event.getServiceAlias();
		if (1 == eventType || 3 == eventType) {
			// Event types 1 and 3 are responses. Attribute "11" carries the id that pairs the
			// answer with its request; encodeRequest and encodeResponse write the same attribute.
			Response res = new Response(event.getIntegerAttributeValue("11"));
			if ("33".equals(functionId)) {
				res.setEvent(Response.HEARTBEAT_EVENT);
				return res;
			}
			decodeResponseData(channel, res, event, msgBody, charset);
			return res;
		}
		Request req = new Request(event.getIntegerAttributeValue("11"));
		// Every decoded request gets version 2.0.0, because nothing in the event is read for a
		// version.
		req.setVersion("2.0.0");
		if ("33".equals(functionId)) {
			req.setEvent(Request.HEARTBEAT_EVENT);
		} else if ("8".equals(functionId)) {
			decodeRequestManageData(req, event);
		} else {
			decodeRequestData(channel, req, event, msgBody, charset);
		}
		return req;
	}

	private void decodeRequestData(Channel channel, Request req, IEvent event, byte[] msgBody, String charset) {
		try {
			// The oversize hook may return a different event, and the invocation decodes whatever
			// it returns. If the hook throws, the catch still sees the original event.
			event = doWithOverSizedRequestDecode(event, charset);
			T2RpcInvocation inv = new T2RpcInvocation(req, channel, event);
			// Boolean.TRUE.equals treats a null setting as off. The raw body is kept only when
			// trace logging is on.
			if (Boolean.TRUE.equals(ConfigUtils.isTraceLog())) {
				inv.setMsgBody(msgBody);
			}
			inv.decode();
			req.setData(inv);
		} catch (Throwable throwable) {
			logError(throwable, event);
			// Instead of throwing, the incoming event is turned into a response and an exception
			// event becomes the request data. The request therefore still travels onward, carrying
			// the error. A Throwable that is not an Exception is wrapped with code -1.
			event.changeToresponse();
			req.setData(buildExceptionEvent(throwable instanceof Exception ? (Exception) throwable
					: new BaseCommonException(-1, throwable, new String[] { throwable.toString() }), event, 1));
		}
	}

	private void decodeResponseData(Channel channel, Response res, IEvent event, byte[] msgBody, String charset) {
		try {
			event = doWithOverSizedResponseDecode(event, charset);
			T2RpcResult result = new T2RpcResult(channel, event);
			result.setCharset(charset);
			result.setCamelCase(isCamelCase(channel));
			if (Boolean.TRUE.equals(ConfigUtils.isTraceLog())) {
				result.setMsgBody(msgBody);
			}
			result.decode();
			// OK is set only after result.decode succeeds.
			res.setStatus(Response.OK);
			res.setResult(result);
		} catch (Exception e) {
			logError(e, event);
			// An undecodable body becomes a CLIENT_ERROR response with the exception text, rather
			// than an exception on the channel.
			res.setStatus(Response.CLIENT_ERROR);
			res.setErrorMessage(StringUtils.toString(e));
		}
	}

	/**
	 * Management commands (function "8"): dataset 0 holds commandName and functionId, dataset 1
	 * (optional) the command's parameters. Allowed with the same switches as over T3.
	 */
	private void decodeRequestManageData(Request req, IEvent event) {
		try {
			// Both switches must be on. Otherwise the catch below answers with return code 1.
			if (!ConfigUtils.isAllowedRpcTraceDebug() || !Boolean.TRUE.equals(ConfigUtils.isTraceLog())) {
				throw new IllegalStateException("请开启配置开关rpc.trace.debug.enable以及rpc.trace.log支持管理功能");
			}
			IDatasets datasets = event.getEventDatas();
			// Null or empty datasets are rejected. Dataset 1 is optional, and params is null
			// without it.
			if (datasets == null || datasets.getDatasetCount() == 0) {
				throw new IllegalArgumentException("请求参数有误");
			}
			IDataset command = datasets.getDataset(0);
			Map<String, Object> other = new HashMap<String, Object>();
			other.put("functionId", command.getString("functionId"));
			other.put("params", datasets.getDatasetCount() > 1 ? datasets.getDataset(1) : null);
			// Attribute "35" is the trace array that fillRequestEvent writes; its element 0 is the
			// trace id.
			String[] traces = event.getStringArrayAttributeValue("35");
			if (null != traces && traces.length > 0) {
				other.put("traceId", traces[0]);
			}
			other.put("type", String.valueOf(event.getEventType()));
			Object res = CommandExecutor.execute(command.getString("commandName"), NAME, other);
			// The incoming event is reused as the answer. It becomes a response, its body is
			// dropped, and it is filled with the command result, or with an empty CommonDatasets
			// when the result is null. A result that is not IDatasets fails the cast and takes the
			// error path.
			event.changeToresponse();
			event.removeEventBody();
			event.setReturnCode(0);
			event.putEventDatas(res == null ? new CommonDatasets() : (IDatasets) res);
		} catch (Exception e) {
			event.changeToresponse();
			event.removeEventBody();
			event.setReturnCode(1);
			event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { e.getMessage() }));
		}
		// In both outcomes the request's data is the finished response event, not an invocation.
		req.setData(event);
	}

	protected void encodeResponse(Channel channel, ChannelBuffer buffer, Response res) throws IOException {
		IEvent event = (IEvent) res.getResult();
		// An asynchronous function's answer goes out through its AsyncFuture.
		if (event == null && !res.isHeartbeat() && res.getStatus() == Response.OK) {
			return;
		}
		if (event == null) {
			// Heartbeat answers, and errors raised before the service produced an event.
			event = new CommonEvent_1();
			// The reply carries the request id in attribute "11" so the peer can pair it with its
			// call.
			event.setIntegerAttributeValue("11", (int) res.getId());
			if (res.isHeartbeat()) {
				event.setServiceAlias("33");
				event.changeToresponse();
			} else {
				event.changeToresponse();
				event.setReturnCode(1);
				event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { res.getErrorMessage() }));
			}
		}
		String charset = getCharset(channel);
		try {
			byte[] data = event.packAllAttributes(charset);
			// The check uses >=, so a body of exactly MAX_DATA_LENGTH bytes also goes to the
			// oversize handler.
			if (data.length >= MAX_DATA_LENGTH) {
				data = doWithOverSizedResponseEncode(data, event, charset, 2616, "t2 data size exceeds 16mb");
			}
			writeFrame(buffer, data);
		} catch (Exception e) {
			// If packing or framing fails, a small error event with the same id is sent instead.
			// The first exception is rethrown as IOException only when that fallback also fails.
			logError(e, event);
			IEvent error = new CommonEvent_1();
			error.setIntegerAttributeValue("11", (int) res.getId());
			error.changeToresponse();
			error.setReturnCode(1);
			error.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { e.getMessage() }));
			try {
				writeFrame(buffer, error.packAllAttributes(charset));
			} catch (Exception ex) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	protected void encodeRequest(Channel channel, ChannelBuffer buffer, Request req) throws IOException {
		String charset = getCharset(channel);
		IEvent event = new CommonEvent_1();
		event.setIntegerAttributeValue("11", (int) req.getId());
		if (req.isHeartbeat()) {
			event.setServiceAlias("33");
		} else {
			// A non-heartbeat request must carry an RpcInvocation as its data.
			RpcInvocation inv = (RpcInvocation) req.getData();
			try {
				fillRequestEvent(channel, event, inv, charset);
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		try {
			byte[] data = event.packAllAttributes(charset);
			if (data.length >= MAX_DATA_LENGTH) {
				data = doWithOverSizedRequestEncode(data, event, charset, 2613, "t2 send data size exceeds 16MB!");
			}
			writeFrame(buffer, data);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void fillRequestEvent(Channel channel, IEvent event, RpcInvocation inv, String charset) throws Exception {
		// Works on a copy, so the removals below leave the invocation's own attachments untouched.
		Map<String, String> attachments = new HashMap<String, String>(inv.getAttachments());
		String clientInfo = attachments.get("invoke.clientInfo");
		if (!StringUtils.isEmpty(clientInfo)) {
			event.setStringAttributeValue("24", clientInfo);
		}
		// Trace, depot and span ids are removed from the copy and travel only in attribute "35".
		// trace.flag and invoke.debugType are read with get, so they go both into "35" and into
		// the JSON in "33".
		String traceId = attachments.remove("trace.traceId");
		String depotId = attachments.remove("trace.depotId");
		String spanId = attachments.remove("trace.spanId");
		String traceFlag = attachments.get("trace.flag");
		String debugType = attachments.get("invoke.debugType");
		if (!StringUtils.isEmpty(traceId) || !StringUtils.isEmpty(traceFlag) || !StringUtils.isEmpty(debugType)) {
			// Array slots: 0 trace id, 1 depot id, 2 span id, 3 null, 4 trace flag, 5 debug type.
			// The array is written when any of trace id, flag or debug type is non-empty, with
			// absent values left as null.
			event.setStringArrayAttributeValue("35", new String[] { traceId, depotId, spanId, null, traceFlag, debugType });
		}
		// All remaining attachments, client info included, travel as one JSON object in attribute
		// "33".
		event.setStringAttributeValue("33", JsonUtils.getObjectMapper().writeValueAsString(attachments));

		Object[] args = inv.getArguments();
		if ("$invoke".equals(inv.getMethodName())) {
			// Generic call: function id, parameter types, and the dataset(s) to send.
			String functionId = (String) args[0];
			if (StringUtils.isEmpty(functionId)) {
				throw new NoServiceDefException(RpcUtils.getMethod(inv));
			}
			event.setServiceAlias(functionId);
			// args[2] must be an Object array. Only a single IDatasets or a single IDataset
			// becomes the body; anything else sends the event with no datasets.
			Object[] values = (Object[]) args[2];
			if (values != null && values.length == 1 && values[0] instanceof IDatasets) {
				event.putEventDatas((IDatasets) values[0]);
			} else if (values != null && values.length == 1 && values[0] instanceof IDataset) {
				event.putEventData((IDataset) values[0]);
			}
			return;
		}
		Method method = RpcUtils.getMethod(inv);
		// The definition is found by method and by the invoker URL's "uniqueid" parameter. A
		// missing definition or an empty function id fails with NoServiceDefException before
		// anything is packed.
		ServiceDefinition def = ServiceDefinitionUtil.getServiceDefinition(method,
				inv.getInvoker().getUrl().getParameter("uniqueid"));
		if (def == null || StringUtils.isEmpty(def.getFunctionId())) {
			throw new NoServiceDefException(method);
		}
		event.setServiceAlias(def.getFunctionId());
		if (def.isPassThrough()) {
			// args[0] must be a PassThroughObj. Its already packed bytes go into attribute "8" and
			// its compress type into "43".
			PassThroughObj pto = (PassThroughObj) args[0];
			event.setByteArrayAttributeValue("8", pto.getMsgBody());
			event.setIntegerAttributeValue("43", pto.getCompressType());
		} else {
			// Otherwise the arguments are converted to datasets by the request definition, using
			// the channel's charset and camel-case setting.
			event.putEventDatas(ParameterConvertor.encode(inv.getMethodName(), args, def.getRequest(), charset,
					isCamelCase(channel), true));
		}
	}

	private static void writeFrame(ChannelBuffer buffer, byte[] data) {
		// The int's first byte is overwritten with the XOR of the other three, matching the check
		// in decode. The length must therefore fit in those three bytes.
		byte[] check = ByteArrayUtil.intToByteArray_C(data.length);
		check[0] = (byte) (check[1] ^ check[2] ^ check[3]);
		buffer.writeBytes(check);
		buffer.writeBytes(data);
	}

	/** The body charset: the reference's charset, else the transport charset. */
	private static String getCharset(Channel channel) {
		return channel.getUrl().getParameter("charset", AnnotationBean.getTransCharset());
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
