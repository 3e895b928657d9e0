/*
 * Serves a read-only actuator view of rule state by asking each RuleCheckApi extension registered
 * through Dubbo's SPI loader for its rules. The result map of each enabled checker goes into the
 * response under its extension name, and disabled checkers are left out.
 */
package com.wellebex.jrescloud.monitor.rule.endpoint;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.wellebex.jrescloud.monitor.rule.check.RuleCheckApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 规则监控
 * 参数 :http://ip:port/actuator/rules
 */
@Endpoint(id = "rules")
public class RuleMonitorEndpoint {

    @ReadOperation
    public Map<String, Object> invoke() {
        Map<String, Object> results = new HashMap<>();

        ExtensionLoader<RuleCheckApi> extensionLoader = ExtensionLoader.getExtensionLoader(RuleCheckApi.class);
        Set<String> names = extensionLoader.getSupportedExtensions();
        for (String name : names) {
            RuleCheckApi ruleCheckApi = extensionLoader.getExtension(name);
            if(!ruleCheckApi.isEnable()) continue;

            // Names come from a Set, so they never repeat and putIfAbsent never skips a checker.
            // If no checker is enabled, the response is an empty map.
            results.putIfAbsent(name, ruleCheckApi.check());
        }

        return results;
    }

}
