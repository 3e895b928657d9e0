/*
 * Encodes and decodes a framed binary protocol for Dubbo channels. Each frame is a four-byte
 * header, whose first byte is the XOR of the other three and whose last three give the body
 * length, followed by a body that T3Event parses and packs as UTF-8 attributes. Outgoing requests
 * are built from an RpcInvocation, its attachments and its service definition, and outgoing
 * responses from the T3Event stored as the Response result; both then share the same framing, 16
 * MiB oversize path and trace cache. Incoming bodies are sorted by event type and function id into
 * register, heartbeat, management and normal calls. Channel attributes tie these steps together: a
 * client sends a registration before its first request, and a server with licenses configured
 * closes channels that have not registered successfully.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.io.Bytes;
import com.alibaba.dubbo.common.io.StreamUtils;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec2;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.buffer.ChannelBuffer;
import com.alibaba.dubbo.remoting.buffer.ChannelBufferInputStream;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.remoting.transport.netty4.NettyChannel;
import com.alibaba.dubbo.remoting.transport.netty4.NettyClient;
import com.alibaba.dubbo.remoting.transport.netty4.NettyServer;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcCodec;
import com.alibaba.dubbo.rpc.protocol.PackTypeEnum;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.exception.UnSupportedException;
import com.wellebex.jrescloud.common.t2.context.ContextUtil;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.t2.exception.EventException;
import com.wellebex.jrescloud.common.t2.exception.NoServiceDefException;
import com.wellebex.jrescloud.common.t2.util.ByteArrayStream;
import com.wellebex.jrescloud.common.t2.util.ByteArrayUtil;
import com.wellebex.jrescloud.common.t2.util.DatasetUtil;
import com.wellebex.jrescloud.common.t2.util.T3ExceptionUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ErrorFormatter;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.constant.CharsetEnum;
import com.wellebex.jrescloud.rpc.def.manager.command.CommandExecutor;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.ParameterConvertor;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;
import com.wellebex.jrescloud.rpc.t2.definition.type.primitive.PrimitiveType;
import com.wellebex.jrescloud.rpc.t2.license.ServerLicenseParser;
import com.wellebex.jrescloud.rpc.t2.util.HSBlowfish;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;
import com.wellebex.jrescloud.trace.context.TraceEventCache;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.springframework.util.CollectionUtils;

/**
 * Relies on inherited helpers for the non-matching fallback decode, payload limits, oversize
 * handling, charset lookup, camel-case choice, body info and error logging, and adds the header
 * check and event building on top of them.
 */
public class T3Codec extends DefaultRpcCodec implements Codec2 {

	private static final Logger logger = LoggerFactory
			.getLogger(T3Codec.class);

	public static final String NAME = "t3";
	/**
	 * Version of the jar that holds this class, or the Dubbo version when that cannot be read.
	 */
	public static final String DUBBO_VERSION = Version.getVersion(
			T3Codec.class, Version.getVersion());
	public static final byte RESPONSE_WITH_EXCEPTION = 0;
	public static final byte RESPONSE_VALUE = 1;
	public static final byte RESPONSE_NULL_VALUE = 2;
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
	/**
	 * Splits on runs of '|' with any whitespace around them, so "a | b||c" yields "a", "b" and
	 * "c".
	 */
	public static final Pattern ROUTER_SPLIT_PATTERN = Pattern
			.compile("\\s*[|]+\\s*");
	/**
	 * Blowfish key that checkLicense uses to decode the Base64-wrapped client license number in
	 * attribute "31".
	 */
	private static final byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * One check byte plus three length bytes, matching the header that both encode paths write.
	 */
	protected static final int HEADER_LENGTH = 4;
	public static final int NODE_TYPE_NONE = 0;
	public static final int NODE_TYPE_JRES = 1;
	public static final int NODE_TYPE_CRES = 2;
	public static final int NODE_TYPE_OLD_JRES = 3;

	/**
	 * Requests and responses get the protocol's own framing, and any other message type is left to
	 * the parent codec.
	 */
	@Override
	public void encode(Channel channel, ChannelBuffer buffer, Object msg) throws IOException {
		if (msg instanceof Request) {
			encodeRequest(channel, buffer, (Request) msg);
		} else if (msg instanceof Response) {
			encodeResponse(channel, buffer, (Response) msg);
		} else {
			super.encode(channel, buffer, msg);
		}
		// readableBytes counts everything readable in the buffer, including bytes written before
		// this message.
		if (logger.isTraceEnabled()) {
			logger.trace("the resulting byte size of encoding is " + buffer.readableBytes());
		}
	}

	@Override
	public Object decode(Channel channel, ChannelBuffer buffer) throws IOException {
		// Fewer than four bytes cannot hold a header, so nothing is consumed and the caller waits
		// for more data.
		int readable = buffer.readableBytes();
		if (readable < HEADER_LENGTH) {
			return DecodeResult.NEED_MORE_INPUT;
		}

		byte[] header = new byte[HEADER_LENGTH];
		buffer.readBytes(header);

		return decode(channel, buffer, readable, header);
	}

