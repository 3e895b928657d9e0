/*
 * A Dubbo consumer-side filter that times each outgoing call and reports its outcome to the
 * IMonitorAsync bean. Calls to the MonitorService interface, and calls made while RPC monitoring
 * is not enabled, pass straight through. Otherwise it invokes the next invoker and takes an error
 * code and a system-error flag from either the Result's exception or a thrown exception. In
 * finally it hands these, with the elapsed time, to statConsumer; any failure in that reporting is
 * only logged and never changes the call's outcome.
 */
package com.wellebex.jrescloud.rpc.def.monitor.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.monitor.MonitorService;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.def.monitor.IMonitorAsync;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 监控统计-消费者
 */
@Activate(group = {"consumer"}, order = -2147483647)
public class MonitorConsumerFilter implements Filter {

    private static final Log logger = LogFactory.getLog(MonitorConsumerFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String errorCode = null;
        Long newTime = null;
        // These defaults describe a successful call. newTime stays null for any failed call, so
        // only successful calls report a duration.
        boolean isSysError = false;

        // 不是监控服务本身 且统计开启
        if (MonitorService.class.getName().equals(invoker.getInterface().getName())
                || !Boolean.TRUE.equals(ConfigUtils.isRpcMonitorEnable())) {
            // Reached for MonitorService itself, or when the flag is null or false
            // (Boolean.TRUE.equals treats null as disabled); no statistics are recorded on this
            // path.
            return invoker.invoke(invocation);
        }

        long beginTime = System.currentTimeMillis();
        try {
            Result result = invoker.invoke(invocation);
            if (result.hasException()) {
                // An exception carried inside the Result passes -1 to getErrorCode, while a thrown
                // one passes Integer.MAX_VALUE. A returned exception that is not a BaseException
                // leaves isSysError false.
                errorCode = ExceptionUtils.getErrorCode(result.getException(), -1);

                if (result.getException() instanceof BaseException) {
                    isSysError = ExceptionUtils.isSystemError((BaseException) result.getException(), errorCode);
                }

            } else {
                // Elapsed wall-clock milliseconds; for example, a start at 1000 and an end at 1035
                // gives 35.
                newTime = System.currentTimeMillis() - beginTime;
            }
            return result;

        } catch (Exception e) {
            errorCode = ExceptionUtils.getErrorCode(e, Integer.MAX_VALUE);

            if (e instanceof BaseException) {
                isSysError = ExceptionUtils.isSystemError((BaseException) e, errorCode);
            } else {
                // A thrown exception that is not a BaseException always counts as a system error.
                isSysError = true;
            }
            throw e;
        } finally {
            // The bean is looked up on every call here. The inner try stops a reporting failure
            // from replacing the returned result or the exception being rethrown.
            try {
                IMonitorAsync monitorAsync = SpringUtils.getBean(IMonitorAsync.class);
                monitorAsync.statConsumer(invoker, invocation, isSysError, errorCode, newTime);
            } catch (Exception e1) {
                logger.warn("监控统计异常", e1);
            }

        }
    }

}
