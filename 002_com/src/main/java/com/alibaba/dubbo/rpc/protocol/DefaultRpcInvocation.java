/*
 * Abstract server-side invocation that holds the inbound event, the resolved service definition,
 * the request id and the target method, and turns that same event into the reply. A subclass fills
 * these fields while it decodes a request. changeToresponse then changes the event in place: it
 * copies the result attachments and the trace and locale headers onto it, then writes either a
 * body or an error. The subclass decides how a body and a typed exception are written, through
 * setEventBody and processException. setTraceAttachment does the reverse mapping, from an incoming
 * trace header array to attachments.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.ErrorFormatter;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DefaultRpcInvocation extends RpcInvocation {

	/**
	 * uid
	 */
	private static final long serialVersionUID = -361740095807714346L;

	private static final Log logger = LogFactory.getLog(DefaultRpcInvocation.class);

	/**
	 * Raw message bytes, only stored and returned here; the T2 subclass passes them to
	 * NoServiceDefException when no definition is found.
	 */
	private byte[] msgBody;
	/**
	 * The request event on the way in; changeToresponse turns this same object into the reply, so
	 * it must be set before that call.
	 */
	protected IEvent event;
	/**
	 * False unless a subclass sets it, as the T2 invocation does from the service definition
	 * during decode.
	 */
	protected boolean async = false;
	/**
	 * Stays null until a subclass resolves it; the exception path of changeToresponse and the
	 * subclass body writers dereference it.
	 */
	protected ServiceDefinition serviceDefinition;
	/** Id of the request this invocation came in (the reply carries it). */
	protected long requestId;
	/** The service method the invocation calls, from its definition. */
	private transient java.lang.reflect.Method method;

	public long getRequestId() {
		return requestId;
	}

	public java.lang.reflect.Method getMethod() {
		return method;
	}

	public void setMethod(java.lang.reflect.Method method) {
		this.method = method;
	}

	/**
	 * @return the msgBody
	 */
	public byte[] getMsgBody() {
		return msgBody;
	}

	/**
	 * @param msgBody
	 *            the msgBody to set
	 */
	public void setMsgBody(byte[] msgBody) {
		this.msgBody = msgBody;
	}

	/**
	 * @return the event
	 */
	public IEvent getEvent() {
		return event;
	}

	/**
	 * @param event
	 *            the event to set
	 */
	public void setEvent(IEvent event) {
		this.event = event;
	}

	public boolean isAsync() {
		return async;
	}
	
	/**
	 * Always returns the event it was given, now holding the reply, and lets no exception escape.
	 * A failure while building the reply is logged and recorded with return code 1, while an
	 * exception the service itself threw gets return code -1. When timestamps are on, marks are
	 * added before and after.
	 */
	public IEvent changeToresponse(Result result) {
		try {
			this.event.changeToresponse();
			if (this.event.isTimestampOn()) {
				this.event.addTimestamp(System.nanoTime(), "before serialize");
			}
			Map<String, String> resultAttachments = result.getAttachments();
			// Removes the trace keys from the result attachments so they are not echoed in the
			// JSON context below; trace data goes back through the separate header array instead.
			if (null != resultAttachments) {
				resultAttachments.remove("trace.traceId");
				resultAttachments.remove("trace.spanId");
				resultAttachments.remove("trace.depotId");
			}

			this.event.setStringAttributeValue("33",
					JsonUtils.getObjectMapper().writeValueAsString(resultAttachments));
			
			Map<String, String> attachments = this.getAttachments();
			if (attachments != null) {
				
				String traceId = attachments.get("trace.traceId");
				String traceFlag = attachments.get("trace.flag");
				String debugType = attachments.get("invoke.debugType");
				
				// A trace header is echoed only if the request carried a trace id, flag or debug
				// type; slots 0, 1, 2, 4 and 5 match what setTraceAttachment reads, slot 1 gets a
				// fixed value and slot 3 stays null.
				if (StringUtils.isNotEmpty(traceId) || StringUtils.isNotEmpty(traceFlag) || StringUtils.isNotEmpty(debugType)) {
					String[] traceHeadInfo = new String[6];
					String depotId = "a0";
					String spanId = attachments.get("trace.spanId");
					
					traceHeadInfo[0] = traceId;
					traceHeadInfo[1] = depotId;
					traceHeadInfo[2] = spanId;
					if (StringUtils.isNotEmpty(traceFlag)) {
						traceHeadInfo[4] = traceFlag;
					}
					if (StringUtils.isNotEmpty(debugType)) {
						traceHeadInfo[5] = debugType;
					}
					this.event.setStringArrayAttributeValue("35", traceHeadInfo);
				}
				String locale = attachments.get("bodyinfo.locale.return");
				if (!StringUtils.isEmpty(locale)) {
					// Reuses the request's existing array under this key so its other slots
					// survive; a fresh four-slot array is created only when none exists.
					String[] headInfo = this.event.getStringArrayAttributeValue("18");
					if (null == headInfo) {
						headInfo = new String[4];
					}
					headInfo[3] = locale;
					this.event.setStringArrayAttributeValue("18", headInfo);
				}
			}
			if (result.hasException()) {
				// With a result-DTO response the error becomes a normal body: the first subtype of
				// the response type is created reflectively (it needs a public no-argument
				// constructor), filled with return code -1 and the error fields, then written by
				// setEventBody.
				if (this.serviceDefinition.isResultDTO()) {
					// 异常返回时，设置为rpcResultDTO类型
					IRpcResultDTO resultDTO = (IRpcResultDTO) Class
							.forName(
									((ParamType) this.serviceDefinition.getResponse().getType()).getSubTypes().get(0)
											.getParameterType().getName()).newInstance();
					Throwable throwable = result.getException();
					if (throwable instanceof BaseException) {
						BaseException be = (BaseException) throwable;
						resultDTO.setReturnCode(-1);
						resultDTO.setErrorCode(be.getErrorCode());
						resultDTO.setErrorMessage(be.getErrorMessage());
						resultDTO.setErrorProperties(be.getErrorProperties());
					} else {
						resultDTO.setReturnCode(-1);
						resultDTO.setErrorCode("-1");
						// Falls back to the exception's class name when the message is null or
						// empty; for example, a bare NullPointerException yields
						// java.lang.NullPointerException.
						if (!StringUtils.isEmpty(throwable.getMessage())) {
							resultDTO.setErrorMessage(throwable.getMessage());
						} else {
							resultDTO.setErrorMessage(throwable.getClass().getName());
						}
					}
					this.setEventBody(resultDTO);
				} else {
					// Without a result DTO the error goes into the event header: a BaseException
					// goes to the subclass with -1, and any other throwable gets code "-1"
					// formatted with its message or class name.
					Throwable throwable = result.getException();
					if (throwable instanceof BaseException) {
						processException((BaseException) throwable, -1);
					} else {
						this.event.setReturnCode(-1);
						if (!StringUtils.isEmpty(throwable.getMessage())) {
							this.event.setErrorCode("-1",
									ErrorFormatter.getInstance().format("-1",
											new Object[] { throwable.getMessage() }));
						} else {
							this.event.setErrorCode("-1",
									ErrorFormatter.getInstance().format("-1",
											new Object[] { throwable.getClass().getName() }));
						}
					}
				}
			} else {
				final Object value = result.getValue();
				this.setEventBody(value);
			}
		} catch (Exception e) {
			// Reached when building the reply fails, for example when reflection, JSON writing or
			// setEventBody throws; return code 1 keeps these failures apart from the -1 used for
			// service exceptions.
			logger.error("invoke error", e);
			if (e instanceof BaseException) {
				processException((BaseException) e, 1);
			} else {
				this.event.setReturnCode(1);
				if (!StringUtils.isEmpty(e.getMessage())) {
					this.event.setErrorCode("-1",
							ErrorFormatter.getInstance().format("-1", new Object[] { e.getMessage() }));
				} else {
					this.event.setErrorCode("-1",
							ErrorFormatter.getInstance().format("-1", new Object[] { e.getClass().getName() }));
				}
			}
		}
		// This check sits outside the try, so the closing mark is added even when building the
		// reply failed.
		if (this.event.isTimestampOn()) {
			this.event.addTimestamp(System.nanoTime(), "after serialize");
		}
		return this.event;
	}

	/**
	 * Writes a BaseException onto the event; iBizError is -1 when the service threw it and 1 when
	 * it arose while building the reply.
	 */
	protected abstract void processException(BaseException e, int iBizError);

	/**
	 * Writes a successful return value, or a filled result DTO, into the event; anything it throws
	 * is caught by changeToresponse and reported with return code 1.
	 */
	protected abstract void setEventBody(final Object value) throws Exception; 
	
	
	/**
	 * Copies the ids in slots 0 to 2 only when slot 0 is non-empty, and copies slot 4 and slot 5
	 * only when the array reaches that length and the entry is non-empty. A three-slot array, for
	 * example, sets at most the trace id, depot id and span id.
	 */
	protected void setTraceAttachment(String[] headInfo) {
		if (null == headInfo) {
			return;
		}
		// 跟链接
		String traceId = RpcUtils.readIdx(headInfo, 0);
		if (StringUtils.isNotEmpty(traceId)) {
			this.setAttachment("trace.traceId", traceId);
			this.setAttachment("trace.depotId", RpcUtils.readIdx(headInfo, 1));
			this.setAttachment("trace.spanId", RpcUtils.readIdx(headInfo, 2));
		}
		if (headInfo.length >= 5) {
			if (StringUtils.isNotEmpty(headInfo[4])) {
				this.setAttachment("trace.flag", headInfo[4]);
			}
		}
		if (headInfo.length >= 6) {
			if (StringUtils.isNotEmpty(headInfo[5])) {
				this.setAttachment("invoke.debugType", headInfo[5]);
			}
		}
	}

}
