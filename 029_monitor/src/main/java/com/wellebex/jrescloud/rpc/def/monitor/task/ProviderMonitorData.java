/*
 * Accumulates latency and queue-wait statistics for a provider on top of the counters and time
 * fields inherited from MonitorData, and derives per-interval figures from them. Each sample feeds
 * refreshTime for execution time and refreshQueueWaitTime for queue wait. Both update lifetime
 * max, min and total as well as interval fields, and total counts calls for the queue-wait
 * average. clone takes a snapshot, and minus subtracts another instance's counters, such as an
 * earlier clone, from this one's to turn cumulative counts into interval deltas and compute the
 * interval averages. refreshTime(-1) clears every interval field so the next interval starts from
 * null.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 服务监控数据
 */
public class ProviderMonitorData extends MonitorData {

	/**
	 * Call counter, used as the divisor for queueWaitAvgTime and as the interval call count in
	 * minus; kept out of JSON output, as is its getter.
	 */
	@JsonIgnore
	private AtomicLong total = new AtomicLong(0);

	// 排队等待 最大时间
	@JsonProperty("intervalQueueWaitMaxTime")
	private Long intervalQueueWaitMaxTime;
	// 排队等待 最小时间
	@JsonProperty("intervalQueueWaitMinTime")
	private Long intervalQueueWaitMinTime;
	// 排队等待 总时间
	@JsonProperty("intervalQueueWaitTotalTime")
	private Long intervalQueueWaitTotalTime;
	// 排队等待 平均时间
	@JsonProperty("intervalQueueWaitAvgTime")
	private Long intervalQueueWaitAvgTime;

	// 排队等待 最大时间
	@JsonProperty("queueWaitMaxTime")
	private Long queueWaitMaxTime;
	// 排队等待 最小时间
	@JsonProperty("queueWaitMinTime")
	private Long queueWaitMinTime;
	// 排队等待 总时间
	@JsonProperty("queueWaitTotalTime")
	private Long queueWaitTotalTime;
	// 排队等待 平均时间
	@JsonProperty("queueWaitAvgTime")
	private Long queueWaitAvgTime;

	@JsonIgnore
	public AtomicLong getTotal() {
		return total;
	}


	public Long getQueueWaitMaxTime() {
		return queueWaitMaxTime;
	}

	public void setQueueWaitMaxTime(Long queueWaitMaxTime) {
		this.queueWaitMaxTime = queueWaitMaxTime;
	}

	public Long getQueueWaitMinTime() {
		return queueWaitMinTime;
	}

	public void setQueueWaitMinTime(Long queueWaitMinTime) {
		this.queueWaitMinTime = queueWaitMinTime;
	}

	public Long getQueueWaitTotalTime() {
		return queueWaitTotalTime;
	}

	public void setQueueWaitTotalTime(Long queueWaitTotalTime) {
		this.queueWaitTotalTime = queueWaitTotalTime;
	}

	public Long getQueueWaitAvgTime() {
		return queueWaitAvgTime;
	}

	public void setQueueWaitAvgTime(Long queueWaitAvgTime) {
		this.queueWaitAvgTime = queueWaitAvgTime;
	}

	/**
	 * Atomically adds one to total and returns the new count, which later divides
	 * queueWaitTotalTime in refreshQueueWaitTime.
	 */
	public long incrementAndGetTotal() {
		try {
			return total.incrementAndGet();
		} catch (Exception e) {
			e.printStackTrace();
			return total.getAndSet(0);
		}
	}

