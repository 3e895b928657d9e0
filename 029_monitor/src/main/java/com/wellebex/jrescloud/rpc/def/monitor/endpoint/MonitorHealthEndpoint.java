/*
 * Actuator endpoint rpcMonitorHealth that republishes Spring Boot's aggregated health in the
 * envelope used by the other monitor endpoints. invoke fetches HealthEndpoint through SpringUtils
 * on each read, then getHealthInfo dispatches on the component type: getCompositeHealthMap turns a
 * composite into a status entry plus one entry per named component, recursing into nested
 * composites, and getHealthMap turns a leaf into its status merged with its details. The result is
 * a tree of plain maps whose leaves hold status strings and detail values.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.DateUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.health.CompositeHealth;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthComponent;
import org.springframework.boot.actuate.health.HealthEndpoint;

@Endpoint(id = "rpcMonitorHealth")
public class MonitorHealthEndpoint {

    private ProtocolConfig protocolConfig;

    public MonitorHealthEndpoint(ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    @ReadOperation
    public Map<String, Object> invoke(){
        Map<String, Object> result = new LinkedHashMap<>();
        // A health read is a snapshot, so one timestamp fills both startTime and endTime.
        String time = DateUtils.getDateStringNow();
        result.put("address", NetUtils.getLocalHost() + ":" + protocolConfig.getPort());
        result.put("parent",ConfigUtils.getAppName());
        result.put("group", ConfigUtils.getAppGroup());
        result.put("version",ConfigUtils.getAppVersion());
        result.put("owner", ConfigUtils.getAppOwner());
        result.put("type", MonitorStat.TYPE_HEALTH);
        result.put("startTime", time);
        result.put("endTime", time);
        HealthComponent healthComponent = null;
        try {
            healthComponent = SpringUtils.getBean(HealthEndpoint.class).health();
        } catch (NoSuchBeanDefinitionException e) {
            result.put("body", null);
            return result;
        }
        Map<String, Object> healthMap = getHealthInfo(healthComponent);
        // If the component is neither CompositeHealth nor Health, getHealthInfo gives null and the
        // raw component is sent as the body instead.
        result.put("body", null == healthMap ? healthComponent : healthMap);
        return result;
    }

    private Map<String, Object> getHealthInfo(HealthComponent healthComponent) {
        if (null == healthComponent) {
            return null;
        }
        if (healthComponent instanceof CompositeHealth) {
            return getCompositeHealthMap((CompositeHealth) healthComponent);
        } else if (healthComponent instanceof Health) {
            return getHealthMap((Health) healthComponent);
        } else {
            return null;
        }
    }

    private Map<String, Object> getCompositeHealthMap(CompositeHealth compositeHealth) {
        if (null == compositeHealth) {
            return null;
        }
        Map<String, Object> compositeHealthMap = new LinkedHashMap<>();
        compositeHealthMap.put("status", compositeHealth.getStatus().toString());
        Map<String, HealthComponent> components = compositeHealth.getComponents();
        // With no components the map holds only the status, e.g. {status=UP}.
        if (null == components || components.isEmpty()) {
            return compositeHealthMap;
        }
        // Each component becomes a one-entry map keyed by its name, then all are flattened into
        // one map: db as a Health with status UP and detail database=H2 becomes db={status=UP,
        // database=H2}; a null component becomes an empty map and any other HealthComponent type
        // keeps only its status.
        Map<String, Object> componentDetailMap = components.entrySet().stream()
                .map(component -> {
                    Map<String, Object> oneHealth = new LinkedHashMap<>();
                    HealthComponent health = component.getValue();
                    if (null == health) {
                        oneHealth.put(component.getKey(), new LinkedHashMap<>());
                        return oneHealth;
                    } else if (health instanceof Health) {
                        oneHealth.put(component.getKey(), getHealthMap((Health) health));
                        return oneHealth;
                    } else if (health instanceof CompositeHealth) {
                        oneHealth.put(component.getKey(), getCompositeHealthMap((CompositeHealth) health));
                        return oneHealth;
                    }
                    Map<String, Object> healthMap = new LinkedHashMap<>();
                    healthMap.put("status", health.getStatus().toString());
                    oneHealth.put(component.getKey(), healthMap);
                    return oneHealth;
                })
                .filter(map -> null != map && !map.isEmpty())
                .map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
        if (!componentDetailMap.isEmpty()) {
            // Components are added after status, so a component named status replaces the status
            // string.
            compositeHealthMap.putAll(componentDetailMap);
        }
        return compositeHealthMap;
    }

    private Map<String, Object> getHealthMap(Health health) {
        if (null == health) {
            return null;
        }
        Map<String, Object> healthMap = new LinkedHashMap<>();
        healthMap.put("status", health.getStatus().toString());
        Map<String, Object> healthDetail = health.getDetails();
        if (null != healthDetail && !healthDetail.isEmpty()) {
            // Details are merged after status, so a detail keyed status replaces the status
            // string.
            healthMap.putAll(healthDetail);
        }
        return healthMap;
    }
}
