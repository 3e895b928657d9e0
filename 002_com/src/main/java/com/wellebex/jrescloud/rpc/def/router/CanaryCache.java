/*
 * Process-wide static store of canary rules keyed by group:service:version:addr and refilled by
 * CanaryClient on each parse, plus an on/off flag set apart from the rules.
 */
package com.wellebex.jrescloud.rpc.def.router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 灰度路由缓存类
 *
 */
public class CanaryCache {

    // 接口缓存容器
    private static Map<String, CanaryRule> rules = new ConcurrentHashMap<>();

    // 灰度路由是否开启
    private static boolean enable = false;

    /**
     * Merges into the existing map without removing keys, so CanaryClient clears first to replace
     * the whole set.
     */
    public static void putAll(Map<String, CanaryRule> rules) {
        CanaryCache.rules.putAll(rules);
    }

    public static CanaryRule get(String key) {
        return rules.get(key);
    }

    public static void clear() {
        rules.clear();
    }

    /**
     *
     * setter method
     *
     * @param enable
     *            the enable to set
     */
    public static void setEnable(boolean enable) {
        CanaryCache.enable = enable;
    }

    public static boolean enable() {
        return enable;
    }

    /**
     * Returns the live backing map, not a copy.
     */
    public static Map<String, CanaryRule> getRules() {
        return rules;
    }
}
