/*
 * Per-instance statistics: atomic success and failure counters plus timing for the current
 * interval. refreshTime folds each new sample into max, min and total, clone gives an independent
 * copy, and minus turns a cumulative copy into the change since an earlier one and derives the
 * average from it. MqStat owns the live instances; the task works on clones.
 */
package com.wellebex.jrescloud.mq.monitor.data;

import java.util.concurrent.atomic.AtomicLong;

public class MqMonitorData {
    private String instanceId;
    private AtomicLong success = new AtomicLong();
    private AtomicLong failure = new AtomicLong();

    /**
     * Timing fields are null when no sample has arrived since the last reset; unlike the counters
     * they are plain fields, not atomics.
     */
    private Long intervalMaxTime;
    private Long intervalMinTime;
    //总时间
    private Long intervalTotalTime;
    //平均时间
    private Long intervalAvgTime;

    public AtomicLong getSuccess() {
        return success;
    }

    public AtomicLong getFailure() {
        return failure;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Long getIntervalMaxTime() {
        return intervalMaxTime;
    }

    public void setIntervalMaxTime(Long intervalMaxTime) {
        this.intervalMaxTime = intervalMaxTime;
    }

    public Long getIntervalMinTime() {
        return intervalMinTime;
    }

    public void setIntervalMinTime(Long intervalMinTime) {
        this.intervalMinTime = intervalMinTime;
    }

    public Long getIntervalTotalTime() {
        return intervalTotalTime;
    }

    public void setIntervalTotalTime(Long intervalTotalTime) {
        this.intervalTotalTime = intervalTotalTime;
    }

    public Long getIntervalAvgTime() {
        return intervalAvgTime;
    }

    public void setIntervalAvgTime(Long intervalAvgTime) {
        this.intervalAvgTime = intervalAvgTime;
    }

    /**
     * -1 is a reset sentinel that clears all four timing fields; any other value is a sample.
     * Samples 30 then 10 give max 30, min 10, total 40. The average is left untouched here and
     * only minus sets it.
     */
    public void refreshTime(long newTime) {
        if (newTime == -1l) {
            this.intervalMaxTime = null;
            this.intervalTotalTime = null;
            this.intervalMinTime = null;
            this.intervalAvgTime = null;
        } else {
            if (this.intervalMaxTime == null || this.intervalMaxTime < newTime) {
                this.intervalMaxTime = newTime;
            }
            if (this.intervalMinTime == null || this.intervalMinTime > newTime) {
                this.intervalMinTime = newTime;
            }
            if (this.intervalTotalTime == null) {
                this.intervalTotalTime = newTime;
            } else {
                this.intervalTotalTime = this.intervalTotalTime + newTime;
            }

        }
    }

    @Override
    public MqMonitorData clone() {
        // The new instance has its own AtomicLongs, so minus on the clone never changes the live
        // counters; null timing fields are skipped and stay null.
        MqMonitorData data = new MqMonitorData();
        data.setInstanceId(this.instanceId);
        data.getSuccess().set(this.getSuccess().longValue());
        data.getFailure().set(this.getFailure().longValue());
        if (this.getIntervalAvgTime() != null) {
            data.setIntervalAvgTime(this.getIntervalAvgTime());
        }
        if (this.getIntervalMinTime() != null) {
            data.setIntervalMinTime(this.getIntervalMinTime());
        }
        if (this.getIntervalMaxTime() != null) {
            data.setIntervalMaxTime(this.getIntervalMaxTime());
        }
        if (this.getIntervalTotalTime() != null) {
            data.setIntervalTotalTime(this.getIntervalTotalTime());
        }

        return data;
    }

    public long incrementAndGetSuccess() {
        return success.incrementAndGet();
    }

    public long incrementAndGetFailure() {
        return failure.incrementAndGet();
    }

    /**
     * A null argument changes nothing, not even the average. Otherwise counts become this minus
     * the argument, and the average is total time divided by the new success count in integer
     * division: 52 over 5 successes gives 10. With no new successes or no timing the average is
     * null.
     */
    public void minus(MqMonitorData monitorData){
        if(monitorData!=null){
            long successMinus = this.getSuccess().get() - monitorData.getSuccess().get();
            long failureMinus = this.getFailure().get() - monitorData.getFailure().get();
            this.getSuccess().set(successMinus);
            this.getFailure().set(failureMinus);

            if (successMinus > 0 && this.intervalTotalTime != null) {
                this.intervalAvgTime = this.intervalTotalTime / successMinus;
            }else{
                this.intervalAvgTime=null;
            }
        }
    }
}
