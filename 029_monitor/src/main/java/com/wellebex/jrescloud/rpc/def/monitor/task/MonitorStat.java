/*
 * Keeps process-wide static registries of per-function statistics: one MonitorData per consumer
 * function and one ProviderMonitorData per provider function. It also records which provider
 * function each running thread is executing and since when. Callers fetch the entry for a function
 * with the get methods and update it in place. A collector periodically takes cloned snapshots
 * through the copy methods, which can also start a new timing interval on the live entries.
 * Lookups go through ConcurrentHashMaps without a lock; only creating a new registry entry is
 * synchronized.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.KeyGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class MonitorStat {

    public static final Integer       TYPE_HEALTH                 = 0;

    public static final Integer       TYPE_STAT_CONSUMER          = 1;

    public static final Integer       TYPE_STAT_PROVIDER          = 2;

    private static Map<String, MonitorData> monitorConsumerDatas     = new ConcurrentHashMap<>();

    private static Map<String, ProviderMonitorData> monitorProviderDatas     = new ConcurrentHashMap<>();

    /**
     * The outer key is the thread name and the inner key the thread id; each value holds the
     * function and the start time in milliseconds.
     */
    private static Map<String, Map<String, ThreadMonitorData>> monitorThreadExecutingDatas = new ConcurrentHashMap<>();

    /**
     * Returns the live map, so readers see records as executing threads add and remove them.
     */
    public static  Map<String, Map<String, ThreadMonitorData>> getProviderExecutingThreadData() {
        return monitorThreadExecutingDatas;
    }

    /**
     * Blank thread names are ignored. computeIfAbsent ensures that racing first calls for one name
     * share a single inner map, and a repeated thread id overwrites the earlier record with a new
     * start time.
     */
    public static void statProviderExecutingThread(String threadName, String threadId, String functionName) {

        if (StringUtils.isEmpty(threadName)){
            return;
        }
        Map<String, ThreadMonitorData> threadToFunctionName = monitorThreadExecutingDatas.get(threadName);
        if (null == threadToFunctionName){
            threadToFunctionName = monitorThreadExecutingDatas.computeIfAbsent(threadName, k -> new ConcurrentHashMap<>());
        }
        threadToFunctionName.put(threadId,new ThreadMonitorData(functionName,threadId,System.currentTimeMillis()));
    }

    /**
     * The inner map stays in place even when it becomes empty; unknown names or ids change
     * nothing.
     */
    public static void removeProviderFinishExecutingThread(String threadName, String threadId){

        if (StringUtils.isEmpty(threadName)){
            return ;
        }
        Map<String, ThreadMonitorData> threadToFunctionName = monitorThreadExecutingDatas.get(threadName);
        if (null != threadToFunctionName){
            threadToFunctionName.remove(threadId);
        }
    }

    /**
     * Returns the shared, mutable entry for the function and creates it on first request. The key
     * uses only the application and function name, so a later call with another interfaceName or
     * functionDesc gets the existing entry with the first caller's values.
     */
    public static MonitorData getMonitorConsumerData(String application, String interfaceName,
                                                            String functionName, String functionDesc) {
        //统计key由应用名和方法名组成
        String name = KeyGenerator.generate(application, functionName);

        // The unlocked check serves the common hit. The second check inside the lock stops two
        // threads that both missed from each creating an entry, so all callers for a key get one
        // object.
        if (!monitorConsumerDatas.containsKey(name)) {
            synchronized (monitorConsumerDatas) {
                if (!monitorConsumerDatas.containsKey(name)) {
                    MonitorData monitorData = new MonitorData();
                    monitorData.setName(name);
                    monitorData.setApplication(application);
                    monitorData.setFunctionName(functionName);
                    monitorData.setInterfaceName(interfaceName);
                    monitorData.setFunctionDesc(functionDesc);
                    monitorData.setParent(ConfigUtils.getAppName());
                    monitorConsumerDatas.put(name, monitorData);
                    return monitorData;
                } else {
                    return monitorConsumerDatas.get(name);
                }
            }
        } else {
            return monitorConsumerDatas.get(name);
        }
    }

    public static Collection<MonitorData> getMonitorConsumerDatas() {
        return monitorConsumerDatas.values();
    }

    /**
     * Same create-once lookup as getMonitorConsumerData, applied to the provider registry.
     */
    public static ProviderMonitorData getMonitorProviderData(String application, String interfaceName,
                                                                     String functionName, String functionDesc) {

        //统计key由应用名和方法名组成
        String name = KeyGenerator.generate(application, functionName);

        if (!monitorProviderDatas.containsKey(name)) {
            synchronized (monitorProviderDatas) {
                if (!monitorProviderDatas.containsKey(name)) {
                    ProviderMonitorData monitorData = new ProviderMonitorData();
                    monitorData.setName(name);
                    monitorData.setApplication(application);
                    monitorData.setParent(ConfigUtils.getAppName());
                    monitorData.setFunctionName(functionName);
                    monitorData.setFunctionDesc(functionDesc);
                    monitorData.setInterfaceName(interfaceName);

                    monitorProviderDatas.put(name, monitorData);
                    return monitorData;
                } else {
                    return monitorProviderDatas.get(name);
                }
            }
        } else {
            return monitorProviderDatas.get(name);
        }
    }

    public static Collection<ProviderMonitorData> getMonitorProviderDatas() {
        return monitorProviderDatas.values();
    }


    public static Map<String, MonitorData> copyMonitorConsumerDatas(boolean resetTime) {
        return copyMonitorDatas(monitorConsumerDatas, resetTime);
    }

    public static Map<String, ProviderMonitorData> copyMonitorProviderDatas(boolean resetTime) {
        return copyProviderMonitorDatas(monitorProviderDatas, resetTime);
    }

    /**
     * Clones every entry into a new HashMap with the same keys. The clone is taken before
     * refreshTime(-1), so with resetTime the copy keeps the interval values that the source then
     * loses; counters are never reset and stay cumulative.
     */
    public static Map<String, MonitorData> copyMonitorDatas(Map<String, MonitorData> monitorDatas,
                                                                            boolean resetTime) {
        Map<String, MonitorData> map = new HashMap<>();

        for (Map.Entry<String, MonitorData> entry : monitorDatas.entrySet()) {
            MonitorData monitorData = entry.getValue();
            map.put(entry.getKey(), monitorData.clone());

            if (resetTime) {
                monitorData.refreshTime(-1);
            }
        }

        return map;
    }

    /**
     * Provider counterpart of copyMonitorDatas, with the same clone-then-reset order.
     */
    public static Map<String, ProviderMonitorData> copyProviderMonitorDatas(Map<String, ProviderMonitorData> monitorDatas,
                                                                            boolean resetTime) {
        Map<String, ProviderMonitorData> map = new HashMap<>();

        for (Map.Entry<String, ProviderMonitorData> entry : monitorDatas.entrySet()) {
            ProviderMonitorData monitorData = entry.getValue();
            map.put(entry.getKey(), monitorData.clone());

            if (resetTime) {
                monitorData.refreshTime(-1);
            }
        }

        return map;
    }

}
