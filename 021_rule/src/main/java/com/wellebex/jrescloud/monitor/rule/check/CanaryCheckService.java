/*
 * Exposes the canary rules held in CanaryCache as JSON text under the key "rules"; isEnable() and
 * check() both read the same CanaryCache.enable() flag.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.monitor.rule.util.PrintUtils;
import com.wellebex.jrescloud.rpc.def.router.CanaryCache;

import java.util.HashMap;
import java.util.Map;

public class CanaryCheckService implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        return CanaryCache.enable();
    }

    public String getName() {
        return "canary";
    }

    @Override
    public Map<String, Object> check() {
        // canary
        Map<String, Object> canaryInfo = new HashMap<>(1);
        // When canary is off, the caller gets an empty map, not null.
        if (!CanaryCache.enable()) {
            return canaryInfo;
        }
        canaryInfo.put("rules", PrintUtils.print(CanaryCache.getRules()));
        return canaryInfo;
    }
}
