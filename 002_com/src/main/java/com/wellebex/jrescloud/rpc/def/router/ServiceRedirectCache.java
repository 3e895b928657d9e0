/*
 * Holds service redirect rules in a static map keyed by group:service:version, where each key maps
 * to a list of rules. It also has a switch that can override the configured enable flag.
 */
package com.wellebex.jrescloud.rpc.def.router;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRedirectCache {

    private static Map<String, List<ServiceRedirectRule>> rules = new ConcurrentHashMap<>();
    /**
     * This is null until setEnable is called; while it is null, enable() reads
     * rpc.consumer.router.service.redirect.enable with a default of false.
     */
    private static Boolean enable = null;

    /**
     * Merges into the existing entries; callers clear first to replace them.
     */
    public static void putAll(Map<String, List<ServiceRedirectRule>> rules) {
        ServiceRedirectCache.rules.putAll(rules);

    }

    public static List<ServiceRedirectRule> get(String key) {
        return rules.get(key);
    }

    public static String genericRuleKey(String group, String service, String version) {

        return group + ":" + service + ":" + version;

    }

    public static void clear() {
        rules.clear();
    }

    public static void setEnable(boolean enable) {
        ServiceRedirectCache.enable = enable;
    }

    public static boolean enable() {
        return null == enable ? ConfigUtils.isEnable("rpc.consumer.router.service.redirect.enable", false) : enable;
    }

    public static Map<String, List<ServiceRedirectRule>> getRules() {
        return rules;
    }
}
