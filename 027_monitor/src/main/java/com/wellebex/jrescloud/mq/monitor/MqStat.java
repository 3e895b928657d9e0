/*
 * Holds the process-wide counters, one MqMonitorData per instance id for consumers and one for
 * publishers, in static concurrent maps written by MqMonitor and read by MqMonitorTask. Entries
 * are created on first use and never removed. The copy methods hand out clones so readers can
 * compute without disturbing live counts, and getMonitorView renders the cumulative counts as
 * plain maps.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.monitor.data.MqMonitorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MqStat {
    private static Map<String, MqMonitorData> monitorConsumerDatas = new ConcurrentHashMap<>();
    private static Map<String, MqMonitorData> monitorPublisherDatas = new ConcurrentHashMap<>();

    /**
     * The containsKey check is a fast path; since entries are never removed, once present the
     * final get cannot return null.
     */
    public static MqMonitorData getMonitorConsumerData(String instanceId) {
        if (!monitorConsumerDatas.containsKey(instanceId)) {
            MqMonitorData monitorData = new MqMonitorData();
            monitorData.setInstanceId(instanceId);
            // the first uses of an id may race (the stats run on a pool): one entry wins
            MqMonitorData raced = monitorConsumerDatas.putIfAbsent(instanceId, monitorData);
            return raced == null ? monitorData : raced;
        }
        return monitorConsumerDatas.get(instanceId);
    }

    /**
     * Returns the map's live values view rather than a copy; iteration is weakly consistent with
     * concurrent additions.
     */
    public static Collection<MqMonitorData> getMonitorConsumerDatas() {
        return monitorConsumerDatas.values();
    }

    public static MqMonitorData getMonitorPublisherData(String instanceId) {
        if (!monitorPublisherDatas.containsKey(instanceId)) {
            MqMonitorData monitorData = new MqMonitorData();
            monitorData.setInstanceId(instanceId);
            // the first uses of an id may race (the stats run on a pool): one entry wins
            MqMonitorData raced = monitorPublisherDatas.putIfAbsent(instanceId, monitorData);
            return raced == null ? monitorData : raced;
        }
        return monitorPublisherDatas.get(instanceId);
    }

    public static Collection<MqMonitorData> getMonitorPublisherDatas() {
        return monitorPublisherDatas.values();
    }

    public static Map<String, MqMonitorData> copyMonitorConsumerDatas(boolean resetTime){
        return copyMonitorDatas(monitorConsumerDatas,resetTime);
    }

    public static Map<String, MqMonitorData> copyMonitorPublisherDatas(boolean resetTime){
        return copyMonitorDatas(monitorPublisherDatas,resetTime);
    }

    /**
     * Clones every entry into a new HashMap. With resetTime the original's timing is cleared right
     * after its clone is taken, so the clone keeps this interval's max, min and total while the
     * live entry starts the next interval empty; counters are never reset.
     */
    public static Map<String, MqMonitorData> copyMonitorDatas(Map<String, MqMonitorData> monitorDatas,boolean resetTime) {
        Map<String, MqMonitorData> map = new HashMap<>();
		
		for(Map.Entry<String,MqMonitorData> entry:monitorDatas.entrySet()){
            MqMonitorData monitorData = entry.getValue();
            map.put(entry.getKey(),monitorData.clone());
            if (resetTime) {
                //复制完成后清除时间周期内的数据
                monitorData.refreshTime(-1L);
            }
        }

        return map;
    }

    /** The counters of every consumer and publisher, as the monitor endpoints answer them. */
    public static Map<String,Object> getMonitorView(){
        // A LinkedHashMap keeps consumers ahead of publishers in the output.
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("consumers", getList(getMonitorConsumerDatas()));
        result.put("publishers", getList(getMonitorPublisherDatas()));
        return result;
    }

    private static List<Map<String,Object>> getList(Collection<MqMonitorData> datas){
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        for (MqMonitorData md : datas) {
            Map<String,Object> map = new HashMap<>();
            // Counts here are the cumulative totals from the live entries, not the per-interval
            // figures, and failureMap is always empty.
            map.put("instanceId", md.getInstanceId());
            map.put("success", md.getSuccess().longValue());
            map.put("failure", md.getFailure().longValue());
            map.put("failureMap", Collections.emptyMap());
            list.add(map);
        }
        return list;
    }
}
