/*
 * Provider-side filter that runs the call and logs each failure together with the throwable and,
 * when available, the Base64-encoded request body. It then either returns the failed result as it
 * is or swaps its exception for a RuntimeException that holds only the exception's text. Generic
 * invocations skip both the logging and the rewriting. RuntimeExceptions thrown by the call,
 * instead of returned in the result, are logged and rethrown.
 */
package com.alibaba.dubbo.rpc.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLog;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLogInfo;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import java.lang.reflect.Method;

/**
 * 服务提供方异常过滤器
 * <ol>
 * <li> 记录业务/系统错误日志(含请求体)
 * <li> 受检异常、BaseException、接口声明异常、同一jar包或JDK异常直接抛出
 * <li> 其它异常转成字符串封装成RuntimeException抛出
 * </ol>
 *
 */
@Activate(group = "provider")
public class ExceptionFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            Result result = invoker.invoke(invocation);
            //判断是否存在异常,且是否泛化调用  如果泛化再直接返回
            if (result.hasException() && GenericService.class != invoker.getInterface()) {
                // Reached only for non-generic calls whose result holds an exception, so a failing
                // generic call is neither logged nor rewritten; any failure inside this try falls
                // back to returning the result unchanged.
                try {
                    Throwable exception = result.getException();
                    if (exception instanceof BaseException) {
                        BaseException jrescloudException = (BaseException) exception;
                        int errorCode = ExceptionUtils.getErrorCode(jrescloudException);
                        // ExceptionUtils picks the kind of log from the exception and its code,
                        // given as text.
                        if (ExceptionUtils.isSystemError(jrescloudException, errorCode + "")) {
                            logSyserr(invoker, invocation, errorCode + "", jrescloudException.getMessage(), exception);
                        } else {
                            logBizerr(invoker, invocation, errorCode + "", jrescloudException.getMessage(), exception);
                        }
                    } else {
                        // Other exceptions are logged as business errors under code -1, the same
                        // value as RpcException.BIZ_EXCEPTION.
                        logBizerr(invoker, invocation, "-1", exception.getMessage(), exception);
                    }

                    // directly throw if it's checked exception
                    if (!(exception instanceof RuntimeException) && (exception instanceof Exception)
                            || exception instanceof BaseException) {
                        // Precedence makes the test (checked Exception) or BaseException; a
                        // RuntimeException that is not a BaseException, or any Error, goes on to
                        // the checks below.
                        return result;
                    }
                    // directly throw if the exception appears in the signature
                    try {
                        Method method = invoker.getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
                        Class<?>[] exceptionClasses = method.getExceptionTypes();
                        for (Class<?> exceptionClass : exceptionClasses) {
                            // Only exact class equality counts, so a subclass of a declared
                            // exception is not accepted here.
                            if (exception.getClass().equals(exceptionClass)) {
                                return result;
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        // If the interface has no method with this name and these parameter types,
                        // nothing is rewritten.
                        return result;
                    }

                    // directly throw if exception class and interface class are in the same jar file.
                    String serviceFile = ReflectUtils.getCodeBase(invoker.getInterface());
                    String exceptionFile = ReflectUtils.getCodeBase(exception.getClass());
                    // A null code base counts as a match, so the exception goes back as it is.
                    if (serviceFile == null || exceptionFile == null || serviceFile.equals(exceptionFile)) {
                        return result;
                    }
                    // directly throw if it's JDK exception
                    String className = exception.getClass().getName();
                    // A prefix test on the class name: java.util.ConcurrentModificationException
                    // returns here, while an exception in another package with a different code
                    // base is wrapped below.
                    if (className.startsWith("java.") || className.startsWith("javax.")) {
                        return result;
                    }

                    // otherwise, wrap with RuntimeException and throw back to the client
                    return new RpcResult(new RuntimeException(StringUtils.toString(exception)));
                } catch (Throwable e) {
                    // A failure while logging or classifying keeps the original result rather than
                    // breaking the response.
                    return result;
                }
            }
            return result;
        } catch (RuntimeException e) {
            // Thrown RuntimeExceptions are classified like returned ones, except that those
            // without a code go to the system-error log under UNKNOWN_EXCEPTION; the original is
            // then rethrown.
            if (e instanceof BaseException) {
                BaseException jrescloudException = (BaseException) e;
                int errorCode = ExceptionUtils.getErrorCode(jrescloudException);
                if (ExceptionUtils.isSystemError(jrescloudException, errorCode + "")) {
                    logSyserr(invoker, invocation, errorCode + "", jrescloudException.getMessage(), e);
                } else {
                    logBizerr(invoker, invocation, errorCode + "", jrescloudException.getMessage(), e);
                }
            } else {
                logSyserr(invoker, invocation, RpcException.UNKNOWN_EXCEPTION + "", e.getMessage(), e);
            }
            throw e;
        }
    }


    /**
     * Fills a business-error record from the local host, the app name, the function name, a fixed
     * response status "1", the code and the message, plus the trace id and parent span id from
     * TraceContext.
     */
    private void logBizerr(Invoker<?> invoker, Invocation invocation, String errorNo, String errorInfo, Throwable throwable) {
        BizerrLogInfo bizerrLogInfo = new BizerrLogInfo();
        bizerrLogInfo.setIp(NetUtils.getLocalHost());
        bizerrLogInfo.setName(ConfigUtils.getAppName());
        bizerrLogInfo.setServerName(RpcUtils.getFunctionName(invoker, invocation));
        bizerrLogInfo.setResponseStatus("1");
        bizerrLogInfo.setErrorNo(errorNo);
        bizerrLogInfo.setErrorInfo(errorInfo);
        // Only DefaultRpcInvocation exposes the raw message body, which is Base64-encoded into the
        // record; a null body leaves the request body unset.
        if (invocation instanceof DefaultRpcInvocation) {
            byte[] myPackage = ((DefaultRpcInvocation) invocation).getMsgBody();
            if (myPackage != null)
                bizerrLogInfo.setRequestBody(Base64.encode(myPackage));
        }
        bizerrLogInfo.setTraceId(TraceContext.get().getTraceid());
        bizerrLogInfo.setSpanId(TraceContext.get().getParentSpanid());
        // The throwable goes to the log along with the record, unlike in the consumer-side filter.
        BizerrLog.error(bizerrLogInfo, throwable);
    }

    /**
     * Mirrors logBizerr but writes to the system-error log, so the two must gain any new field
     * together.
     */
    private void logSyserr(Invoker<?> invoker, Invocation invocation, String errorNo, String errorInfo, Throwable throwable) {
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setServerName(RpcUtils.getFunctionName(invoker, invocation));
        syserrLogInfo.setResponseStatus("1");
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        if (invocation instanceof DefaultRpcInvocation) {
            byte[] myPackage = ((DefaultRpcInvocation) invocation).getMsgBody();
            if (myPackage != null)
                syserrLogInfo.setRequestBody(Base64.encode(myPackage));
        }
        syserrLogInfo.setTraceId(TraceContext.get().getTraceid());
        syserrLogInfo.setSpanId(TraceContext.get().getParentSpanid());
        SyserrLog.error(syserrLogInfo, throwable);
    }
}
