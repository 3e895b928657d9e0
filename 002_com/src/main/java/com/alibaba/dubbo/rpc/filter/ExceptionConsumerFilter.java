/*
 * Consumer-side filter that runs the call and logs any failure as a business-error or system-error
 * record. It then either lets a failed result reach the caller unchanged or replaces its exception
 * with a RuntimeException that carries only the exception's text. Exceptions held in the result go
 * through a chain of early returns, while exceptions thrown by the call itself are only logged and
 * rethrown. logBizerr and logSyserr build the records from the local host, the application name,
 * the called function and the current trace context.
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
import com.alibaba.dubbo.rpc.service.GenericService;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLog;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLogInfo;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import java.lang.reflect.Method;

/**
 * 服务消费方异常过滤器 && 异常链路生成
 * 如果服务提供者发生异常，这个异常有可能无法在消费者机器上被反序列化，在此进行处理
 * 处理过程：
 * 1. 如果exception是受检异常或BaseException，直接抛出
 * 2. 如果exception是接口声明异常，直接抛出
 * 3. 如果exception与接口在同一jar包，或是JDK异常，直接抛出
 * 4. 其它情况，将exception转成字符串封装成一个RuntimeException，重新抛出（避免消费方找不到jar包，反序列化失败）
 */
@Activate(group = "consumer")
public class ExceptionConsumerFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            // Every step after this call runs inside the inner try, so a failure in logging or in
            // any check falls back to returning the untouched result.
            Result result = invoker.invoke(invocation);
            if (!result.hasException()) {
                return result;
            }
            try {
                Throwable exception = result.getException();
                // 消费侧采集日志
                if (exception instanceof BaseException) {
                    BaseException jrescloudException = (BaseException) exception;
                    int errorCode = ExceptionUtils.getErrorCode(jrescloudException);
                    // ExceptionUtils decides from the exception and its code, passed as text,
                    // whether a BaseException counts as a system error.
                    if (ExceptionUtils.isSystemError(jrescloudException, errorCode + "")) {
                        logSyserr(invoker, invocation, errorCode + "", jrescloudException.getMessage());
                    } else {
                        logBizerr(invoker, invocation, errorCode + "", jrescloudException.getMessage());
                    }
                } else {
                    // Exceptions outside BaseException have no code of their own and are logged as
                    // business errors with code -1.
                    logBizerr(invoker, invocation, "-1", exception.getMessage());
                }

                // directly throw if it's a generic invocation
                if (GenericService.class == invoker.getInterface()) {
                    // Generic calls are logged above but never rewritten.
                    return result;
                }
                // directly throw if it's checked exception
                if (!(exception instanceof RuntimeException) && (exception instanceof Exception)
                        || exception instanceof BaseException) {
                    // By precedence this reads (checked Exception) or BaseException: an
                    // IOException returns here, while an IllegalStateException goes on, and so
                    // does an Error such as OutOfMemoryError, since it is not an Exception.
                    return result;
                }
                // directly throw if the exception appears in the signature
                try {
                    Method method = invoker.getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
                    Class<?>[] exceptionClasses = method.getExceptionTypes();
                    for (Class<?> exceptionClass : exceptionClasses) {
                        // Matching is by exact class: if the method declares
                        // IllegalArgumentException and a NumberFormatException is thrown, there is
                        // no match and the checks continue.
                        if (exception.getClass().equals(exceptionClass)) {
                            return result;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // If the interface has no matching method, the result is left as it is.
                    return result;
                }

                // directly throw if exception class and interface class are in the same jar file.
                String serviceFile = ReflectUtils.getCodeBase(invoker.getInterface());
                String exceptionFile = ReflectUtils.getCodeBase(exception.getClass());
                // An unknown code base for either class is treated like a shared one, so the
                // exception is passed through.
                if (serviceFile == null || exceptionFile == null || serviceFile.equals(exceptionFile)) {
                    return result;
                }
                // directly throw if it's JDK exception
                String className = exception.getClass().getName();
                if (className.startsWith("java.") || className.startsWith("javax.")) {
                    return result;
                }

                // otherwise, wrap with RuntimeException and throw back to the client
                return new RpcResult(new RuntimeException(StringUtils.toString(exception)));
            } catch (Throwable e) {
                // Any Throwable during logging or classification leaves the original result in
                // place instead of failing the call.
                return result;
            }
        } catch (RuntimeException e) {
            // Reached for RuntimeExceptions thrown by the call itself rather than returned in the
            // result; after logging, the same exception is rethrown unchanged.
            if (e instanceof BaseException) {
                BaseException jrescloudException = (BaseException) e;
                int errorCode = ExceptionUtils.getErrorCode(jrescloudException);
                if (ExceptionUtils.isSystemError(jrescloudException, errorCode + "")) {
                    logSyserr(invoker, invocation, errorCode + "", jrescloudException.getMessage());
                } else {
                    logBizerr(invoker, invocation, errorCode + "", jrescloudException.getMessage());
                }
            } else {
                // A thrown exception without its own code is logged as a system error under
                // UNKNOWN_EXCEPTION, which is the text of Integer.MAX_VALUE.
                logSyserr(invoker, invocation, RpcException.UNKNOWN_EXCEPTION + "", e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Builds one business-error record with response status "1"; the span id it writes is the
     * parent span id taken from the current trace context.
     */
    private void logBizerr(Invoker<?> invoker, Invocation invocation, String errorNo, String errorInfo) {
        BizerrLogInfo bizerrLogInfo = new BizerrLogInfo();
        bizerrLogInfo.setIp(NetUtils.getLocalHost());
        bizerrLogInfo.setName(ConfigUtils.getAppName());
        bizerrLogInfo.setServerName(RpcUtils.getFunctionName(invoker, invocation));
        bizerrLogInfo.setResponseStatus("1");
        bizerrLogInfo.setErrorNo(errorNo);
        bizerrLogInfo.setErrorInfo(errorInfo);
        bizerrLogInfo.setTraceId(TraceContext.get().getTraceid());
        bizerrLogInfo.setSpanId(TraceContext.get().getParentSpanid());
        BizerrLog.error(bizerrLogInfo);
    }

    /**
     * Same fields as logBizerr but sent to the system-error log; neither method records the
     * throwable or the request body.
     */
    private void logSyserr(Invoker<?> invoker, Invocation invocation, String errorNo, String errorInfo) {
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setServerName(RpcUtils.getFunctionName(invoker, invocation));
        syserrLogInfo.setResponseStatus("1");
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        syserrLogInfo.setTraceId(TraceContext.get().getTraceid());
        syserrLogInfo.setSpanId(TraceContext.get().getParentSpanid());
        SyserrLog.error(syserrLogInfo);
    }
}
