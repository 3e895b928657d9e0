/*
 * Loads service redirect rules from the children of one ZooKeeper path and replaces the contents
 * of ServiceRedirectCache with them. Each child holds a JSON rule naming a source group, service
 * and version, a set of function ids, and a destination service with an optional destination group
 * and version. Rules that fail validation are logged and skipped. The valid ones are grouped by
 * group:service:version, so several rules can share a key.
 */
package com.wellebex.jrescloud.rpc.def.router;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 服务重定向规则
 *
 */
public class ServiceRedirectClient extends AbstractZkClient {
    private final static Logger log = LoggerFactory.getLogger(ServiceRedirectClient.class);
    private final static String KEY_SERVICE = "service_name";
    private final static String KEY_GROUP = "group";
    private final static String KEY_VERSION = "version";
    private final static String KEY_DIRECT_SERVICE_NAME = "dst_service_name";
    private final static String KEY_DIRECT_GROUP = "dst_group";
    private final static String KEY_DIRECT_VERSION = "dst_version";
    private final static String KEY_FUNCTIONS = "functions";
    private final static String PREFIX_FIXED = "/config/service_split";

    /**
     * This one path is the watch path, the tree cache root and the parent of every rule node.
     */
    private final String SERVICE_DIRECT_RULE_PATH;

    public ServiceRedirectClient(CuratorFramework curator, String configPrefix) {
        super(curator, configPrefix);
        SERVICE_DIRECT_RULE_PATH = PREFIX_FIXED + this.configPrefix;
        this.treeCache = new TreeCache(this.curator, SERVICE_DIRECT_RULE_PATH);
    }

    @Override
    protected void analysisRules() throws BaseRpcException {
        changeState(2);
        log.info("Loading service redirect configuration information.");
        List<String> paths = getChild(SERVICE_DIRECT_RULE_PATH);
        Map<String, List<ServiceRedirectRule>> tempRules = getServiceRedirectRules(paths);
        // The cache is cleared even when no rules are found, so removing every rule node empties
        // it. putAll is skipped for an empty result, which may be the immutable empty map.
        ServiceRedirectCache.clear();
        if (!tempRules.isEmpty()) {
            ServiceRedirectCache.putAll(tempRules);
        }
        log.info("Loading service redirect configuration information end.");
        endPass();
    }

    public Set<String> getWatchPaths() {
        Set<String> paths = new HashSet<>();
        paths.add(SERVICE_DIRECT_RULE_PATH);
        return paths;
    }

    public TreeCache getTreeCache() {
        return this.treeCache;
    }

