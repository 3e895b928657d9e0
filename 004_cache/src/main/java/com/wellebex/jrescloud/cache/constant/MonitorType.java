/*
 * Three monitoring scopes: everything, configuration only, or runtime status only.
 */
package com.wellebex.jrescloud.cache.constant;

/**
 * redis监控类型
 */
public enum MonitorType {
	ALL,
	CONFIG,
	RUNTIMESTATUS;
}
