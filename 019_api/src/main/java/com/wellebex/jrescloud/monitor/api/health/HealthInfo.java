/*
 * HealthInfo is the result of a health check: a status string, optional info text and an optional
 * detail map. Both constructors are private, so instances come only from the static build methods.
 * Those methods fix the status to normal, error or unknown and pass info and detail through
 * unchanged. There are no setters.
 */
package com.wellebex.jrescloud.monitor.api.health;

import com.wellebex.jrescloud.monitor.api.constants.HealthConstants;

import java.util.Map;

public class HealthInfo {

	/**
	 * 运行状态
	 */
	private String status = HealthConstants.STATUS_UNKNOW;

	/**
	 * 报警信息
	 */
	private String info;

	/**
	 * 具体信息
	 */
	private Map<String, Object> detail;

	/**
	 * 获取详细信息
	 *
	 * @return 详细信息
	 */
	public Map<String, Object> getDetail() {
		// This returns the stored map itself. It is null whenever a factory without a detail
		// argument built the instance.
		return detail;
	}

	public String getStatus() {
		return status;
	}

	public String getInfo() {
		return info;
	}


	/**
	 * Leaves status at its field default, STATUS_UNKNOW, with info and detail both null.
	 */
	private HealthInfo() {

	}

	/**
	 * Stores the references as given; the detail map is not copied, so a caller's later changes to
	 * it show through getDetail().
	 */
	private HealthInfo(String status, String info, Map<String, Object> detail) {
		this.status = status;
		this.info = info;
		this.detail = detail;
	}

	@Override
	public String toString() {
		// A null info or detail prints as the word null, and detail uses the map's own toString.
		return "HealthInfo [ status=" + status + ", info=" + info + ", " + "detail=" + detail + "]";
	}


	/**
	 * 构建一个正常状态的健康信息<info，detail为null>
	 */
	public static HealthInfo buildNormal() {
		return new HealthInfo(HealthConstants.STATUS_NORMAL, null, null);
	}

	/**
	 * 构建一个正常状态的健康信息<detail为null>
	 *
	 * @param info 关键信息（如关键键值）
	 */

	public static HealthInfo buildNormal(String info) {
		return new HealthInfo(HealthConstants.STATUS_NORMAL, info, null);
	}

	/**
	 * 构建一个正常状态的健康信息<info为null>
	 *
	 * @param detail 详细信息
	 */

	public static HealthInfo buildNormal(Map<String, Object> detail) {
		return new HealthInfo(HealthConstants.STATUS_NORMAL, null, detail);
	}

	/**
	 * 构建一个正常状态的健康信息
	 *
	 * @param info   关键信息（如关键键值）
	 * @param detail 详细信息
	 */

	public static HealthInfo buildNormal(String info, Map<String, Object> detail) {
		return new HealthInfo(HealthConstants.STATUS_NORMAL, info, detail);
	}

	/**
	 * 构建一个异常状态的健康信息
	 *
	 * @param info   异常信息
	 * @param detail 详细信息
	 */

	public static HealthInfo buildError(String info, Map<String, Object> detail) {
		return new HealthInfo(HealthConstants.STATUS_ERROR, info, detail);
	}

	/**
	 * 构建一个异常状态的健康信息
	 *
	 * @param info 异常信息
	 */

	public static HealthInfo buildError(String info) {
		return new HealthInfo(HealthConstants.STATUS_ERROR, info, null);
	}

	/**
	 * 构建一个无法检查的状态
	 *
	 * @param info 异常信息
	 */
	public static HealthInfo buildUnknow(String info) {
		return new HealthInfo(HealthConstants.STATUS_UNKNOW, info, null);
	}

	/**
	 * 构建一个无法检查的状态
	 *
	 * @param info   异常信息
	 * @param detail 详细信息
	 */
	public static HealthInfo buildUnknow(String info, Map<String, Object> detail) {
		return new HealthInfo(HealthConstants.STATUS_UNKNOW, info, detail);
	}

}
