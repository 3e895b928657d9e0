/*
 * Process-wide static store of functional routing rules by string key, plus an on/off flag kept
 * apart from the rules.
 */
package com.wellebex.jrescloud.rpc.def.router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能路由缓存类
 *
 */
public class FunctionalRouterCache {

	// 接口缓存容器
	private static Map<String, FunctionalRouterRule> rules = new ConcurrentHashMap<>();

	// 功能路由是否开启
	private static boolean enable = false;

	/**
	 * Merges into the existing map without removing keys absent from the argument.
	 */
	public static void putAll(Map<String, FunctionalRouterRule> rules) {
		FunctionalRouterCache.rules.putAll(rules);
	}

	public static FunctionalRouterRule get(String key) {
		return rules.get(key);
	}

	public static void clear() {
		rules.clear();
	}

	/**
	 * 设置是否开启功能路由
	 *
	 * @param enable
	 */
	public static void setEnable(boolean enable) {
		FunctionalRouterCache.enable = enable;
	}

	public static boolean enable() {
		return enable;
	}

	/**
	 * Returns the backing map itself, so writes through it are seen by every caller of get.
	 */
	public static Map<String, FunctionalRouterRule> getRules() {
		return rules;
	}
}
