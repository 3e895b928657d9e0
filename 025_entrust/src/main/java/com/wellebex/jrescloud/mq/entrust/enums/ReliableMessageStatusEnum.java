/*
 * Defines reliable message status codes with descriptions, plus helpers returning the codes that
 * count as success or as failure.
 */
package com.wellebex.jrescloud.mq.entrust.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * 可靠消息状态枚举
 */
public enum ReliableMessageStatusEnum {

	/**
	 * 初始化状态
	 */
	INITIAL_STATUS(0, "初始化状态"),
	/**
	 * 成功状态
	 */
	SUCCESS_STATUS(2, "成功状态"),

	FAILURE_STATUS(3, "失败状态");
	private Integer status;
	private String description;

	ReliableMessageStatusEnum(Integer status, String description) {
		this.status = status;
		this.description = description;
	}

	public static Set<Integer> getSuccessStatus(){
		Set<Integer> set = new HashSet<>();
		set.add(SUCCESS_STATUS.status);
		return set;
	}

	/**
	 * Initial status 0 is grouped with failure 3, so a message never marked successful counts as
	 * failed; each call builds a new set.
	 */
	public static Set<Integer> getFailureStatus(){
		Set<Integer> set = new HashSet<>();
		set.add(INITIAL_STATUS.status);
		set.add(FAILURE_STATUS.status);
		return set;
	}

	public Integer getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}
}