	@Override
	protected Object decode(Channel channel, ChannelBuffer buffer, int readable, byte[] header)
			throws IOException {
		int len = 0;
		// check the first byte is for check
		if (header[0] == (byte) (header[1] ^ header[2] ^ header[3])) {
			header[0] = 0; // 清除校验字节后读取长度
			// Because byte 0 is zeroed, only three bytes carry the length, which is why both
			// encoders send bodies of 16 MiB or more through the oversize path.
			len = ByteArrayUtil.byteArrayToInt_C(header, 0);
			// A zero-length body never counts as a valid frame and ends decoding with an
			// IOException.
			if (len == 0) {
				throw new IOException(new EventException("98", new Object[0]));
			}

			// The declared length is checked against the channel's payload limit before the code
			// waits for the rest of the body.
			checkPayload(channel, len);

			int tt = len + HEADER_LENGTH;
			// The header has already been read at this point, so returning NEED_MORE_INPUT relies
			// on the caller rewinding the reader index to the frame start.
			if (readable < tt) {
				return DecodeResult.NEED_MORE_INPUT;
			}
			// 设置读取流索引为当前索引，增加readerIndex(可读下标)
			ChannelBufferInputStream is = new ChannelBufferInputStream(buffer,len);
			byte[] msgBody = new byte[len];
			// readable is at least len + 4 here, so the whole body is already in the buffer.
			is.read(msgBody);
			try {
				//////////////////////////////////其他数据解析/////////////////////////////////////////
				return decodeBody(channel, msgBody);
			} finally {
				// Any bytes the stream still reports are skipped, so the reader index ends at the
				// frame boundary even when decodeBody throws.
				if (is.available() > 0) {
					try {
						if (logger.isWarnEnabled()) {
							logger.warn("Skip input stream " + is.available());
						}
						StreamUtils.skipUnusedStream(is);
					} catch (IOException e) {
						logger.warn(e.getMessage(), e);
					}
				}
			}
		}

		// When the check byte does not match, every readable byte is pulled into header, and the
		// code scans for the next position where a valid check byte could start.
		int length = header.length;
		if (header.length < readable) {
			header = Bytes.copyOf(header, readable);
			buffer.readBytes(header, length, readable - length);
		}
		// Starting at 1 skips the position that already failed; the bound keeps i + 3 inside the
		// array.
		for (int i = 1; i < header.length - 4; i++) {
			if (header[i] == (byte) (header[i + 1] ^ header[i + 2] ^ header[i + 3])) {
				// After the full read the index sits at start + header.length, so subtracting
				// header.length and adding i leaves it at start + i; with i = 2 the bytes from
				// offset 2 stay unread, and the header keeps only the first two bytes.
				buffer.readerIndex(buffer.readerIndex() - header.length + i);
				header = Bytes.copyOf(header, i);
				break;
			}
		}
		// The parent codec receives the bytes before the possible frame start, or all readable
		// bytes when no match was found.
		return super.decode(channel, buffer, readable, header);
	}

	/**
	 * Turns one frame body into a Response, a Request or null; null means the body needs no
	 * further handling. Any failure becomes an IOException wrapping error "98".
	 */
	protected Object decodeBody(Channel channel, byte[] msgBody) throws IOException {
		T3Event event = null;
		try {
			event = new T3Event(msgBody, "UTF-8");
			if (event.isTimestampOn()) {
				event.addTimestamp(System.nanoTime(), "decode start");
			}
			int eventType = event.getEventType();
			String functionId = event.getServiceAlias();
			// Event types 3 and 1 are handled as replies, and all other types fall through to the
			// request branch.
			if (3 == eventType || 1 == eventType) {
				// Attribute "11" carries the id that matches this reply to its pending request.
				Response res = new Response(event.getIntegerAttributeValue("11"));
				if (3 == eventType && "32".equals(functionId)) {// 注册响应
					// The double check under the channel lock lets only the first registration
					// reply on a channel be examined and recorded.
					if (channel.getAttribute("clinetRegistedReturn") == null) {
						synchronized (channel) {
							if (channel.getAttribute("clinetRegistedReturn") == null) {
								int returnCode = event.getReturnCode();
								String errorNo = event.getErrorNo();
								// A non-zero return code, or an error number other than "0",
								// counts as a refused registration and reaches the caller as a
								// CLIENT_ERROR response.
								if (returnCode != 0 || (errorNo != null && !"0".equals(errorNo))) {
									String errorInfo = "T3注册失败！原因：" + event.getErrorInfo();
									res.setStatus(Response.CLIENT_ERROR);
									res.setErrorMessage(errorInfo);
									logger.error(errorInfo);// 服务端向客户端发送的注册失败信息，客户端要打印error日志，方便服务治理监听注册失败的日志
									return res;
								}
							}
							// The flag is not set on the failure path, so a later registration
							// reply would be examined again.
							channel.setAttribute("clinetRegistedReturn", true);
						}
					}
					// An accepted or repeated registration reply is consumed here and never handed
					// on.
					return null;
				} else if (3 == eventType && "33".equalsIgnoreCase(functionId)) {// 心跳返回
					res.setEvent(Response.HEARTBEAT_EVENT);
					return res;
				}
				// On a server channel, a reply whose attribute "9" has a second entry is forwarded
				// to that target through RpcUtils.send instead of being decoded.
				String[] sendInfo = event.getStringArrayAttributeValue("9");
				if (sendInfo != null && sendInfo.length > 1
						&& channel.getChannelHandler() instanceof NettyServer) {
					RpcUtils.send(sendInfo[1], event);
					return null;
				} else {
					decodeResponseNormalData(channel, res, event, msgBody, "UTF-8");
					return res;
				}
			}
			// Requests reuse attribute "11" as their id, so encodeResponse can echo it back.
			Request req = new Request(event.getIntegerAttributeValue("11"));
			req.setVersion("2.0.0");
			if (2 == eventType && "32".equals(functionId)) {// 注册请求
				decodeRegisterData(channel, req, event);
				// a refused registration is answered by decodeRegisterData itself
				return req.getData() == null ? null : req;
			} else if (2 == eventType && "33".equalsIgnoreCase(functionId)) {// 心跳请求
				req.setEvent(Request.HEARTBEAT_EVENT);
				return req;
			} else if ((2 == eventType || 0 == eventType) && "8".equals(functionId)) {// 管控操作
				decodeRequestManageData(channel, req, event);
				return req;
			} else {
				List<ServerLicenseParser.ServerLicense> licensesS = ((ServerLicenseParser) SpringUtils
						.getBean(ServerLicenseParser.class)).getLicenses();
				// When the server has licenses, a channel without a successful registration is
				// closed.
				Boolean registedSuccess = (Boolean) channel.getAttribute("registedSuccess");
				if (!CollectionUtils.isEmpty(licensesS) && (registedSuccess == null || !registedSuccess)) {
					logger.warn("The connection is illegal, because the service has configured a license, but the client has to connect without configuring a license.");
					// The request is still returned after the close, with no data attached.
					channel.close();
				} else {
					decodeRequestNormalData(channel, req, event, msgBody);
				}
				return req;
			}
		} catch (Exception e) {
			// Any error in the steps above, including from event parsing, is reported as an
			// IOException wrapping error code "98".
			throw new IOException(new EventException(e, "98", new Object[0]));
		}
	}

