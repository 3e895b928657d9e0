/*
 * Holds the running call statistics for one monitored function: success and failure counters,
 * failures broken down by code string, and call durations tracked both over the object's lifetime
 * and over the current interval. Callers bump the counters through the incrementAndGet methods and
 * pass each duration to refreshTime. A collector clones the object and calls refreshTime(-1) on
 * the live one to start a new interval. It then calls minus on a copy with the previous snapshot,
 * which turns cumulative counters into per-interval deltas and computes the interval average.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * @description 监控信息
 * 
 */
public class MonitorData {

    private String       name;

    private String       application;

    /**
     * Set by MonitorStat to the local application name when the entry is created.
     */
    private String       parent;

    @JsonProperty("functionName")
    private String       functionName;

    @JsonProperty("functionDesc")
    private String       functionDesc;

    @JsonProperty("interfaceName")
    private String       interfaceName;

    /**
     * 成功调用次数
     */
    private AtomicLong   success = new AtomicLong(0);

    /**
     * 失败调用总次数
     */
    private AtomicLong   failure = new AtomicLong(0);

    /**
     * 业务异常失败调用总次数
     */
    @JsonProperty("bizFailure")
    private AtomicLong   bizFailure = new AtomicLong(0);

    /**
     * 系统异常失败调用总次数
     */
    @JsonProperty("sysFailure")
    private AtomicLong   sysFailure = new AtomicLong(0);

    /**
     * 间隔时间
     */
    @JsonProperty("intervalMaxTime")
    private Long         intervalMaxTime;

    /**
     * The interval fields stay null until the first refreshTime after a reset, so null means no
     * timed call in the current interval.
     */
    @JsonProperty("intervalMinTime")
    private Long         intervalMinTime;

    @JsonProperty("intervalTotalTime")
    private Long         intervalTotalTime;

    /**
     * refreshTime never sets this; only minus does, by dividing intervalTotalTime by the success
     * delta.
     */
    @JsonProperty("intervalAvgTime")
    private Long         intervalAvgTime;

    /**
     * 调用的总时间
     */
    @JsonProperty("maxTime")
    private Long         maxTime;

    /**
     * refreshTime(-1) leaves minTime, maxTime and totalTime untouched, so they span every timed
     * call since creation.
     */
    @JsonProperty("minTime")
    private Long         minTime;

    @JsonProperty("totalTime")
    private Long         totalTime;

    /**
     * 失败调用细分
     */
    @JsonProperty("failureMap")
    private Map<String, AtomicLong> failureMap = new HashMap<>();

