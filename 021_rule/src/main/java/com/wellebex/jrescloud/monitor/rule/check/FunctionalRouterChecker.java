/*
 * Reports functional router rules to the rules endpoint, taking both its enabled state and its
 * rules from FunctionalRouterCache and returning the rules under the key rules.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterCache;

import java.util.HashMap;
import java.util.Map;

public class FunctionalRouterChecker implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        // When this returns false, RuleMonitorEndpoint omits the checker entirely instead of
        // showing an empty entry.
        return FunctionalRouterCache.enable();
    }

    @Override
    public Map<String, Object> check() {
        Map<String, Object> functionalRouterInfo = new HashMap<>(1);
        functionalRouterInfo.put("rules", FunctionalRouterCache.getRules());
        return functionalRouterInfo;
    }

}