	/**
	 * On success the request data is a decoded T3RpcInvocation; on any failure it is the event
	 * itself, turned into an error reply, so later handlers must cope with either type.
	 */
	private void decodeRequestNormalData(Channel channel, Request req, T3Event event, byte[] msgBody) {
		try {
			// If the oversize step throws, the catch below works on the event as first parsed.
			event = (T3Event) doWithOverSizedRequestDecode(event, "UTF-8");
			T3RpcInvocation inv = new T3RpcInvocation(req, channel, event);
			// The raw body is kept only when trace logging is on or attribute "34" is "1".
			if (ConfigUtils.isTraceLog() || "1".equals(event.getStringAttributeValue("34"))) {
				inv.setMsgBody(msgBody);
			}
			if (event.isTimestampOn()) {
				inv.getEvent().addTimestamp(System.nanoTime(), "before deserialize");
			}
			inv.decode();
			if (event.isTimestampOn()) {
				inv.getEvent().addTimestamp(System.nanoTime(), "after deserialize");
			}

			req.setData(inv);
		} catch (Throwable throwable) {
			// The request event is turned into a reply in place, with return code 1 and either the
			// BaseException's own mapping or error "-1" built from the message or, when that is
			// empty, the class name.
			logError(throwable, event);
			event.changeToresponse();
			if (throwable instanceof BaseException) {
				T3ExceptionUtil.processException(event, (BaseException) throwable, 1);
			} else {
				event.setReturnCode(1);
				if (!StringUtils.isEmpty(throwable.getMessage())) {
					event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1",
							new Object[] { throwable.getMessage() }));
				} else {
					event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1",
							new Object[] { throwable.getClass().getName() }));
				}
			}
			req.setData(event);
		}
	}
	
	/**
	 * Management commands run only when both rpc trace debug and trace logging are enabled. Every
	 * outcome stores either a decoded invocation or a reply event as the request data.
	 */
	private void decodeRequestManageData(Channel channel, Request req, IEvent event) {
		T3Event t3Event = (T3Event) event;
		if (ConfigUtils.isAllowedRpcTraceDebug() && ConfigUtils.isTraceLog() ) {// 运行管理通道开启自省开关
			try{
				// The event body must be JSON with optional "commandName", "functionId" and
				// "params" fields.
				JsonNode bodyNode = JsonUtils.getObjectMapper().readTree(t3Event.getEventBody());
				if (null == bodyNode) {
					t3Event.changeToresponse();
					t3Event.setReturnCode(1);
					t3Event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { "请求参数有误" }));
					req.setData(t3Event);
					return;
				}
				JsonNode commandNameNode = bodyNode.get("commandName");
				String commandName = null;
				if(null != commandNameNode){
					commandName = commandNameNode.asText();
				}
				JsonNode functionIdNode = bodyNode.get("functionId");
				String functionId = null;
				if(null != functionIdNode){
					functionId = functionIdNode.asText();
				}
				JsonNode paramsNode = bodyNode.get("params");
				String params = null;
				if(null != paramsNode){
					// An object-valued params field is kept as JSON text, and any other value is
					// read as plain text.
					if (paramsNode.getNodeType() == JsonNodeType.OBJECT) {
						params = paramsNode.toString();
					} else {
						params = paramsNode.asText();
					}
				}
				// With no command but a function id, the call is rerouted as an ordinary one; for
				// example, {"functionId":"X","params":{"a":1}} becomes a call to X with body
				// {"a":1}.
				if (StringUtils.isEmpty(commandName) && StringUtils.isNotEmpty(functionId) ){//+普通冒号调用
					t3Event.setEventBody(params);
					t3Event.setServiceAlias(functionId);

					T3RpcInvocation inv = new T3RpcInvocation(req, channel, t3Event);
					inv.decode();
					req.setData(inv);
					
					return;
				}
				if (StringUtils.isEmpty(commandName) && StringUtils.isEmpty(functionId) ){
					t3Event.changeToresponse();
					t3Event.setReturnCode(1);
					t3Event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { "请求参数有误" }));
					req.setData(t3Event);
					return;
				}
				// A command receives the function id, the params text, the first entry of
				// attribute "35" as trace id when present, and the event type.
				Map<String, Object> other = new HashMap<String, Object>();
				other.put("functionId", functionId);
				other.put("params", params);
				String[] traces = t3Event.getStringArrayAttributeValue("35");
				if (null != traces && traces.length > 0) {
					other.put("traceId", traces[0]);
				}
				other.put("type", String.valueOf(t3Event.getEventType()));
				// The command result becomes the reply body, so it has to be a String or the cast
				// fails into the catch below.
				Object res = CommandExecutor.execute(commandName, NAME, other);
				
				t3Event.changeToresponse();
				t3Event.setReturnCode(0);
				t3Event.setEventBody((String) res);
				req.setData(t3Event);
				return;
			} catch (Exception e) {
				t3Event.changeToresponse();
				t3Event.setReturnCode(1);
				t3Event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { e.getMessage() }));
				req.setData(t3Event);
				return;
			}
		}
		// With either switch off, the reply explains which two settings must be enabled.
		t3Event.changeToresponse();
		t3Event.setReturnCode(1);
		t3Event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1", new Object[] { "请开启配置开关rpc.trace.debug.enable以及rpc.trace.log支持管理功能" }));
		req.setData(t3Event);
		return;
	}

	/**
	 * Looks up the pending future for an outgoing request id and returns that request's data, or
	 * null when either the future or its request is gone.
	 */
	protected Object getRequestData(long id) {
		DefaultFuture future = DefaultFuture.getFuture(id);
		if (future == null) {
			return null;
		}
		Request req = future.getRequest();
		if (req == null) {
			return null;
		}
		return req.getData();
	}


	/**
	 * Checks the client's license against the remote IP and records the outcome as channel
	 * attributes. A refusal is sent straight away and leaves the request without data; an accepted
	 * registration turns the event into the reply that becomes the request data.
	 */
	private void decodeRegisterData(Channel channel, Request req, IEvent event) {
		boolean success = false;
		if (checkLicense(event, getChannelRemoteIp(channel))) {
			success = true;
			channel.setAttribute("charset", "UTF-8");
			channel.setAttribute("registedSuccess", success);
		} else {
			// The refused reply keeps return code 0 but carries error "814", which the client's
			// decodeBody treats as a failed registration.
			event.removeAttribute("11");
			event.changeToresponse();
			event.setReturnCode(0);
			event.setErrorCode("814",
					ErrorFormatter.getInstance().format("814", new Object[] { "许可证无效" }));
			event.setServiceAlias("32");
			// The refused client's next request closes the channel on this I/O thread, before a
			// worker could reply: the refusal is written now, and nothing is handed on.
			Response res = new Response(req.getId(), req.getVersion());
			res.setResult(event);
			try {
				channel.send(res);
			} catch (RemotingException e) {
				logger.warn(e.getMessage(), e);
			}
			return;
		}
		// Always true when reached, since the refusal branch has already returned.
		if (success) {
			// Attribute "11" is dropped from the reply event before it is handed on.
			event.removeAttribute("11");
			event.changeToresponse();
			event.setReturnCode(0);
			event.setErrorCode("0", null);
			String[] licenseData = new String[4];
			licenseData[0] = "2147483646";
			licenseData[1] = "2147483646";
			licenseData[2] = "1";
			licenseData[3] = "1";
			event.setStringArrayAttributeValue("32", licenseData);
			// Only NettyChannel instances are recorded in the NettyChannel registries under the
			// client's identity from attribute "30".
			if (channel instanceof NettyChannel) {
				String nodeType = event
						.getStringAttributeValue("77");
				// The node type comes from attribute "77", or from "75" when "77" is absent.
				if (nodeType == null) {
					nodeType = event
							.getStringAttributeValue("75");
				}
				String identityName = event
						.getStringAttributeValue("30");
				NettyChannel changeChannel = (NettyChannel) channel;
				if (!"1".equals(nodeType)) {// 不是风云客户端记录客户端地址，通道
					NettyChannel.addNettyChannel(identityName, changeChannel);
				}
				// The channel source is the identity name, replaced by the attribute "62" value
				// when isIarOrCres accepts it.
				channel.setAttribute("channel.source",
						identityName);
				String iarSpecialIdentity = event
						.getStringAttributeValue("62");// 用来判别接入iar：企业服务总线
				if (isIarOrCres(iarSpecialIdentity)) {
					channel.setAttribute("channel.source",
							iarSpecialIdentity);
				}
				// The client channel is registered either way, with a flag saying whether its node
				// type is "1".
				NettyChannel.addClientNettyChannel((NettyChannel) channel,
						"1".equals(nodeType));
			}
		}
		// On success the request data is the reply event, so a worker can send it back.
		req.setData(event);
	}

	/**
	 * 服务端验证客户端的license是否比配的上
	 */
	public boolean checkLicense(IEvent event) {
		// Same check with an empty IP in the log messages.
		return checkLicense(event, "");
	}

	/**
	 * 服务端验证客户端的license是否比配的上
	 */
	public boolean checkLicense(IEvent event, String ip) {
		// With no server licenses configured, every client is accepted.
		List<ServerLicenseParser.ServerLicense> licensesS = ((ServerLicenseParser) SpringUtils
				.getBean(ServerLicenseParser.class)).getLicenses();
		/* 如果服务端没有配置license，则认为服务提供方不使用license进行鉴权 */
		if (CollectionUtils.isEmpty(licensesS))
			return true;
		// 加密密钥
		HSBlowfish blowfish = new HSBlowfish(key);
		byte[] licenseC = null;// 客户端license
		try {
			// 服务端解密客户端的证书号
			byte[] licenseNO_byte = event.getByteArrayAttributeValue("31");
			// The byte-array form of attribute "31" is used first; otherwise the string form is
			// used, and a missing string throws inside the try, which makes the check fail.
			if (null != licenseNO_byte && licenseNO_byte.length > 0) {
				licenseC = blowfish.decodeWithBase64(licenseNO_byte);
			} else {
				String licenseNO_String = event.getStringAttributeValue("31");
				licenseC = blowfish.decodeWithBase64(licenseNO_String.getBytes());
			}
		} catch (Exception e) {
			logger.error("客户端（ip:" + ip + getIdentityName(event) + "）证书无效，解析客户端证书错误！");
			return false;
		}
		// The decoded bytes are read with the platform default charset.
		String licenseNoC = new String(licenseC);// 客户端证书号
		// 循环服务端的加密文件，如果可以匹配上，则返回true，所以客户端请求如果有多个证书，只要其中一个证书能够对上服务端证书，即为合法
		String licenseNoS = "";// 服务端证书号
		// Server numbers are trimmed, and any one of them appearing anywhere in the client text is
		// enough; for example, a client text "AB1;CD2" matches a server number " CD2 ".
		for (ServerLicenseParser.ServerLicense serverLicense : licensesS) {
			licenseNoS = serverLicense.getLicenseNo();
			licenseNoS = licenseNoS.trim();
			if (licenseNoC.indexOf(licenseNoS) > -1)
				return true;
		}
		logger.error("服务端没有和客户端（ip:" + ip + getIdentityName(event) + "）可匹配的证书");
		return false;
	}

	/**
	 * Builds the log suffix ";identity:<name>" from attribute "30", or returns an empty string
	 * when that attribute is absent.
	 */
	private String getIdentityName(IEvent event) {
		String identityName = event
				.getStringAttributeValue("30");
		return null == identityName ? "" : ";identity:" + identityName;
	}

	/**
	 * Returns the remote host address as text, or an empty string when the address or its
	 * InetAddress is missing.
	 */
	private String getChannelRemoteIp(Channel channel) {
		InetSocketAddress remoteAddress = channel.getRemoteAddress();
		return null == remoteAddress ? "" : (null == remoteAddress
				.getAddress() ? "" : remoteAddress.getAddress()
				.getHostAddress());
	}

	/**
	 * Fills res with a decoded T3RpcResult and status OK, or with CLIENT_ERROR and the exception
	 * text when any step fails.
	 */
	private void decodeResponseNormalData(Channel channel, Response res,
			IEvent event, byte[] msgBody, String originCharset) {
		try {
			String charset = getBodyCharset(event, originCharset);
			// When the event names a body charset other than UTF-8, the raw body is parsed again
			// in that charset.
			if (!isCharsetEquals(originCharset, charset)) {
				event = new T3Event(msgBody, charset);
			}
			boolean isExceptionWhenOverSize = false;
			// An oversize decode failure does not fail the reply; an exception event with code -1
			// is decoded in its place.
			try {
				event = doWithOverSizedResponseDecode(event, charset);
			} catch (Exception e) {
				isExceptionWhenOverSize = true;
				event = buildExceptionEvent(e, event, -1);
			}
			T3RpcResult result = new T3RpcResult(channel, event);
			result.setCamelCase(isCamelCase(channel));
			// For tracing, the repacked exception event is kept when the oversize step failed, and
			// the original bytes are kept otherwise.
			if (ConfigUtils.isTraceLog() || "1".equals(event.getStringAttributeValue("34"))) {
				result.setCharset(charset);
				// 阻断抛出异常的，需要把当前所有的数据打包传到全链路
				if(isExceptionWhenOverSize){
					result.setMsgBody(event.packAllAttributes(charset));
				} else {
					result.setMsgBody(msgBody);
				}
			}
			// The charset is set again because the trace branch above does not always run, and
			// decode needs it.
			result.setCharset(charset);
			result.decode();

			res.setStatus(Response.OK);
			res.setResult(result);

		} catch (Exception e) {
			logError(e, event);
			res.setStatus(Response.CLIENT_ERROR);
			res.setErrorMessage(StringUtils.toString(e));
		}
	}


	/**
	 * Writes the reply event framed like a request; encoding errors are logged and not rethrown.
	 */
	protected void encodeResponse(Channel channel, ChannelBuffer buffer, Response res)
			throws IOException {
		T3Event event = (T3Event) res.getResult();
		// A heartbeat reply without a result gets a fresh heartbeat event of type 3 from the event
		// factory.
		if (event == null && res.isHeartbeat()) {
			event = (T3Event) ContextUtil.getServiceContext().getT3EventFactory()
					.getEventByAlias("33", 3);
		}
		// An asynchronous function's answer goes out through its AsyncFuture.
		if (event == null && res.getStatus() == Response.OK) {
			return;
		}
		// A failed response without an event is turned into an error reply carrying the response
		// id and error message.
		if (event == null) {
			event = new T3Event();
			event.changeToresponse();
			event.setIntegerAttributeValue("11", res.getId());
			event.setReturnCode(1);
			event.setErrorCode("-1", ErrorFormatter.getInstance().format("-1",
					new Object[] { res.getErrorMessage() }));
		}
		try {
			// Attribute "43" is set to 1 whenever T2 compression is enabled.
			if (Boolean.TRUE.equals(ServiceDefinitionUtil.getT2Compress())) {
				event.setIntegerAttributeValue("43", 1L);
			}
			// T3兼容策略：当发现39域存在时，将39域删除
			if (event.hasAttribute("39")) {
				if (logger.isWarnEnabled()) {
					logger.warn("39 domain that shouldn't exist, will remove it, 39="
							+ event.getStringAttributeValue("39"));
				}
				event.removeAttribute("39");
			}
			// Bodies are always packed in UTF-8, matching the charset decodeBody uses first.
			byte[] data = event.packAllAttributes("UTF-8");

			// Bodies of 16 MiB or more would not fit the three length bytes, so the oversize
			// handler replaces them under error code 2616.
			if (data.length >= 16 * 1024 * 1024) {// 16*1024*1024
				data = doWithOverSizedResponseEncode(data, event, "UTF-8"
						,2616, "t3 data size exceeds 16mb");
			}

			byte[] check = ByteArrayUtil.intToByteArray_C(data.length);
			// The most significant length byte is overwritten with the XOR of the other three, the
			// value decode checks for.
			check[0] = (byte) (check[1] ^ check[2] ^ check[3]);

			ByteArrayStream bas = new ByteArrayStream(100);
			bas.write(check);
			bas.write(data);

			byte[] sendData = bas.toByteArray();

			// The trace cache stores the frame without its four header bytes, under the response
			// id.
			TraceEventCache.cacheResponseEvent(res.getId(),
					ByteUtils.subArray(sendData, 4));

			int savedWriteIndex = buffer.writerIndex();
			buffer.writeBytes(sendData);
			buffer.writerIndex(savedWriteIndex + sendData.length);
			// A refused registration reply marks the response with status 81 after it is written;
			// the bytes on the wire stay the same.
			if (3 == event
					.getEventType() && "32".equals(event.getServiceAlias())) {
				int returnCode = event.getReturnCode();
				String errorNo = event.getErrorNo();
				if (returnCode != 0
						|| (errorNo != null && !"0".equals(errorNo))) {
					res.setStatus((byte) 81); // 注册失败
				}
			}
			// The event is cleared only after a successful write.
			event.clear();
		} catch (Exception e) {
			logError(e, event); // 发生异常则记录日志
		}
	}

	/**
	 * Builds and frames one request event: a heartbeat, a registration, or an invocation with its
	 * attachments, routing data and JSON body. BaseException subclasses propagate, and other
	 * packing errors are only logged.
	 */
	protected void encodeRequest(Channel channel, ChannelBuffer buffer, Request req) throws IOException {
		T3Event event = null;
		// A client channel that has not sent its registration sends one through the channel before
		// any other request; the flag is set when that registration event is built, so only the
		// first request triggers it.
		if (!req.isEvent() || !"T2R".equals(req.getData())) {// 客户端尚未注册时先发送注册请求
			if (channel.getChannelHandler() instanceof NettyClient && channel.getAttribute("clinetRegisted") == null) {// 判断是客户端还是服务端
				try {
					Request registerReq = new Request();
					registerReq.setEvent("T2R");
					channel.send(registerReq);
				} catch (RemotingException ignore) {
				}
			}
		}
		String ipAndPort = null;
		// A heartbeat with no data becomes a heartbeat event of type 2 from the event factory.
		if (req.getData() == null && req.isHeartbeat()) {
			event = (T3Event) ContextUtil.getServiceContext()
					.getT3EventFactory().getEventByAlias("33", 2);
		} else if (req.isEvent()
				&& "T2R".equals(req.getData())) {
			event = (T3Event) makeRegisterEvent(channel);
			channel.setAttribute("clinetRegisted", true);
		} else {
			RpcInvocation inv = (RpcInvocation) req.getData();
			Method method = RpcUtils.getMethod(inv);
			ServiceDefinition def = null;
			Object[] args = null;

			event = new T3Event();

			// 设置为云化的调用
			event.setStringAttributeValue("77", "1");

			// Attribute "11" carries the request id that the peer echoes back in its reply.
			event.setIntegerAttributeValue("11",
					req.getId());

			event.setIntegerAttributeValue("37",
					3L);

			// All attachment-based attributes, including the service group, name and version in
			// "23", are set only when the invocation has attachments.
			Map<String, String> attachments = inv.getAttachments();
			if (attachments != null) {

				String clientInfo = attachments
						.get("invoke.clientInfo");
				if (!StringUtils.isEmpty(clientInfo)) {
					event.setStringAttributeValue("24",
							clientInfo);
				}

				// 链路追踪赋值
				String traceId = attachments.get("trace.traceId");
				String traceFlag = attachments.get("trace.flag");
				String debugType = attachments.get("invoke.debugType");
				// Slots 0 to 2 hold the trace, depot and span ids, slot 4 the flag and slot 5 the
				// debug type; slot 3 stays null.
				if (StringUtils.isNotEmpty(traceId)
						|| StringUtils.isNotEmpty(traceFlag)
						 || StringUtils.isNotEmpty(debugType)) {
					String[] traceHeadInfo = new String[6];
					if (StringUtils.isNotEmpty(traceId)) {
						String depotId = attachments.get("trace.depotId");
						String spanId = attachments.get("trace.spanId");
						traceHeadInfo[0] = traceId;
						traceHeadInfo[1] = depotId;
						traceHeadInfo[2] = spanId;
						// These keys are removed from the attachment map so that the JSON written
						// to attribute "33" below leaves them out; the same holds for each later
						// remove.
						attachments.remove("trace.traceId");
						attachments.remove("trace.depotId");
						attachments.remove("trace.spanId");
					}
					if (StringUtils.isNotEmpty(traceFlag)) {
						traceHeadInfo[4] = traceFlag;
					}
					if (StringUtils.isNotEmpty(debugType)) {
						traceHeadInfo[5] = debugType;
					}
					event.setStringArrayAttributeValue(
							"35", traceHeadInfo);
				}

				// 请求header中是Body信息
				String[] bodyInfo = getBodyInfo(attachments, PackTypeEnum.JSON, CharsetEnum.UTF8.getLowerCase());
				if (null != bodyInfo) {
					event.setStringArrayAttributeValue("18", bodyInfo);
				}

				// 分区联邦
				String nbrName = attachments.get("invoke.nbrName");
				if (!StringUtils.isEmpty(nbrName)) {
					// The six federation routing entries are sent in attribute "10" only when a
					// neighbour name is set.
					String[] sendInfo = new String[6];
					// 组装sendinfo peers组信息
					sendInfo[0] = attachments.get("invoke.ospfName");
					sendInfo[1] = attachments.get("invoke.nbrName");
					sendInfo[2] = attachments.get("invoke.svrName");
					sendInfo[3] = attachments.get("invoke.pluginId");
					sendInfo[4] = attachments.get("invoke.connectId");
					sendInfo[5] = attachments.get("invoke.menberNo");
					event.setStringArrayAttributeValue(
							"10", sendInfo);
				}
				// 设置sendId
				String senderId = attachments.get("invoke.senderId");
				if (!StringUtils.isEmpty(senderId)) {
					event.setStringAttributeValue("12",
							senderId);
				}

				// 设置预留字段
				String reservedField = attachments.get("app.reserved");
				if (!StringUtils.isEmpty(reservedField)) {
					event.setStringAttributeValue(
							"59", reservedField);
				}
				// 设置云化增加的系统组件号信息
				String systemNo = attachments.get("invoke.systemNo");
				if (!StringUtils.isEmpty(systemNo)) {
					event.setStringAttributeValue("46",
							systemNo);
					attachments.remove("invoke.systemNo");
				}

				// 设置云化增加的子系统号信息
				String subSystemNo = attachments.get("invoke.subsystemNo");
				if (!StringUtils.isEmpty(subSystemNo)) {
					event.setStringAttributeValue(
							"4", subSystemNo);
					attachments.remove("invoke.subsystemNo");
				}

				// 设置云化增加的处理节点信息
				String branchNo = attachments.get("invoke.branchNo");
				if (!StringUtils.isEmpty(branchNo)) {
					event.setStringAttributeValue("6",
							branchNo);
					attachments.remove("invoke.branchNo");
				}

				String companyId = attachments.get("invoke.compId");
				if (!StringUtils.isEmpty(companyId)) {
					event.setStringAttributeValue("71",
							companyId);
					attachments.remove("invoke.compId");
				}

				if (attachments.containsKey("invoke.functionId")) {
					attachments.remove("invoke.functionId");
				}

				// 设置超时时间;
				try {
					Integer liveTime = Integer.parseInt(attachments
							.get("invoke.liveTime"));
					if (liveTime > 0) {
						event.setIntegerAttributeValue(
								"15", liveTime.intValue());
						attachments.remove("invoke.liveTime");
					}
				} catch (Exception e) {
					logger.trace("上下文中不含有客户端传递的超时配置");
				}
				// 去除上下文中的客户端延时断开标志
				if (attachments.containsKey("clientChannelCensoredByIAR")) {
					attachments.remove("clientChannelCensoredByIAR");
				}

				// Whatever attachments remain travel as one JSON object in attribute "33".
				event.setStringAttributeValue("33",
						JsonUtils.getObjectMapper().writeValueAsString(
								attachments));
				URL url = inv.getInvoker().getUrl();
				String serviceName = RpcUtils.getServiceName(url);
				if (StringUtils.isNotEmpty(serviceName)) {
					String[] gsvArray = new String[3];
					gsvArray[0] = url.getParameter("group");
					gsvArray[1] = serviceName;
					gsvArray[2] = url.getParameter("version");
					event.setStringArrayAttributeValue(
							"23", gsvArray);
				}
			}

			// 判断是否是调用$控制台
			if ("$invoke".equals(method.getName())) {
				String functionId = (String) inv.getArguments()[0];
				if (StringUtils.isEmpty(functionId)) {
					throw new NoServiceDefException(method);
				} else {
					event.setServiceAlias(functionId);
				}
				// Argument 2 must be an Object[] here, or the cast throws.
				args = (Object[]) inv.getArguments()[2];
				if (args != null && args.length == 1 && args[0] != null) {
					event.setEventBody((String) args[0]);
				}
			} else {
				// 获取服务定义
				def = ServiceDefinitionUtil.getServiceDefinition(
						RpcUtils.getMethod(inv), inv.getInvoker().getUrl()
								.getParameter("uniqueid"));
				// Without a definition matching the method and the URL's "uniqueid", the request
				// cannot be encoded.
				if (def == null) {
					throw new NoServiceDefException(method);
				}
				args = inv.getArguments();
			}

			// T3兼容策略：当发现39域存在时，将39域删除
			if (event.hasAttribute("39")) {
				if (logger.isWarnEnabled()) {
					logger.warn("39 domain that shouldn't exist, will remove it, 39="
							+ event.getStringAttributeValue("39"));
				}
				event.removeAttribute("39");
			}

			// 如果 ServiceDefinition 不为空
			if (def != null) {
				// The service id is set only when non-empty, while the alias always comes from the
				// definition.
				if (!StringUtils.isEmpty(def.getServiceId())) {
					// t3设置 module标识
					event.setServiceId(def.getServiceId());
				}
				event.setServiceAlias(def.getFunctionId());
				if (args != null && args.length > 0) {
					try {
						boolean isCamelCase = isCamelCase(channel);
						// A single argument is sent as the JSON of a dataset, or it is named after
						// the first declared parameter.
						if (args.length == 1) {
							if (args[0] instanceof IDataset) {
								event.setEventBody(DatasetUtil
										.dataset2Json((IDataset) args[0],
												"UTF-8",
												JsonUtils
														.getCloudObjectMapper(isCamelCase)));
							} else if (args[0] instanceof IDatasets) {
								event.setEventBody(DatasetUtil.datasets2Json(
										(IDatasets) args[0],
										"UTF-8", JsonUtils
												.getCloudObjectMapper(isCamelCase)));
							} else {
								Parameter parameter = ((ParamType) (Object) def
										.getRequest().getType()).getSubTypes()
										.get(0);
								// A primitive-typed parameter is wrapped as {name: value}, so a
								// single int argument 5 for a parameter named "a" gives {"a":5}.
								if ((Object) parameter.getType() instanceof PrimitiveType) {
									Map<String, Object> map = new LinkedHashMap<String, Object>();
									map.put(ParameterConvertor
											.getTransportName(isCamelCase,
													parameter), args[0]);
									event.setEventBody(JsonUtils
											.getCloudObjectMapper(isCamelCase)
											.writeValueAsString(map));
								} else if (args[0] instanceof String
										|| args[0] instanceof BigInteger
										|| args[0] instanceof BigDecimal) {
									// Strings and big numbers are wrapped the same way, even when
									// the parameter type is not primitive.
									Map<String, Object> map = new LinkedHashMap<String, Object>();
									map.put(ParameterConvertor
											.getTransportName(isCamelCase,
													parameter), args[0]);
									event.setEventBody(JsonUtils
											.getCloudObjectMapper(isCamelCase)
											.writeValueAsString(map));
								} else {
									// Any other object is serialized directly as the body.
									event.setEventBody(JsonUtils
											.getCloudObjectMapper(isCamelCase)
											.writeValueAsString(args[0]));
								}
							}
						} else {
							// Several arguments map by position to the declared parameters in
							// order; for example, ("A", 5) with parameters x and y gives
							// {"x":"A","y":5}. There must be at least as many parameters as
							// arguments.
							List<Parameter> parameters = ((ParamType) (Object) def
									.getRequest().getType()).getSubTypes();
							Map<String, Object> map = new LinkedHashMap<String, Object>();
							for (int i = 0; i < args.length; i++) {
								Parameter parameter = parameters.get(i);
								map.put(ParameterConvertor.getTransportName(
										isCamelCase, parameter), args[i]);
							}
							event.setEventBody(JsonUtils
									.getCloudObjectMapper(isCamelCase)
									.writeValueAsString(map));
						}
					} catch (UnSupportedException e) {
						// Conversion failures become error 2613, which the final catch rethrows as
						// a BaseException.
						throw new BaseCommonException(2613, e, new String[] { e.getMessage() });
					}
				}
			}
		}

		try {
			if (Boolean.TRUE.equals(ServiceDefinitionUtil.getT2Compress())) {
				event.setIntegerAttributeValue("43", 1L);
			}
			byte[] data = event.packAllAttributes("UTF-8");

			// Request bodies of 16 MiB or more go through the oversize handler with error code
			// 2613.
			if (data.length >= 16 * 1024 * 1024) {// 16*1024*1024
				data = doWithOverSizedRequestEncode(data, event, "UTF-8"
						,2613, "t3 send data size exceeds 16MB!");
			}

			byte[] check = ByteArrayUtil.intToByteArray_C(data.length);
			check[0] = (byte) (check[1] ^ check[2] ^ check[3]);

			ByteArrayStream bas = new ByteArrayStream(100);
			bas.write(check);
			bas.write(data);

			byte[] sendData = bas.toByteArray();

			// The trace cache stores the frame without its header, under the request id.
			TraceEventCache.cacheRequestEvent(req.getId(),
					ByteUtils.subArray(sendData, 4));

			int savedWriteIndex = buffer.writerIndex();
			buffer.writeBytes(sendData);
			buffer.writerIndex(savedWriteIndex + sendData.length);

			event.clear();
		} catch (Exception e) {
			// Errors that are not BaseException are logged, so the request may leave nothing in
			// the buffer.
			if (e instanceof BaseException) {
				throw (BaseException) e;
			}
			logError(e, event); // 发生异常则记录日志
		}

	}

	/**
	 * Builds the client's registration event: a generated identity in attributes "30" and "62", an
	 * optional license in "31", an optional password and local address info for a named service,
	 * and attribute "77" set to "1".
	 */
	private IEvent makeRegisterEvent(Channel channel) {
		T3Event event = (T3Event) ContextUtil.getServiceContext()
				.getT3EventFactory().getEventByAlias("32", 2);
		String service = channel.getUrl().getParameter("service");
		String group = channel.getUrl().getParameter("group");
		String clientUniqueKey = ConfigUtils.getServerClientUniqueKey();
		// The identity uses the configured client unique key, or the current time in milliseconds
		// when that key is empty.
		String identityName = "jres-"
				+ ConfigUtils.getAppName()
				+ "-"
				+ (StringUtils.isEmpty(clientUniqueKey) ? System
						.currentTimeMillis() : clientUniqueKey);
		event.setStringAttributeValue("30", identityName);
		event.setStringAttributeValue("62",
				identityName); // 用来判别接入iar：企业服务总线

		// The license file is looked up per service, then per group, then globally.
		String licenseFile = ConfigUtils.get("app.reference." + service
				+ ".licenseFile",
				ConfigUtils.get("rpc.consumer." + group + ".licenseFile"));
		if (StringUtils.isEmpty(licenseFile)) {
			licenseFile = ConfigUtils.get("rpc.consumer.licenseFile");
		}
		if (!StringUtils.isEmpty(licenseFile)) {
			// The file content is decoded with LICENSE_KEY_CLIENT and wrapped again with Base64
			// Blowfish, the form checkLicense decodes.
			byte[] licenseNo_b = HSBlowfish.decodeData(LICENSE_KEY_CLIENT,
					licenseFile);
			// 加密密钥
			byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0 };
			HSBlowfish blowfish = null;
			try {
				blowfish = new HSBlowfish(key);
				licenseNo_b = blowfish.encodeWithBase64(licenseNo_b);
				event.setByteArrayAttributeValue("31",
						licenseNo_b);
			} catch (Exception e) {
				logger.error("license处理失败！", e);
			}
		}

		// identityinfo信息处理(CRES集群注册处理)
		if (!StringUtils.isEmpty(service)) {
			// The password bytes use the platform default charset.
			String licensePwd = ConfigUtils.get("app.reference." + service
					+ ".licensePwd");
			if (!StringUtils.isEmpty(licensePwd)) {
				byte[] licensePwd_b = licensePwd.getBytes();
				event.setByteArrayAttributeValue("21",
						licensePwd_b);
			}

			// Attribute "80" carries a three-entry array whose last entry is the local IP and MAC
			// text.
			String sIpMac = getSocketIPMAC(channel);
			if (sIpMac != null) {
				String[] systemInfo = new String[3];
				systemInfo[0] = "1.1.14";
				systemInfo[1] = "";
				systemInfo[2] = sIpMac;
				event.setStringArrayAttributeValue(
						"80", systemInfo);
			}
		}

		// 设置为云化的调用
		event.setStringAttributeValue("77", "1");

		return event;
	}

	/**
	 * 获得本地连接的IP和网卡mac地址
	 */
	private String getSocketIPMAC(Channel channel) {
		// Returns "<ip> <mac>". When the lookup fails partway, only the part built so far is
		// returned, possibly an empty string, never null.
		StringBuffer result = new StringBuffer();
		Formatter formatter = null;
		try {
			InetAddress address = channel.getLocalAddress().getAddress(); // 获取本地的IP地址
			result.append(address.getHostAddress()).append(" "); // HostAddress
			NetworkInterface ni = NetworkInterface.getByInetAddress(address); // 这一步返回的是本地网卡，就是说返回的是本地连接
			byte[] mac = ni.getHardwareAddress(); // 获取MAC 地址
			String sMAC = "";
			formatter = new Formatter();
			// The formatter keeps appending, so after the last byte sMAC holds the full text;
			// bytes 0x00, 0x1A, 0x2B give "00-1A-2B".
			for (int i = 0; i < mac.length; i++) {
				sMAC = formatter.format(
						Locale.getDefault(),
						"%02X%s",
						new Object[] { Byte.valueOf(mac[i]),
								i < mac.length - 1 ? "-" : "" }).toString();
			}
			// 把 MAC地址拼装成String
			result.append(sMAC);
		} catch (Exception e) {
			// A missing interface or hardware address lands here.
			logger.warn("IP和MAC地址获取异常！");
		} finally {
			if (formatter != null) {
				formatter.close();
			}
		}
		return result.toString();
	}

	/**
	 * Key that makeRegisterEvent uses to decode the configured license file before wrapping it
	 * again.
	 */
	private static byte[] LICENSE_KEY_CLIENT = new byte[] { 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Hands this class's logger to the parent codec for its own log output.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

}
