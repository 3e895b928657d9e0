/*
 * The provider-side counterpart: besides timing and classifying each incoming call, it records
 * queue wait time and tracks which worker threads are executing. Before invoking, it computes the
 * wait from an attachment, registers the current thread with IMonitorAsync, and passes the start
 * time to any DefaultAsyncFuture found in RpcContext. Error codes come from a returned exception,
 * a thrown exception or an IRpcResultDTO value. In finally it removes the thread registration and,
 * unless the call is async and error-free, reports through statProvider; the IMonitorAsync bean is
 * cached in a static field on first use.
 */
package com.wellebex.jrescloud.rpc.def.monitor.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.monitor.MonitorService;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.async.DefaultAsyncFuture;
import com.wellebex.jrescloud.rpc.def.monitor.IMonitorAsync;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 监控统计-提供者
 */
@Activate(group = {"provider"}, order = -2147483647)
public class MonitorProviderFilter implements Filter {
    private static final Log logger = LogFactory.getLog(MonitorProviderFilter.class);

    // Filled lazily from the Spring context by getIMonitorAsync and shared by all instances. It is
    // set without synchronization, so concurrent first calls may each look up the bean.
    private static IMonitorAsync MONITOR_ASYNC_IMPL;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String errorCode = null;
        Long newTime = null;
        boolean isSysError = false;

        // 不是监控服务本身 且统计开启
        if (MonitorService.class.getName().equals(invoker.getInterface().getName())
                || !Boolean.TRUE.equals(ConfigUtils.isRpcMonitorEnable())) {
            return invoker.invoke(invocation);
        }

        // The same start time feeds the queue wait, the elapsed time and the async future, so all
        // three agree.
        long beginTime = System.currentTimeMillis();

        // 队列等待时长统计准备
        Long queueWaitTime = getQueueWaitTime(beginTime, invocation);
        // 执行统计准备
        statProviderExecutingThread(invoker, invocation);

        // 将执行开始时间传递给异步对象
        DefaultAsyncFuture asyncFuture = (DefaultAsyncFuture) RpcContext.getContext().get(AsyncFuture.class.getName());
        // The future exists only when the call registered one in RpcContext; the cast above
        // assumes it is a DefaultAsyncFuture.
        if (asyncFuture != null) {
            asyncFuture.setBeginTime(beginTime);
        }

        try {
            Result result = invoker.invoke(invocation);
            if (result.hasException()) {
                Throwable exception = result.getException();
                errorCode = ExceptionUtils.getErrorCode(exception, -1);

                if (exception instanceof BaseException) {
                    BaseException e = (BaseException) exception;
                    isSysError = ExceptionUtils.isSystemError(e, errorCode);
                }

            } else {
                // A normal return can still carry a business failure inside an IRpcResultDTO.
                // RpcUtils extracts a BaseException from it; when there is none, errorCode stays
                // null and isSystemError is called with nulls.
                if(null != result.getValue() && result.getValue() instanceof IRpcResultDTO){
                    BaseException be = RpcUtils.getBaseExceptionForIRpcResult((IRpcResultDTO) result.getValue());
                    errorCode = be == null ? null : be.getErrorCode();
                    isSysError = ExceptionUtils.isSystemError(be, errorCode);
                }
                // A duration is recorded for every non-exception result, even when the DTO reports
                // an error.
                newTime = System.currentTimeMillis() - beginTime;
            }
            return result;

        } catch (Exception e) {
            errorCode = ExceptionUtils.getErrorCode(e, Integer.MAX_VALUE);

            if (e instanceof BaseException) {
                isSysError = ExceptionUtils.isSystemError((BaseException) e, errorCode);
            } else {
                isSysError = true;
            }
            throw e;
        } finally {
            // 删除正在处理的线程显示
            try {
                // Runs first in finally and is keyed by thread name, the same key
                // statProviderExecutingThread registered, so the thread entry is dropped even if
                // the statistics step fails.
                getIMonitorAsync().removeProviderThread(Thread.currentThread().getName());
            } catch (Exception e1) {
                logger.warn("移除已执行结束线程失败", e1);
            }

            // 统计监控
            try {
                // 除了异步回调前的统计，异步调用其余统计信息均采用异步回调中的信息
                if (!((invocation instanceof DefaultRpcInvocation)
                        && ((DefaultRpcInvocation) invocation).isAsync()) || errorCode != null) {
                    // A sync call is always reported here. An async call is reported here only
                    // when errorCode is set; otherwise it is skipped, since its remaining
                    // statistics come from the async callback.
                    getIMonitorAsync().statProvider(invoker, invocation, isSysError, errorCode, newTime, queueWaitTime);
                }
            } catch (Exception e1) {
                logger.warn("监控统计异常", e1);
            }

        }

    }

    private IMonitorAsync getIMonitorAsync() {
        if (null != MONITOR_ASYNC_IMPL) {
            return MONITOR_ASYNC_IMPL;
        }
        MONITOR_ASYNC_IMPL = SpringUtils.getBean(IMonitorAsync.class);
        return MONITOR_ASYNC_IMPL;
    }

    // The wait is now minus the invoke.liveStart attachment, for example 1500 - 1420 = 80 ms. A
    // missing attachment or a non-numeric one makes parseLong throw NumberFormatException, which
    // yields null.
    private Long getQueueWaitTime(long now, Invocation invocation) {
        try {
            Long beforeExecuteTime = Long.parseLong(invocation.getAttachment("invoke.liveStart"));
            return (now - beforeExecuteTime);
        } catch (Exception e) {
            return null;
        }
    }

    // Registering the thread is best effort: a failure is logged at debug level and the call goes
    // on untracked.
    private void statProviderExecutingThread(Invoker<?> invoker, Invocation invocation) {
        try {
            getIMonitorAsync().statProviderThread(Thread.currentThread().getName(), invoker, invocation);
        } catch (Exception e) {
            logger.debug("记录当前线程执行功能号失败");
        }
    }

}
