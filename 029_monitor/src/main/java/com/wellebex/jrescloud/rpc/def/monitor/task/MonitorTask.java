/*
 * Periodically turns the cumulative registries in MonitorStat into per-interval statistics. Each
 * run snapshots the live data, clones that snapshot, and subtracts the previous run's snapshot
 * from the clone. It publishes the result with the interval's start and end times for readers
 * through the getters. The previous snapshot is the only data carried between runs.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.wellebex.jrescloud.common.util.DateUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 
 * @description 调度任务，用于定时统计收集数据
 *
 */
public class MonitorTask {

    private static final Log                    logger                      = LogFactory.getLog(MonitorTask.class);

    /**
     * Snapshot from the previous successful run; while null, the first run reports full cumulative
     * counts.
     */
    private Map<String, MonitorData>      lastMonitorConsumerDatas    = null;

    private Map<String, ProviderMonitorData> lastMonitorProviderDatas    = null;

    /**
     * Latest published result, holding deltas and interval times; null before the first successful
     * run.
     */
    private Map<String, MonitorData>      intervalMonitorConsumerDatas    = null;

    private Map<String, ProviderMonitorData> intervalMonitorProviderDatas    = null;

    /**
     * Both start at construction time; each run moves the old end to the start and its own time to
     * the end.
     */
    private String                              statStartTime           = DateUtils.getDateStringNow();

    private String                              statEndTime             = DateUtils.getDateStringNow();

    /**
     * Spring runs this at a fixed rate taken from rpc.monitor.collect.interval, 5000 ms when
     * unset.
     */
    @Scheduled(fixedRateString = "${rpc.monitor.collect.interval:5000}")
    public void stat() {
        try {

            // The reset clears the live entries' interval fields, so each snapshot holds durations
            // since the previous run while counters stay cumulative.
            Map<String, MonitorData> monitorConsumerDatas = MonitorStat.copyMonitorConsumerDatas(true);
            Map<String, ProviderMonitorData> monitorProviderDatas = MonitorStat.copyMonitorProviderDatas(true);

            String endTime = DateUtils.getDateStringNow();

            // A second copy is needed because minus overwrites counters: the interval copy takes
            // the deltas while the snapshot keeps cumulative counts for the next run. The reset
            // clears only the snapshot's interval fields, which minus never reads from its
            // argument.
            Map<String, MonitorData> intervalConsumerDatas = MonitorStat
                .copyMonitorDatas(monitorConsumerDatas, true);
            Map<String, ProviderMonitorData> intervalProviderDatas = MonitorStat
                    .copyProviderMonitorDatas(monitorProviderDatas, true);

            if (lastMonitorConsumerDatas != null) {
                for (Map.Entry<String, MonitorData> entry : intervalConsumerDatas.entrySet()) {
                    MonitorData monitorData = entry.getValue();
                    // A function first seen in this run has no earlier entry, so get returns null
                    // and its full counts are reported, e.g. 12 successes stay 12.
                    monitorData.minus(lastMonitorConsumerDatas.get(entry.getKey()));
                }
            } else {
                for (Map.Entry<String, MonitorData> entry : intervalConsumerDatas.entrySet()) {
                    MonitorData monitorData = entry.getValue();
                    monitorData.minus(null);
                }
            }

            if (lastMonitorProviderDatas != null) {
                for (Map.Entry<String, ProviderMonitorData> entry : intervalProviderDatas.entrySet()) {
                    ProviderMonitorData monitorData = entry.getValue();
                    monitorData.minus(lastMonitorProviderDatas.get(entry.getKey()));
                }
            } else {
                for (Map.Entry<String, ProviderMonitorData> entry : intervalProviderDatas.entrySet()) {
                    ProviderMonitorData monitorData = entry.getValue();
                    monitorData.minus(null);
                }
            }

            // State changes only after both registries are processed. If anything above throws,
            // the previous snapshot and times remain, and the next run takes its deltas against
            // them.
            lastMonitorConsumerDatas = monitorConsumerDatas;
            lastMonitorProviderDatas = monitorProviderDatas;
            intervalMonitorConsumerDatas = intervalConsumerDatas;
            intervalMonitorProviderDatas = intervalProviderDatas;

            statStartTime = statEndTime;
            statEndTime = endTime;
        } catch (Exception e) {
            logger.error("监控统计异常！", e);
        }
    }

    public Map<String, MonitorData> getIntervalMonitorConsumerDatas() {
        return intervalMonitorConsumerDatas;
    }

    public void setIntervalMonitorConsumerDatas(Map<String, MonitorData> intervalMonitorConsumerDatas) {
        this.intervalMonitorConsumerDatas = intervalMonitorConsumerDatas;
    }

    public Map<String, ProviderMonitorData> getIntervalMonitorProviderDatas() {
        return intervalMonitorProviderDatas;
    }

    public void setIntervalMonitorProviderDatas(Map<String, ProviderMonitorData> intervalMonitorProviderDatas) {
        this.intervalMonitorProviderDatas = intervalMonitorProviderDatas;
    }

    public String getStatStartTime() {
        return statStartTime;
    }

    public void setStatStartTime(String statStartTime) {
        this.statStartTime = statStartTime;
    }

    public String getStatEndTime() {
        return statEndTime;
    }

    public void setStatEndTime(String statEndTime) {
        this.statEndTime = statEndTime;
    }

}