    /**
     * Pre-seeds a fixed set of failure codes with zero counters, so every instance and every clone
     * carries them before any failure occurs. Other codes are added on first use by
     * incrementAndGetFailure.
     */
    public MonitorData() {
        failureMap.put("2147483647", new AtomicLong(0)); //2147483647错误码对应Integer的最大值
        failureMap.put("-1", new AtomicLong(0));
        failureMap.put("-2", new AtomicLong(0));
        failureMap.put("-3", new AtomicLong(0));
        failureMap.put("-4", new AtomicLong(0));
        failureMap.put("-5", new AtomicLong(0));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public AtomicLong getSuccess() {
        return success;
    }

    public String getFunctionDesc() {
        return functionDesc;
    }

    public void setFunctionDesc(String functionDesc) {
        this.functionDesc = functionDesc;
    }

    public long incrementAndGetSuccess() {
        try {
            return success.incrementAndGet();
        } catch (Exception e) {
            e.printStackTrace();

            return success.getAndSet(0);
        }
    }

    public AtomicLong getFailure() {
        return failure;
    }

    /**
     * Counts one failure under the given code and in the total failure counter, and returns the
     * new total; bizFailure and sysFailure are counted separately by their own methods. An unseen
     * code gets a counter starting at 1, so two failures with code "7" leave failureMap["7"] at 2
     * and raise failure by 2.
     */
    public long incrementAndGetFailure(String code) {
        try {
            AtomicLong atomicInteger = failureMap.get(code);
            try {
                if (atomicInteger == null) {
                    failureMap.put(code, new AtomicLong(1));
                } else {
                    atomicInteger.incrementAndGet();
                }
            } catch (Exception e) {
                e.printStackTrace();
                atomicInteger.getAndSet(0);
            }
            return failure.incrementAndGet();
        } catch (Exception e) {
            e.printStackTrace();
            return failure.getAndSet(0);
        }

    }

    public Map<String, AtomicLong> getFailureMap() {
        return failureMap;
    }

    public AtomicLong getBizFailure() {
        return bizFailure;
    }

    public long incrementAndGetBizFailure() {
        // At Long.MAX_VALUE the counter is first reset to 0, so the increment yields 1 instead of
        // wrapping to Long.MIN_VALUE; at any other value the compareAndSet does nothing.
        bizFailure.compareAndSet(Long.MAX_VALUE, 0);
        return bizFailure.incrementAndGet();
    }

    public AtomicLong getSysFailure() {
        return sysFailure;
    }

    public long incrementAndGetSysFailure() {
        // Same wrap guard as incrementAndGetBizFailure.
        sysFailure.compareAndSet(Long.MAX_VALUE, 0);
        return sysFailure.incrementAndGet();
    }

    /**
     * Adds one duration to both the lifetime and the interval min, max and total. The value -1
     * instead clears the four interval fields to start a new interval and keeps the lifetime ones.
     */
    public void refreshTime(long newTime) {
        if (newTime == -1) {
            intervalMaxTime = null;
            intervalTotalTime = null;
            intervalMinTime = null;
            intervalAvgTime = null;
        } else {
            if (maxTime == null || maxTime < newTime) {
                maxTime = newTime;
            }

            if (minTime == null || minTime > newTime) {
                minTime = newTime;
            }

            if (totalTime == null) {
                totalTime = newTime;
            } else {
                try {
                    totalTime = totalTime + newTime;

                    // An overflowing sum wraps negative, and subtracting Long.MIN_VALUE then
                    // adding 1 yields the amount by which the true sum exceeded Long.MAX_VALUE.
                    // Example: Long.MAX_VALUE plus 5 wraps to Long.MIN_VALUE + 4, which becomes 4
                    // + 1 = 5.
                    if (totalTime < 0) {
                        totalTime = (totalTime - Long.MIN_VALUE) + 1;
                    }
                } catch (Exception e) {
                    totalTime = newTime;
                }
            }

            if (intervalMaxTime == null || intervalMaxTime < newTime) {
                intervalMaxTime = newTime;
            }

            if (intervalMinTime == null || intervalMinTime > newTime) {
                intervalMinTime = newTime;
            }

            if (intervalTotalTime == null) {
                intervalTotalTime = newTime;
            } else {
                try {
                    intervalTotalTime = intervalTotalTime + newTime;

                    // Same overflow restart as for totalTime, applied to the interval sum.
                    if (intervalTotalTime < 0) {
                        intervalTotalTime = (intervalTotalTime - Long.MIN_VALUE) + 1;
                    }

                } catch (Exception e) {
                    intervalTotalTime = newTime;
                }
            }
        }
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

    public Long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Long maxTime) {
        this.maxTime = maxTime;
    }

    public Long getMinTime() {
        return minTime;
    }

    public void setMinTime(Long minTime) {
        this.minTime = minTime;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    @Override
    public MonitorData clone() {
        MonitorData monitorData = new MonitorData();
        monitorData.setName(name);
        monitorData.setApplication(application);
        monitorData.setParent(parent);
        monitorData.setFunctionName(functionName);
        monitorData.setInterfaceName(interfaceName);
        monitorData.setFunctionDesc(functionDesc);
        monitorData.getSuccess().set(this.getSuccess().get());
        monitorData.getFailure().set(this.getFailure().get());
        monitorData.getBizFailure().set(this.getBizFailure().get());
        monitorData.getSysFailure().set(this.getSysFailure().get());

        // The new instance starts with null interval fields, so skipping null values keeps them
        // null as in the source.
        if (this.getIntervalAvgTime() != null) {
            monitorData.setIntervalAvgTime(this.getIntervalAvgTime());
        }
        if (this.getIntervalMinTime() != null) {
            monitorData.setIntervalMinTime(this.getIntervalMinTime());
        }
        if (this.getIntervalMaxTime() != null) {
            monitorData.setIntervalMaxTime(this.getIntervalMaxTime());
        }
        if (this.getIntervalTotalTime() != null) {
            monitorData.setIntervalTotalTime(this.getIntervalTotalTime());
        }
        monitorData.setMaxTime(this.getMaxTime());
        monitorData.setMinTime(this.getMinTime());
        monitorData.setTotalTime(this.getTotalTime());

        // These puts overwrite the constructor's pre-seeded zero counters for the same codes and
        // add codes seen only in this instance.
        for (Map.Entry<String, AtomicLong> entry : this.getFailureMap().entrySet()) {
            monitorData.getFailureMap().put(entry.getKey(), new AtomicLong(entry.getValue().get()));
        }
        return monitorData;
    }

    /**
     * Replaces the counters with deltas against an earlier snapshot and sets intervalAvgTime; time
     * fields are not subtracted. With null, nothing is subtracted and the average uses the full
     * success count.
     */
    public void minus(MonitorData monitorData) {
        long successMinus = this.getSuccess().get();
        if (monitorData != null) {

            successMinus = this.getSuccess().get() - monitorData.getSuccess().get();
            long failureMinus = this.getFailure().get() - monitorData.getFailure().get();
            long bizFailureMinus = this.getBizFailure().get() - monitorData.getBizFailure().get();
            long sysFailureMinus = this.getSysFailure().get() - monitorData.getSysFailure().get();

            this.getSuccess().set(successMinus);
            this.getFailure().set(failureMinus);
            this.getBizFailure().set(bizFailureMinus);
            this.getSysFailure().set(sysFailureMinus);

            // Only codes present in both maps are subtracted: a code new since the snapshot keeps
            // its full count, and a code found only in the snapshot is ignored. Replacing the
            // value of an existing key is not a structural change to the HashMap, so the put is
            // allowed during this iteration.
            for (Map.Entry<String, AtomicLong> entry : this.getFailureMap().entrySet()) {
                AtomicLong failure = monitorData.getFailureMap().get(entry.getKey());
                if (failure != null) {
                    this.getFailureMap().put(entry.getKey(), new AtomicLong(entry.getValue().get() - failure.get()));
                }
            }
        }

        // Integer division of the interval's summed duration by its success count, e.g. 900 over 4
        // successes gives 225. With no successes or no timed call in the interval, the average is
        // null and no division by zero occurs.
        if (successMinus > 0 && intervalTotalTime != null) {
            intervalAvgTime = intervalTotalTime / successMinus;
        } else {
            intervalAvgTime = null;
        }
    }
}
