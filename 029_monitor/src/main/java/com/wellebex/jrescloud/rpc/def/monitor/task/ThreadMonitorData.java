/*
 * Describes one running invocation for JSON output: the function id and thread name are
 * serialized, while the start timestamp is hidden and exposed only as elapsed time.
 */
package com.wellebex.jrescloud.rpc.def.monitor.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ThreadMonitorData {

	/**
	 * 监控函数
	 */
	@JsonProperty("functionId")
	private String functionId;

	/**
	 * 线程名
	 */
	@JsonProperty("threadName")
	private String threadName;

	/**
	 * 开始执行的时间戳
	 */
	@JsonIgnore
	private Long startAt;

	public ThreadMonitorData(String functionId, String threadName, Long startAt) {
		super();
		this.functionId = functionId;
		this.threadName = threadName;
		this.startAt = startAt;
	}

	public ThreadMonitorData() {
	}

	/**
	 * Computed at each call as milliseconds since startAt, so it assumes startAt comes from
	 * System.currentTimeMillis; null when no start time is set.
	 */
	@JsonProperty("executedTime")
	public Long getExecutedTime() {
		return null == startAt ? null : System.currentTimeMillis() - startAt;
	}

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
}
