/*
 * Turns the ever-growing counters in MqStat into per-interval figures on a fixed-rate schedule.
 * Each run snapshots the live maps, which also clears their timing so the next interval starts
 * empty. It then subtracts the previous snapshot's counts from a second copy and keeps both, the
 * snapshot for the next run and the difference for the getters.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.monitor.data.MqMonitorData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 监控统计类
 */
public class MqMonitorTask {
    private static final Logger logger = LoggerFactory.getLogger(MqMonitorTask.class);

    /**
     * Cumulative snapshots from the previous run; null until a first run completes, so the first
     * interval reports totals since startup.
     */
    private Map<String, MqMonitorData> lastMonitorConsumerDatas = null;
    private Map<String, MqMonitorData> lastMonitorPublisherDatas = null;
    private Map<String, MqMonitorData> intervalMonitorConsumerDatas = null;
    private Map<String, MqMonitorData> intervalMonitorPublisherDatas = null;


    /**
     * 计算每隔一个时间间隔的回调数据
     */
    @Scheduled(fixedRateString = "${hs.mq.monitor.collect.interval:5000}")
    public void stat(){
        try{
            Map<String, MqMonitorData> monitorConsumerDatas = MqStat.copyMonitorConsumerDatas(true);
            Map<String, MqMonitorData> monitorPublisherDatas = MqStat.copyMonitorPublisherDatas(true);

            // A second copy is needed because minus rewrites counts in place while the snapshot
            // must stay cumulative for the next run. Example: 10 successes last run and 15 now
            // with a total time of 50 give 5 successes and an average of 10.
            Map<String, MqMonitorData> intervalConsumerDatas = MqStat.copyMonitorDatas(monitorConsumerDatas,false);
            Map<String, MqMonitorData> intervalPublisherDatas = MqStat.copyMonitorDatas(monitorPublisherDatas,false);
            if (this.lastMonitorConsumerDatas != null) {
                for (Map.Entry<String,MqMonitorData> entry : intervalConsumerDatas.entrySet()) {
                    // An instance first seen this interval has no previous entry, so minus leaves
                    // its counts cumulative and its average uncomputed.
                    entry.getValue().minus(this.lastMonitorConsumerDatas.get(entry.getKey()));
                }
            }
            if (this.lastMonitorPublisherDatas != null) {
                for (Map.Entry<String,MqMonitorData> entry : intervalPublisherDatas.entrySet()) {
                    entry.getValue().minus(this.lastMonitorPublisherDatas.get(entry.getKey()));
                }
            }

            this.lastMonitorConsumerDatas = monitorConsumerDatas;
            this.lastMonitorPublisherDatas = monitorPublisherDatas;
            this.intervalMonitorConsumerDatas = intervalConsumerDatas;
            this.intervalMonitorPublisherDatas = intervalPublisherDatas;
        }catch (Exception e){
            // On an exception the fields keep the previous run's maps, so the getters go on
            // returning the last good interval.
            logger.error("监控统计异常！",e);
        }
    }

    public MqMonitorTask() {

    }

    public Map<String, MqMonitorData> getIntervalMonitorConsumerDatas(){
        return intervalMonitorConsumerDatas;
    }

    public void setIntervalMonitorConsumerDatas(Map<String, MqMonitorData> intervalMonitorConsumerDatas) {
        this.intervalMonitorConsumerDatas = intervalMonitorConsumerDatas;
    }

    public Map<String, MqMonitorData> getIntervalMonitorPublisherDatas(){
        return this.intervalMonitorPublisherDatas;
    }

    public void setIntervalMonitorPublisherDatas(Map<String, MqMonitorData> intervalMonitorPublisherDatas) {
        this.intervalMonitorPublisherDatas = intervalMonitorPublisherDatas;
    }
}
