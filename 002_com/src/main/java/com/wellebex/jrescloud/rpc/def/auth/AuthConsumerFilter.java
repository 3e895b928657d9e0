/*
 * Consumer-side Dubbo filter that retries calls failing with selected authentication error codes.
 * With no certificate registered, or when the invocation carries invoke.auth.future.retry, the
 * call passes straight through. Otherwise retryWithinLimitedException loops up to the configured
 * count, and processWithInRetryCounts decides for each outcome whether to return, rethrow or
 * retry. Before each retry, cleanCachedToken marks the invocation with invoke.auth.retry and, for
 * code 2645, drops the cached token for the invoker's prefix. The marker is removed when the loop
 * ends.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo消费端鉴权重试过滤器
 */
@Activate(group = "consumer", order = Integer.MIN_VALUE)
public class AuthConsumerFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(AuthConsumerFilter.class);
	
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// 未注册身份凭证时直接调用
		if(null == AuthCache.getCertificateInfo()) {
			return invoker.invoke(invocation);
		}
		// 已标记 invoke.auth.future.retry 的调用不在此处重试
		if(null != invocation && null != invocation.getAttachments() && "true".equals(invocation.getAttachment("invoke.auth.future.retry"))){
			return invoker.invoke(invocation);
		}

		// Direct URLs and the global switch use the configured code list; if it is null or empty,
		// isAuthRetryException rejects every code and nothing is retried.
		if (AuthCache.getAllRetryEnabled() || RpcUtils.isDirectUrl(invoker)) {
			return retryWithinLimitedException(invoker, invocation, AuthCache.getRetryCounts(), AuthCache.getRetryErrorCodes());
		}
		// 非直连且未开启全部重试时，仅对错误码 2645 重试
		return retryWithinLimitedException(invoker, invocation, AuthCache.getRetryCounts(), Arrays.asList("2645"));
	}
	
	/**
	 * Attempts run for i = 0..counts, so counts 1 allows two invocations. A null from
	 * processWithInRetryCounts means try again; anything else is returned. A null result from the
	 * invoker is returned at once. A negative count runs no attempt and returns null.
	 */
	public Result retryWithinLimitedException(Invoker<?> invoker, Invocation invocation, Integer counts, List<String> limitedErrorCodes) throws RpcException {
		Result result = null;
		try {
			for (int i = 0; i <= counts; i++) {
				try {
					result = invoker.invoke(invocation);
					if(null == result){
						return null;
					} else {
						Result retryResult = processWithInRetryCounts(i, counts, invoker, invocation, result, limitedErrorCodes);
						// 如果返回 result 表示已无需处理，否则继续重试
						if(null != retryResult){
							return retryResult;
						}
					}
				} catch (BaseException e) {
					Result retryResult = processWithInRetryCounts(i, counts, invoker, invocation, e, limitedErrorCodes);
					// 同样的，如果返回 result 表示已无需处理，否则继续重试
					if(null != retryResult){
						return retryResult;
					}
				}
			}
		} finally {
			// Removed in finally so the marker does not stay on the invocation after success or a
			// thrown exception.
			invocation.getAttachments().remove("invoke.auth.retry");
		}
		return result;
	}

	/**
	 * A BaseException whose code is not listed is rethrown, and a result without a listed
	 * exception is returned unchanged. For a listed code it returns null, asking for another try,
	 * while currentCount < maxCounts. On the last attempt it logs a warning and rethrows the
	 * exception or returns the failing result.
	 */
	public Result processWithInRetryCounts(Integer currentCount, Integer maxCounts, Invoker<?> invoker, Invocation invocation, Object input, List<String> limitedErrorCodes) throws BaseException{
		boolean isException = false;
		BaseException exception;

		if(input instanceof BaseException){
			if (isAuthRetryException((BaseException) input, limitedErrorCodes)) {
				exception = (BaseException) input;
				isException = true;
			} else {
				throw (BaseException) input;
			}
		} else if(input instanceof Result){
			if (((Result) input).hasException() && isAuthRetryException(((Result) input).getException(), limitedErrorCodes)) {
				// This path leaves isException false, so on the last attempt the result itself is
				// returned rather than thrown.
				exception = (BaseException) ((Result) input).getException();
			} else {
				return (Result)input;
			}
		} else {
			return (Result)input;
		}
		if (currentCount < maxCounts) {
			cleanCachedToken(invoker, invocation, exception);
			return null;
		} else {
			logger.warn("Failed to invoke direct url with auth enabled within {} counts. Please increase rpc.auth.direct.url.retry value Or check server side settings. {}", maxCounts, exception.getMessage());

			// 如果是抛 exception， 就继续抛出，否则直接返回 result
			if(isException){
				throw (BaseException) input;

			}else{
				return (Result)input;
			}

		}
	}

	/**
	 * The retry marker stays until retryWithinLimitedException's finally. The prefix is the dep
	 * name for the server.application parameter, or the generic URL when that is empty. Lookup
	 * errors are only logged, so the retry still goes ahead.
	 */
	private void cleanCachedToken(Invoker<?> invoker, Invocation invocation, BaseException exception){
		invocation.getAttachments().put("invoke.auth.retry", "true");
		// 仅在错误码为 2645 时清除缓存的 token
		if ("2645".equals(exception.getErrorCode())) {
			try {
				URL url = invoker.getUrl();

				String appName = url.getParameter("server.application");
				// 根据应用名取 token 前缀，取不到时使用通用地址
				String prefix = AuthStaticInvoker.getDepName(appName);
				if (StringUtils.isEmpty(prefix)) {
					prefix = AuthStaticInvoker.getGenericUrl(url);
				}
				if (StringUtils.isNotEmpty(prefix)) {
					// 在 AuthCache 锁内移除 token
					synchronized (AuthCache.class) {
						AuthCache.removeToken(prefix);
					}
				}
			} catch (Exception e2) {
				logger.warn(e2.getMessage());
			}
		}
	}

	/**
	 * True only for a BaseException whose code appears in a non-empty list; null and other
	 * throwables never qualify.
	 */
	protected boolean isAuthRetryException(Throwable e, List<String> limitedErrorCodes) {
		if (null != e && e instanceof BaseException) {
			if (CollectionUtils.isEmpty(limitedErrorCodes)) {
				return false;
			} else {
				String errorCode = ((BaseException) e).getErrorCode();
				return limitedErrorCodes.contains(errorCode);
			}
		} else {
			return false;
		}
	}
	
}
