/*
 * Records the outcome of each RPC call, on both the consumer and the provider side, into
 * per-method counters kept by MonitorStat and, when Prometheus is enabled, into Micrometer timers.
 * The two stat methods resolve the application, interface, method and method description from the
 * invoker and fetch the matching statistics object. They then branch on the error code: a non-null
 * code counts a failure, split into system or business, while null counts a success and records
 * the elapsed time. Provider thread tracking also goes through MonitorStat, keyed by the thread
 * name cut at its "-thread-" part.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.def.monitor.IMonitorAsync;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.annotation.Async;

public class MonitorAsyncImpl implements IMonitorAsync {
    public static final Log logger = LogFactory.getLog(MonitorAsyncImpl.class);
    private static final String THREAD_NAME_SEPARATOR = "-thread-";
    /**
     * Resolved lazily from the Spring context on the first recording and then cached.
     */
    private PrometheusMeterRegistry registry;

    private static final String MONITOR_CONSUMER = "rpc.monitor.consumer";
    private static final String MONITOR_CONSUMER_DESC = "costing time";
    private static final String MONITOR_PROVIDER_QUEUE = "rpc.monitor.provider.queue.wait";
    private static final String MONITOR_PROVIDER_QUEUE_DESC = "queue wait time";
    private static final String MONITOR_PROVIDER = "rpc.monitor.provider";
    private static final String INTERFACE_NAME = "interfaceName";
    private static final String FUNCTION_NAME = "functionName";
    private static final String FUNCTION_DESC = "functionDesc";

    /**
     * Static, so only the first metric failure in the whole process is logged; later ones are
     * dropped silently.
     */
    private static volatile AtomicBoolean isErrorLogged = new AtomicBoolean(false);

    /**
     * When called through a Spring proxy, this runs on the monitorTaskExecutor pool rather than on
     * the calling thread. Failed calls never reach the timer, so it measures only successful
     * calls.
     */
    @Override
    @Async("monitorTaskExecutor")
    public void statConsumer(Invoker<?> invoker, Invocation invocation, boolean isSysError, String errorCode, Long newTime) {
        String application = invoker.getUrl().getParameter("application");
        String functionName = RpcUtils.getFunctionName(invoker, invocation);
        String interfaceName = RpcUtils.getInterfaceName(invoker);
        String functionDesc = RpcUtils.getFunctionDesc(invoker, invocation);
        MonitorData monitorData = MonitorStat.getMonitorConsumerData(application, interfaceName, functionName, functionDesc);
        if (errorCode != null) {
            monitorData.incrementAndGetFailure(errorCode);
            if (isSysError) {
                monitorData.incrementAndGetSysFailure();
            } else {
                monitorData.incrementAndGetBizFailure();
            }
        } else {
            monitorData.incrementAndGetSuccess();
            monitorData.refreshTime(newTime);
            registerMetric(application,interfaceName,functionName,functionDesc, MONITOR_CONSUMER, MONITOR_CONSUMER_DESC, newTime);
        }
    }

    protected void registerMetric(String application,String interfaceName, String functionName,String functionDesc, String metricName, String description, Long time) {
        try {
            if (!ConfigUtils.isPrometheusEnabled()) {
                return;
            }

            if (null == registry) {
                registry = SpringUtils.getBean(PrometheusMeterRegistry.class);
            }
            // Missing or non-positive times are skipped, and if no registry can be found the
            // method does nothing.
            if (null != time&&time > 0L && null != registry) {
                // Micrometer rejects null tag values, so null or empty names become empty strings.
                String app = StringUtils.isEmpty(application)? "": application;
                String api = StringUtils.isEmpty(interfaceName) ? "" : interfaceName;
                String apiName = StringUtils.isEmpty(functionName) ? "" : functionName;
                String apiDesc = StringUtils.isEmpty(functionDesc) ? "" : functionDesc;

                Tags tags = Tags.concat(Tags.empty(), "application", app, INTERFACE_NAME, api, FUNCTION_NAME, apiName, FUNCTION_DESC, apiDesc);
                // Registering the same name and tags returns the existing timer, so each call adds
                // one sample to a series per application, interface, method and description.
                Timer.builder(metricName)
                        .description(description)
                        .tags(tags)
                        .register(registry)
                        .record(time, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            if (!isErrorLogged.getAndSet(true)) {
                logger.warn("Exception in metric recording. " + e.getMessage());
            }
        }
    }

    @Override
    @Async("monitorTaskExecutor")
    public void statProvider(Invoker<?> invoker, Invocation invocation, boolean isSysError, String errorCode, Long newTime, Long executeQueueWaitTime) {
        String application = invoker.getUrl().getParameter("application");
        String functionName = RpcUtils.getFunctionName(invoker, invocation);
        String interfaceName = RpcUtils.getInterfaceName(invoker);
        String functionDesc = RpcUtils.getFunctionDesc(invoker, invocation);
        ProviderMonitorData monitorData = MonitorStat.getMonitorProviderData(application, interfaceName, functionName, functionDesc);
        //RPC线程池信息不为空
        if(null!=executeQueueWaitTime) {
        	monitorData.incrementAndGetTotal();
        	monitorData.refreshQueueWaitTime(executeQueueWaitTime);
        	registerMetric(application,interfaceName,functionName,functionDesc, MONITOR_PROVIDER_QUEUE, MONITOR_PROVIDER_QUEUE_DESC, executeQueueWaitTime);
        }
        if (errorCode != null) {
            monitorData.incrementAndGetFailure(errorCode);
            if (isSysError) {
                monitorData.incrementAndGetSysFailure();
            } else {
                monitorData.incrementAndGetBizFailure();
            }
        } else {
            monitorData.incrementAndGetSuccess();
            monitorData.refreshTime(newTime);
            // The provider timer reuses the consumer description text.
            registerMetric(application,interfaceName,functionName,functionDesc, MONITOR_PROVIDER, MONITOR_CONSUMER_DESC, newTime);
        }
    }

    @Override
    public void statProviderThread(String threadName, Invoker<?> invoker, Invocation invocation) {
        // Calls with no thread name or no resolvable function name are not tracked.
        if(org.apache.commons.lang3.StringUtils.isEmpty(threadName)) return;
        String functionName = RpcUtils.getFunctionName(invoker, invocation);
        if(org.apache.commons.lang3.StringUtils.isEmpty(functionName)) return;
        MonitorStat.statProviderExecutingThread(getThreadName(threadName), threadName, functionName);
    }

    @Override
    public void removeProviderThread(String threadName) {
        // Removal derives its key with the same prefix rule that statProviderThread uses.
        MonitorStat.removeProviderFinishExecutingThread(getThreadName(threadName), threadName);
    }

    /**
     * Cuts at the first "-thread-": "rpc-exec-thread-7" gives "rpc-exec", and a name without the
     * separator is returned unchanged.
     */
    private String getThreadName(String threadName){
        int threadIndex = threadName.indexOf(THREAD_NAME_SEPARATOR);
        if(threadIndex < 0) return threadName;
        return threadName.substring(0, threadIndex);
    }
}
