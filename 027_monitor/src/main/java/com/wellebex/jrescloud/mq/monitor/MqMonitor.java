/*
 * Counts the outcome of each publish and consume on the mqMonitorExecutor pool, against
 * per-instance counters taken from MqStat; a null errorCode means success, any other value a
 * failure.
 */
package com.wellebex.jrescloud.mq.monitor;

import com.wellebex.jrescloud.mq.monitor.data.MqMonitorData;

import org.springframework.scheduling.annotation.Async;

public class MqMonitor implements AsyncStatMonitor {
    @Async("mqMonitorExecutor")
    public void statPublishData(String instanceId,String errorCode,Long newTime){
        MqMonitorData monitorData = MqStat.getMonitorPublisherData(instanceId);
        if (errorCode == null) {
            monitorData.incrementAndGetSuccess();
            // Only successes feed the timing; newTime must be non-null here, and -1 would clear
            // the interval instead of recording a sample.
            monitorData.refreshTime(newTime);
        } else {
            monitorData.incrementAndGetFailure();
        }
    }

    @Async("mqMonitorExecutor")
    public void statConsumerData(String instanceId,String errorCode,Long newTime){
        MqMonitorData monitorData = MqStat.getMonitorConsumerData(instanceId);
        if (errorCode == null) {
            monitorData.incrementAndGetSuccess();
            monitorData.refreshTime(newTime);
        } else {
            monitorData.incrementAndGetFailure();
        }
    }
}