    /**
     * Rules under one key stay in the order getChild returns their paths. A null node or a rule
     * that fails validation is skipped without stopping the rest.
     */
    private Map<String, List<ServiceRedirectRule>> getServiceRedirectRules(List<String> paths) {
        Map<String, List<ServiceRedirectRule>> serviceRedirectTempRules = new ConcurrentHashMap<>();
        if (CollectionUtils.isEmpty(paths)) {
            return Collections.emptyMap();
        }
        for (String path : paths) {
            JsonNode rootNode = getJsonData(SERVICE_DIRECT_RULE_PATH + "/" + path);
            if (null == rootNode) {
                continue;
            }
            ServiceRedirectRule rule = null;
            try {
                rule = parseServiceRedirectRule(rootNode);
            } catch (IllegalArgumentException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Service redirect rule parse error, rule path : " + SERVICE_DIRECT_RULE_PATH + "/" + path + ", error : " + e.getMessage());
                }
            }

            if (rule == null) {
                continue;
            }
            String serviceKey = ServiceRedirectCache.genericRuleKey(rule.getGroup(), rule.getService(), rule.getVersion());
            List<ServiceRedirectRule> serviceRedirectRules = serviceRedirectTempRules.computeIfAbsent(serviceKey, key -> new ArrayList<>());
            serviceRedirectRules.add(rule);
        }
        return serviceRedirectTempRules;
    }


    /**
     * Checks fields in a fixed order (service_name, dst_service_name, functions, group, version)
     * and throws IllegalArgumentException at the first failure, so a node missing both functions
     * and group reports functions. dst_group and dst_version fall back to group and version.
     */
    public ServiceRedirectRule parseServiceRedirectRule(JsonNode rootNode) {
        if (rootNode == null) {
            throw new IllegalArgumentException("Illegal empty rule");
        }
        ServiceRedirectRule rule = new ServiceRedirectRule();
        String service = getNodeStringValue(rootNode, KEY_SERVICE);
        if (StringUtils.isEmpty(service)) {
            throw new IllegalArgumentException("Illegal rule, missing service_name.");
        }
        rule.setService(service);
        String redirectServiceName = getNodeStringValue(rootNode, KEY_DIRECT_SERVICE_NAME);
        if (StringUtils.isEmpty(redirectServiceName)) {
            throw new IllegalArgumentException("Illegal rule, missing dst_service_name.");
        }
        rule.setRedirectServiceName(redirectServiceName);
        Set<String> functions = getNodeSetValue(rootNode, KEY_FUNCTIONS);
        if (null == functions || functions.size() == 0) {
            throw new IllegalArgumentException("Illegal rule, missing functions.");
        }

        Set<String> fullMatchFunctions = new HashSet<>();
        Set<String> wildcardFunctions = new HashSet<>();
        // Ids containing * or ? go to the wildcard set and all others to the exact set, so
        // ["query", "order*"] gives exact {query} and wildcard {order*}. Blank ids are dropped, so
        // a list made only of blank ids is rejected below.
        for (String functionId : functions) {
            if (StringUtils.isEmpty(functionId)) {
                continue;
            }
            if (functionId.contains("*") || functionId.contains("?")) {
                wildcardFunctions.add(functionId);
            } else {
                fullMatchFunctions.add(functionId);
            }
        }

        if (fullMatchFunctions.isEmpty() && wildcardFunctions.isEmpty()) {
            throw new IllegalArgumentException("Illegal rule, missing functions.");
        }
        rule.setFullMatchFunctions(fullMatchFunctions);
        rule.setWildcardFunctions(wildcardFunctions);

        String group = getNodeStringValue(rootNode, KEY_GROUP);
        if (StringUtils.isEmpty(group)) {
            throw new IllegalArgumentException("Illegal rule, missing group.");
        }
        rule.setGroup(group);

        String dstGroup = getNodeStringValue(rootNode, KEY_DIRECT_GROUP);
        rule.setRedirectGroup(StringUtils.isEmpty(dstGroup) ? group : dstGroup);

        String version = getNodeStringValue(rootNode, KEY_VERSION);
        if (StringUtils.isEmpty(version)) {
            throw new IllegalArgumentException("Illegal rule, missing version.");
        }
        rule.setVersion(version);

        String dstVersion = getNodeStringValue(rootNode, KEY_DIRECT_VERSION);
        rule.setRedirectVersion(StringUtils.isEmpty(dstVersion) ? version : dstVersion);
        return rule;
    }

    /**
     * Returns null for an absent, empty or non-scalar node, otherwise the trimmed text.
     * Whitespace-only "  " trims to "", which the callers' isEmpty checks still reject.
     */
    private String getNodeStringValue(JsonNode rootNode, String key) {
        JsonNode valueNode = rootNode.get(key);
        String value = null != valueNode ? valueNode.asText() : "";
        return StringUtils.isEmpty(value) ? null : value.trim();
    }

    /**
     * Returns null when the key is absent or the node cannot be read as a set of strings, and the
     * caller reports that as missing functions; duplicate ids collapse.
     */
    private Set<String> getNodeSetValue(JsonNode rootNode, String key) {
        JsonNode valueNode = rootNode.get(key);
        if (null == valueNode) {
            return null;
        }
        Set<String> values = null;
        try {
            values = JsonUtils.getObjectMapper().readValue(valueNode.toString(),
                    new TypeReference<Set<String>>() {
                    });
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }
        return values;
    }

}
