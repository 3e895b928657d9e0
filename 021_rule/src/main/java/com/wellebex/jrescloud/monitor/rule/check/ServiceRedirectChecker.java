/*
 * Reports service redirect rules to the rules endpoint, taking the switch and the rules from
 * ServiceRedirectCache and returning the rules in a map under the key rules.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectCache;

import java.util.HashMap;
import java.util.Map;

public class ServiceRedirectChecker implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        return ServiceRedirectCache.enable();
    }

    @Override
    public Map<String, Object> check() {
        Map<String, Object> serviceRedirectInfo = new HashMap<>(1);
        serviceRedirectInfo.put("rules", ServiceRedirectCache.getRules());
        return serviceRedirectInfo;
    }

}
