/*
 * Adapts a ResponseCallback to Dubbo's asynchronous RpcResponseCallback. done handles a returned
 * RpcResult, and caught handles an exception raised before any result; both send failures through
 * logError before calling failure, while successful results go to success. logError sorts an
 * exception into the business-error log or the system-error log. getCallbackContext copies the
 * request's method name, arguments and attachments for the callback. An optional TraceLogInfo lets
 * caught close the trace when it is set.
 */
package com.wellebex.jrescloud.rpc.def.callback;

import com.alibaba.dubbo.remoting.exchange.RpcResponseCallback;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLog;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLogInfo;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.callback.CallbackContext;
import com.wellebex.jrescloud.rpc.callback.ResponseCallback;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.trace.api.ITraceLogger;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultResponseCallback implements RpcResponseCallback {

	private static final Log logger = LogFactory.getLog(DefaultResponseCallback.class);
	private ResponseCallback responseCallback;
	/**
	 * RpcCallbackFactory caches instances per class name, so this trace info is shared by every
	 * call that uses the same callback class.
	 */
	private TraceLogInfo traceInfo;

	public DefaultResponseCallback(ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
	}

	@Override
	public void done(Object response, Object request) {

		try {
			RpcResult rpcResult = (RpcResult)response;
			if (rpcResult.hasException()) {
				logError(rpcResult.getException(), request);
				responseCallback.failure(rpcResult.getException(), getCallbackContext(request));
			} else {
				responseCallback.success(rpcResult.getValue(), getCallbackContext(request));
			}
		} catch (Exception e) {
			// Also reached when the response is not an RpcResult or when success itself throws, so
			// failure can follow a success call.
			logError(e, request);
			responseCallback.failure(e, getCallbackContext(request));
		}
	}

	private void logError(Throwable exception, Object request) {
		if(exception instanceof BaseException){
			BaseException ex = (BaseException)exception;
			// Default when the exception carries no code; an unparseable code such as abc becomes
			// -1 instead.
			int code = Integer.MAX_VALUE;
			try {
				if(ex.getErrorCode()!=null){
					code = Integer.parseInt(ex.getErrorCode());
				}
			} catch (Exception e) {
				code = -1;
			}
			// The business-error flag wins over the system-error checks; anything not flagged and
			// not a system code falls back to the business log.
			if(ex.isLogAsBizError()){
				logBizerr(code+"",ex.getMessage(),request);
			}else if(ex.isLogAsSystemError() || ExceptionUtils.isSystemError(code) ){
				logSyserr(code+"",ex.getMessage(),request);
			}else{
				logBizerr(code+"",ex.getMessage(),request);
			}
		}else{
			// Exceptions outside BaseException have no error code, so they are logged as business
			// errors with -1.
			logBizerr("-1",exception.getMessage(),request);
		}

	}

	private void logBizerr(String errorNo,String errorInfo, Object request) {
		BizerrLogInfo bizerrLogInfo = null;
		try {
			bizerrLogInfo = new BizerrLogInfo();
			Invocation invocation = (Invocation) request;
			// Any failure while resolving the service name, including a request that is not an
			// Invocation, only leaves the server name unset; the entry is still written.
			bizerrLogInfo.setServerName(RpcUtils.getFunctionName(RpcUtils.getMethod(invocation).getDeclaringClass().getName(), invocation));
		} catch (Exception e) {
			if (bizerrLogInfo == null) {
				bizerrLogInfo = new BizerrLogInfo();
			}
		}
		bizerrLogInfo.setIp(NetUtils.getLocalHost());
		bizerrLogInfo.setName(ConfigUtils.getAppName());
		bizerrLogInfo.setResponseStatus("1");
		bizerrLogInfo.setErrorNo(errorNo);
		bizerrLogInfo.setErrorInfo(errorInfo);
		BizerrLog.error(bizerrLogInfo);
	}

	/**
	 * Same steps as logBizerr, but writes to the system-error log.
	 */
	private void logSyserr(String errorNo,String errorInfo, Object request) {
		SyserrLogInfo syserrLogInfo = null;
		try {
			syserrLogInfo = new SyserrLogInfo();
			Invocation invocation = (Invocation) request;
			syserrLogInfo.setServerName(RpcUtils.getFunctionName(RpcUtils.getMethod(invocation).getDeclaringClass().getName(), invocation));
		} catch (Exception e) {
			if (syserrLogInfo == null) {
				syserrLogInfo = new SyserrLogInfo();
			}
		}
		syserrLogInfo.setIp(NetUtils.getLocalHost());
		syserrLogInfo.setName(ConfigUtils.getAppName());
		syserrLogInfo.setResponseStatus("1");
		syserrLogInfo.setErrorNo(errorNo);
		syserrLogInfo.setErrorInfo(errorInfo);
		SyserrLog.error(syserrLogInfo);
	}

	@Override
	public void caught(Throwable exception, Object request) {
		// Errors while writing the trace are only logged at warn level, so the failure callback
		// below still runs.
		if(traceInfo!=null){
			try{
				TraceLogInfo endTrace = TraceUtils.inEndLogTrace(traceInfo, ExceptionUtils.getBaseException(exception,Integer.MAX_VALUE));
				SpringUtils.getBean(ITraceLogger.class).trace(endTrace);
			}catch (Exception e){
				logger.warn("全链路信息输出异常", e);
			}
		}
		logError(exception, request);
		responseCallback.failure(exception, getCallbackContext(request));
	}

	public TraceLogInfo getTraceInfo() {
		return traceInfo;
	}

	public void setTraceInfo(TraceLogInfo traceInfo) {
		this.traceInfo = traceInfo;
	}

	private CallbackContext getCallbackContext(Object request){
		// Only an RpcInvocation exposes the method name, arguments and attachments; any other
		// request yields an empty context.
		if (request instanceof RpcInvocation) {
			RpcInvocation rpcInvocation = (RpcInvocation) request;
			CallbackContext callbackContext = new CallbackContext();
			callbackContext.setMethodName(rpcInvocation.getMethodName());
			callbackContext.setMethodArgs(rpcInvocation.getArguments());
			callbackContext.setAttachments(rpcInvocation.getAttachments());
			return callbackContext;
		}
		return new CallbackContext();
	}


}