        /**
         * Folds one queue-wait sample into the lifetime and interval max, min and total; a null
         * sample changes nothing. A null max or min means no sample yet, so the first sample sets
         * both, e.g. samples 5 then 3 leave max 5, min 3, total 8. Only the lifetime average is
         * recomputed here; the interval average is set in minus.
         */
        public void refreshQueueWaitTime(Long newTime) {
                if (null == newTime) {
		 	return;
		}

		if (null == queueWaitMaxTime || queueWaitMaxTime < newTime) {
			queueWaitMaxTime = newTime;
		}

		if (null == queueWaitMinTime || queueWaitMinTime > newTime) {
			queueWaitMinTime = newTime;
		}

		if (null == queueWaitTotalTime) {
			queueWaitTotalTime = newTime;
		} else {
			try {
				queueWaitTotalTime += newTime;
				if (queueWaitTotalTime < 0) {
					// If the sum has wrapped negative it is shifted by -Long.MIN_VALUE + 1, e.g. a
					// wrapped sum of Long.MIN_VALUE + 5 becomes 6.
					queueWaitTotalTime = queueWaitTotalTime - Long.MIN_VALUE + 1;
				}
			} catch (Exception e) {
			// 溢出即重置，只统计部分
				queueWaitTotalTime = newTime;
			}
		}

		try {
			// Divides by the call count, e.g. total wait 300 over 3 calls gives 100; with total at
			// zero the division throws ArithmeticException and the average becomes null. Calling
			// incrementAndGetTotal before this method puts the current call into the count.
			queueWaitAvgTime = queueWaitTotalTime / getTotal().get();
		} catch (Exception e) {
			queueWaitAvgTime = null;
		}


		if (null == intervalQueueWaitMaxTime || intervalQueueWaitMaxTime < newTime) {
			intervalQueueWaitMaxTime = newTime;
		}

		if (null == intervalQueueWaitMinTime || intervalQueueWaitMinTime > newTime) {
			intervalQueueWaitMinTime = newTime;
		}

		if (null == intervalQueueWaitTotalTime) {
			intervalQueueWaitTotalTime = newTime;
		} else {
			try {
				intervalQueueWaitTotalTime += newTime;
				if (intervalQueueWaitTotalTime < 0) {
					intervalQueueWaitTotalTime = intervalQueueWaitTotalTime - Long.MIN_VALUE + 1;
				}
			} catch (Exception e) {
			// 溢出即重置，只统计部分
				intervalQueueWaitTotalTime = newTime;
			}
		}

        }

	@Override
	public void refreshTime(long newTime) {
		if (newTime == -1) {
			setIntervalMaxTime(null);
			setIntervalTotalTime(null);
			setIntervalMinTime(null);
			setIntervalAvgTime(null);

			intervalQueueWaitMaxTime = null;
			intervalQueueWaitTotalTime = null;
			intervalQueueWaitMinTime = null;
			intervalQueueWaitAvgTime = null;
		} else {
			Long maxTime = getMaxTime();
			if (null == maxTime || maxTime < newTime) {
				setMaxTime(newTime);
			}

			Long minTime = getMinTime();
			if (null == minTime || minTime > newTime) {
				setMinTime(newTime);
			}

			Long totalTime = getTotalTime();
			if (null == totalTime) {
				setTotalTime(newTime);
			} else {
				try {
					totalTime += newTime;
					if (totalTime < 0) {
						// Same wrap handling as in refreshQueueWaitTime: a negative sum is shifted
						// by -Long.MIN_VALUE + 1.
						totalTime = totalTime - Long.MIN_VALUE + 1;
					}
					setTotalTime(totalTime);
				} catch (Exception e) {
					// 溢出即重置，只统计部分
					setTotalTime(newTime);
				}
			}

			Long intervalMaxTime = getIntervalMaxTime();
			if (null == intervalMaxTime || intervalMaxTime < newTime) {
				setIntervalMaxTime(newTime);
			}

			Long intervalMinTime = getIntervalMinTime();
			if (null == intervalMinTime || intervalMinTime > newTime) {
				setIntervalMinTime(newTime);
			}

			Long intervalTotalTime = getIntervalTotalTime();
			if (null == intervalTotalTime) {
				setIntervalTotalTime(newTime);
			} else {
				try {
					intervalTotalTime += newTime;
					if (intervalTotalTime < 0) {
						intervalTotalTime = intervalTotalTime - Long.MIN_VALUE + 1;
					}
					setIntervalTotalTime(intervalTotalTime);
				} catch (Exception e) {
					// 溢出即重置，只统计部分
					setIntervalTotalTime(newTime);
				}
			}
		}
	}
	
	public Long getIntervalQueueWaitMaxTime() {
		return intervalQueueWaitMaxTime;
	}

	public void setIntervalQueueWaitMaxTime(Long intervalQueueWaitMaxTime) {
		this.intervalQueueWaitMaxTime = intervalQueueWaitMaxTime;
	}

	public Long getIntervalQueueWaitMinTime() {
		return intervalQueueWaitMinTime;
	}

	public void setIntervalQueueWaitMinTime(Long intervalQueueWaitMinTime) {
		this.intervalQueueWaitMinTime = intervalQueueWaitMinTime;
	}

	public Long getIntervalQueueWaitTotalTime() {
		return intervalQueueWaitTotalTime;
	}

	public void setIntervalQueueWaitTotalTime(Long intervalQueueWaitTotalTime) {
		this.intervalQueueWaitTotalTime = intervalQueueWaitTotalTime;
	}

	public Long getIntervalQueueWaitAvgTime() {
		return intervalQueueWaitAvgTime;
	}

