/*
 * Reports canary routing rules to the rules endpoint: whether it is enabled comes from
 * CanaryCache, and check wraps the cache's current rules under the single key rules.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.rpc.def.router.CanaryCache;

import java.util.HashMap;
import java.util.Map;

public class CanaryChecker implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        return CanaryCache.enable();
    }

    @Override
    public Map<String, Object> check() {
        Map<String, Object> canaryInfo = new HashMap<>(1);
        canaryInfo.put("rules", CanaryCache.getRules());
        return canaryInfo;
    }
}
