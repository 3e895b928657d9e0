/*
 * Serves a Spring Boot actuator read operation that reports this RPC provider's address and
 * application identity, along with a snapshot of executing threads for each key. invoke builds an
 * ordered header map and nests the body that getResult returns. getResult walks the
 * executing-thread data held by MonitorStat and looks up the executor stored under the same key in
 * Dubbo's default DataStore. It adds pool figures only when that executor is a ThreadPoolExecutor;
 * the thread records themselves are MonitorStat's own map values.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.DateUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;
import com.wellebex.jrescloud.rpc.def.monitor.task.ThreadMonitorData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "rpcMonitorThread")
public class MonitorThreadEndpoint {

    /**
     * Used only for its port, which is appended to the local host in the reported address.
     */
    private ProtocolConfig protocolConfig;

    public MonitorThreadEndpoint(ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    @ReadOperation
    public Map<String, Object> invoke() {
        // A LinkedHashMap keeps the header fields in insertion order, so the output lists address
        // first and body last.
        Map<String, Object> result = new LinkedHashMap<>();
        DateUtils.getDateStringNow();
        // Joins the local host and the protocol port with a colon, giving a value such as
        // host:20880.
        result.put("address", NetUtils.getLocalHost() + ":" + protocolConfig.getPort());
        result.put("parent", ConfigUtils.getAppName());
        result.put("group", ConfigUtils.getAppGroup());
        result.put("version", ConfigUtils.getAppVersion());
        result.put("owner", ConfigUtils.getAppOwner());
        // The type is always the provider constant, because this endpoint reports only
        // provider-side threads.
        result.put("type", MonitorStat.TYPE_STAT_PROVIDER);

        result.put("body", getResult());
        return result;
    }

    /**
     * Returns an empty map when MonitorStat holds nothing, so the body is an empty object rather
     * than missing. Otherwise each key of the executing-thread data becomes one entry, and pool
     * statistics appear only when an executor is registered under that same key.
     */
    public Map<String, Map<String, Object>> getResult() {
        Map<String, Map<String, ThreadMonitorData>> executingThreadData = MonitorStat.getProviderExecutingThreadData();
        if (null == executingThreadData || executingThreadData.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        Map<String, Map<String, Object>> result = new HashMap<>();

        // Executors are read from the default DataStore extension under this component key and
        // then looked up by the thread-data key; a missing executor just leaves out the pool
        // fields.
        DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
        Map<String, Object> threadExecutors = dataStore.get("EXECUTOR_SERVICE_INDEPENDENT_KEY");

        executingThreadData.entrySet().stream().forEach(threadData -> {
            String threadName = threadData.getKey();
            Map<String, Object> resultData = new LinkedHashMap<>();

            // 获取所有执行中的线程的详细数据
            ExecutorService executor = (ExecutorService) threadExecutors.get(threadName);
            // Only a ThreadPoolExecutor exposes sizes and counts; any other ExecutorService gets
            // only runningThreads.
            if (null != executor && executor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;
                resultData.put("maxPoolSize", tp.getMaximumPoolSize());
                resultData.put("corePoolSize", tp.getCorePoolSize());
                resultData.put("currentPoolSize", tp.getPoolSize());
                resultData.put("largestPoolSize", tp.getLargestPoolSize());
                resultData.put("taskCount", tp.getTaskCount());
                resultData.put("completedTaskCount", tp.getCompletedTaskCount());
                // queueSize and queueRemainingCapacity are read one after the other, so their sum
                // only approximates the queue's capacity, for example 30 waiting plus 170
                // remaining for a 200-slot queue.
                resultData.put("queueSize", tp.getQueue().size());
                resultData.put("queueRemainingCapacity", tp.getQueue().remainingCapacity());
            }

            resultData.put("runningThreads", getThreadInfos(threadData.getValue()));
            result.put(threadName, resultData);
        });
        return result;
    }

    /**
     * A null or empty map gives an empty list, so every key still carries a runningThreads entry.
     */
    private Collection<ThreadMonitorData> getThreadInfos(Map<String, ThreadMonitorData> executingThreads) {
        if (null == executingThreads || executingThreads.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return executingThreads.values();
    }
}