	public void setIntervalQueueWaitAvgTime(Long intervalQueueWaitAvgTime) {
		this.intervalQueueWaitAvgTime = intervalQueueWaitAvgTime;
	}

	@Override
	public ProviderMonitorData clone() {
		ProviderMonitorData monitorData = new ProviderMonitorData();
		// 基礎信息
		monitorData.setName(this.getName());
		monitorData.setApplication(this.getApplication());
		monitorData.setParent(this.getParent());
		monitorData.setFunctionName(this.getFunctionName());
		monitorData.setInterfaceName(this.getInterfaceName());
		monitorData.setFunctionDesc(this.getFunctionDesc());
		// 监控值
		monitorData.getSuccess().set(this.getSuccess().get());
		monitorData.getFailure().set(this.getFailure().get());
		monitorData.getBizFailure().set(this.getBizFailure().get());
		monitorData.getSysFailure().set(this.getSysFailure().get());
		monitorData.getTotal().set(this.getTotal().get());
		// 各个时延值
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
		monitorData.setQueueWaitMaxTime(this.getQueueWaitMaxTime());
		monitorData.setQueueWaitMinTime(this.getQueueWaitMinTime());
		monitorData.setQueueWaitTotalTime(this.getQueueWaitTotalTime());
		monitorData.setQueueWaitAvgTime(this.getQueueWaitAvgTime());

		if (this.getIntervalQueueWaitAvgTime() != null) {
			monitorData.setIntervalQueueWaitAvgTime(this.getIntervalQueueWaitAvgTime());
		}
		if (this.getIntervalQueueWaitMinTime() != null) {
			monitorData.setIntervalQueueWaitMinTime(this.getIntervalQueueWaitMinTime());
		}
		if (this.getIntervalQueueWaitMaxTime() != null) {
			monitorData.setIntervalQueueWaitMaxTime(this.getIntervalQueueWaitMaxTime());
		}
		if (this.getIntervalQueueWaitTotalTime() != null) {
			monitorData.setIntervalQueueWaitTotalTime(this.getIntervalQueueWaitTotalTime());
		}


		// 處理錯誤碼
		for (Map.Entry<String, AtomicLong> entry : this.getFailureMap().entrySet()) {
			monitorData.getFailureMap().put(entry.getKey(), new AtomicLong(entry.getValue().get()));
		}
		return monitorData;
	}

	/**
	 * Turns this object's cumulative counters into deltas by subtracting the given instance's
	 * counters, e.g. success 120 minus a snapshot's 100 leaves 20. With null the counters stay as
	 * they are and the current values serve as the deltas. Afterwards the interval averages are
	 * computed from the interval totals and these deltas.
	 */
	public void minus(ProviderMonitorData monitorData) {
		long successMinus = getSuccess().get();

		long totalMinus = getTotal().get();

		if (monitorData != null) {
			successMinus = getSuccess().get() - monitorData.getSuccess().get();
			totalMinus = getTotal().get() - monitorData.getTotal().get();
			long failureMinus = getFailure().get() - monitorData.getFailure().get();
			long bizFailureMinus = getBizFailure().get() - monitorData.getBizFailure().get();
			long sysFailureMinus = getSysFailure().get() - monitorData.getSysFailure().get();

			// 监控值
			getSuccess().set(successMinus);
			getFailure().set(failureMinus);
			getBizFailure().set(bizFailureMinus);
			getSysFailure().set(sysFailureMinus);
			getTotal().set(totalMinus);

			// 对错误码做减法
			for (Map.Entry<String, AtomicLong> entry : getFailureMap().entrySet()) {
				AtomicLong failure = monitorData.getFailureMap().get(entry.getKey());
				if (failure != null) {
					getFailureMap().put(entry.getKey(), new AtomicLong(entry.getValue().get() - failure.get()));
				}
			}
		}

		// 处理平均时延
		Long intervalTotalTime = getIntervalTotalTime();
		// The execution-time average divides by successful calls only, e.g. interval total 500
		// over 20 successes gives 25; zero or negative successes, or no interval total, give null.
		if (successMinus > 0 && intervalTotalTime != null) {
			this.setIntervalAvgTime(intervalTotalTime / successMinus);
		} else {
			this.setIntervalAvgTime(null);
		}

		// 处理排队平均时延
                if (totalMinus > 0 && intervalQueueWaitTotalTime != null) {
                        // The queue-wait average divides by the delta of all calls rather than
                        // successes; a zero or negative delta or a null interval total leaves it
                        // null.
                        intervalQueueWaitAvgTime = intervalQueueWaitTotalTime / totalMinus;
                } else {
                        intervalQueueWaitAvgTime = null;
                }

	}

}
