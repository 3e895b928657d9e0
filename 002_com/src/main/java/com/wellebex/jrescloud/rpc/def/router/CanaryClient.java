/*
 * Loads canary routing rules from ZooKeeper into CanaryCache. Each parse pass, started by the
 * timer machinery of AbstractZkClient, lists the children of the rules node and reads each child
 * as JSON. parseCanaryRule builds a rule from that JSON, pulling white-list users from named files
 * under the rules_file node and numeric user ranges from the JSON itself. Valid rules replace the
 * whole cache at once, keyed by group, service, version and address; children that are unreadable
 * or invalid are skipped rather than failing the pass.
 */
package com.wellebex.jrescloud.rpc.def.router;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.constants.TruncateTypeEnum;
import com.wellebex.jrescloud.common.partition.support.RangeRule;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.EnumUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 灰度客户端
 *
 */
public class CanaryClient extends AbstractZkClient {

    // 日志持有
    private static final Logger log = LoggerFactory.getLogger(CanaryClient.class);

    /**
     * JSON field names read from each rule node: user_list_file names files under the rules_file
     * node, and the truncate keys set type, maximum size and white-list ranges.
     */
    private static final String KEY_SERVICE="service_name";
    private static final String KEY_GROUP="group";
    private static final String KEY_VERSION="version";
    private static final String KEY_PARTITION="partition";
    private static final String KEY_HOST="host";
    private static final String KEY_PROTOCOL="protocol";
    private static final String KEY_ADDR="addr";
    private static final String KEY_USER_FIELD="user_field";
    private static final String KEY_FILE_RULES="user_list_file";
    private static final String TRUNCATE_TYPE_KEY ="truncate_type";
    private static final String TRUNCATE_MAX_SIZE_KEY ="max_size";
    private static final String TRUNCATE_WHITE_RANGE_KEY ="white_range";

    private static final String SPLIT_REGEX = "\r\n";

    private static final int LEN_TWO = 2;

    private static final String PREFIX_FIXED = "/config/canary";

    /**
     * 构造
     */
    public CanaryClient(CuratorFramework curator, String configPrefix) {
        super(curator, configPrefix);
        // Watches the whole subtree under /config/canary plus the prefix, so a change under either
        // the rules node or the rules_file node fires the listener and leads to a reparse.
        this.treeCache = new TreeCache(this.curator, PREFIX_FIXED + this.configPrefix);
    }

    /**
     * 加载灰度规则
     */
    @Override
    protected void analysisRules() throws BaseRpcException {
        // Marking RUNNING makes events during this pass set QUEUING instead of scheduling another
        // timer task.
        changeState(STATE_RUNNING);
        log.info("Loading canary configuration information.");
        // With the default prefix the listed node is /config/canary/v1/default/rules. If getChild
        // throws, the cache is left as it was and RouterTask's handler ends the pass.
        StringBuilder rulesPath = new StringBuilder(PREFIX_FIXED);
        rulesPath.append(configPrefix);
        rulesPath.append(RulePath.RulesPath.getPath());
        List<String> paths = getChild(rulesPath.toString());

        Map<String, CanaryRule> tempRules = getCanaryRuleMap(paths);

        // Clearing before putAll drops rules whose nodes were deleted; a pass that finds no
        // children leaves the cache empty.
        CanaryCache.clear();
        CanaryCache.putAll(tempRules);

        log.info("Loading canary configuration information end.");
        endPass();
    }

    /**
     * 需要监听的属性
     */
    public Set<String> getWatchPaths() {
        // Returns the two node paths a pass reads from, the rule list and the white-list files,
        // built with the same prefix as analysisRules.
        Set<String> paths = new HashSet<>();
        paths.add(PREFIX_FIXED + configPrefix + RulePath.RulesPath.getPath());
        paths.add(PREFIX_FIXED + configPrefix + RulePath.FilePath.getPath());
        return paths;
    }

    /**
     * 获取缓存
     */
    public TreeCache getTreeCache() {
        return treeCache;
    }

    /**
     * 获取灰度规则
     */
    private Map<String, CanaryRule> getCanaryRuleMap(List<String> paths) {
        Map<String, CanaryRule> tempRules = new ConcurrentHashMap<>();
        if (CollectionUtils.isEmpty(paths)) {
            return tempRules;
        }
        StringBuilder prefix = new StringBuilder(PREFIX_FIXED);
        prefix.append(configPrefix);
        prefix.append(RulePath.RulesPath.getPath());
        prefix.append(PATH_SEPARATOR);
        // Children whose JSON cannot be read or that fail parseCanaryRule are skipped; two
        // children yielding the same key keep the one listed later.
        for (String path : paths) {
            JsonNode rootNode = getJsonData(prefix.toString() + path);
            if (null == rootNode) {
                continue;
            }
            CanaryRule canaryRule = parseCanaryRule(rootNode);
            if (canaryRule == null) {
                continue;
            }
            // 缓存键 group:service:version:addr
            String key = canaryRule.getAddr();
            // For group g, service s, version 1.0 and addr a the key is g:s:1.0:a.
            key = canaryRule.getGroup() + ":" + canaryRule.getService() + ":" + canaryRule.getVersion() + ":" + key;
            tempRules.put(key, canaryRule);

        }
        return tempRules;
    }

    /**
     * 获取灰度用户对应的区间
     */
    private List<RangeRule> getRangeRules(JsonNode rootNode) {
        // Each element must be text of the form start-end: "100-200" gives RangeRule(100, 200),
        // while "200-100" (end below start), "a-b" (not integers) and "-5-10" (splits into three
        // parts) are skipped.
        JsonNode rangeRuleNode = rootNode.get(TRUNCATE_WHITE_RANGE_KEY);
        if (null == rangeRuleNode) {
            return Collections.emptyList();
        }
        List<RangeRule> rangeRules = new ArrayList<RangeRule>();

        Iterator<JsonNode> rangeRuleIterator = rangeRuleNode.iterator();
        while (rangeRuleIterator.hasNext()) {
            JsonNode rangeRule = rangeRuleIterator.next();
            String range = null == rangeRule ? null : rangeRule.asText();

            if (StringUtils.isEmpty(range)) {
                continue;
            }
            String[] ranges = range.split("-");
            if (ranges.length != LEN_TWO) {
                continue;
            }
            int start = 0;
            int end = 0;
            try {
                start = Integer.parseInt(ranges[0]);
                end = Integer.parseInt(ranges[1]);
            } catch (Exception e) {
                continue;
            }
            if (end < start) {
                continue;
            }
            rangeRules.add(new RangeRule(start, end));
        }

        return rangeRules;
    }

    /**
     * 灰度用户处理
     */
    private Set<String> getWhiteListRawData(JsonNode rootNode) {

        // user_list_file must be a JSON array of strings; if it cannot be read as one, the error
        // is logged at debug level and no white list comes from files.
        JsonNode fileRulesNode = rootNode.get(KEY_FILE_RULES);
        if (null == fileRulesNode) {
            return Collections.emptySet();
        }
        List<String> fileRules = null;
        try {
            fileRules = JsonUtils.getObjectMapper().readValue(fileRulesNode.toString(), new TypeReference<List<String>>() {
            });
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }

        if (null == fileRules || fileRules.size() == 0) {
            return Collections.emptySet();
        }

        Set<String> whiteListRawData = new HashSet<String>();

        // 获取文件内容
        for (String fileRule : fileRules) {
            // Each name resolves to /config/canary + prefix + /rules_file/name; empty or
            // unreadable files add nothing, and users listed in several files merge into one set.
            StringBuilder sb = new StringBuilder(PREFIX_FIXED);
            sb.append(configPrefix);
            sb.append(RulePath.FilePath.getPath());
            sb.append(PATH_SEPARATOR);
            sb.append(fileRule);
            String whiteFileData = getValueForPath(sb.toString());
            if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(whiteFileData)) {
                Set<String> subsetWhiteList = parseWhiteListFromRaw(whiteFileData);
                if (!com.alibaba.dubbo.common.utils.CollectionUtils.isEmpty(subsetWhiteList)) {
                    whiteListRawData.addAll(subsetWhiteList);
                }
            }
        }

        return whiteListRawData;
    }

    /**
     * 文件内容格式化
     */
    public Set<String> parseWhiteListFromRaw(String raw) {
        Set<String> result = new HashSet<>();
        String[] temp = null;
        // CRLF splitting is chosen whenever any CRLF appears, so "u1\r\nu2\r\n" gives {u1, u2},
        // but mixed content such as "u1\nu2\r\n" keeps "u1\nu2" as one entry; empty lines are
        // dropped.
        if (raw.contains(SPLIT_REGEX)) {
            temp = raw.split(SPLIT_REGEX);
        } else {
            temp = raw.split("\n");
        }

        for (String str : temp) {
            if (null != str && str.length() > 0) {
                result.add(str);
            }
        }

        return result;
    }

    /**
     * 解析灰度规则
     */
    public CanaryRule parseCanaryRule(JsonNode rootNode) {
        // Returns null, so the rule is skipped, when the node is null, addr or user_field is
        // missing or empty, or neither a file white list nor a valid range is found.
        if (rootNode == null) {
            return null;
        }
        CanaryRule rule = new CanaryRule();

        JsonNode groupNode = rootNode.get(KEY_GROUP);
        if (null != groupNode) {
            rule.setGroup(groupNode.asText());
        }

        JsonNode serviceNode = rootNode.get(KEY_SERVICE);
        if (null != serviceNode) {
            rule.setService(serviceNode.asText());
        }
        JsonNode partitionNode = rootNode.get(KEY_PARTITION);
        if (null != partitionNode) {
            rule.setPartition(partitionNode.asText());
        }
        JsonNode versionNode = rootNode.get(KEY_VERSION);
        if (null != versionNode) {
            rule.setVersion(versionNode.asText());
        }
        JsonNode hostNode = rootNode.get(KEY_HOST);
        if (null != hostNode) {
            rule.setHost(hostNode.asText());
        }
        JsonNode protocolNode = rootNode.get(KEY_PROTOCOL);
        if (null != protocolNode) {
            rule.setProtocol(protocolNode.asText());
        }
        JsonNode addrNode = rootNode.get(KEY_ADDR);
        // addr and user_field are checked before any white-list file is read, so a rejected rule
        // costs no further ZooKeeper reads.
        if (null != addrNode && addrNode.asText() != null && addrNode.asText().length() != 0) {
            rule.setAddr(addrNode.asText());
        } else {
            return null;
        }

        JsonNode userFieldNode = rootNode.get(KEY_USER_FIELD);
        if (null != userFieldNode && userFieldNode.asText() != null && userFieldNode.asText().length() != 0) {
            rule.setField(userFieldNode.asText());
        } else {
            return null;
        }

        Set<String> whiteListData = getWhiteListRawData(rootNode);
        rule.setFieldValue(whiteListData);

        List<RangeRule> rangeRules = getRangeRules(rootNode);
        // A rule needs at least one way to match a user: a non-empty white list, a non-empty range
        // list, or both.
        if (com.alibaba.dubbo.common.utils.CollectionUtils.isEmpty(whiteListData)
                && com.alibaba.dubbo.common.utils.CollectionUtils.isEmpty(rangeRules)) {
            return null;
        }
        rule.setRanges(rangeRules);

        JsonNode truncateType = rootNode.get(TRUNCATE_TYPE_KEY);
        // The text is uppercased before the enum lookup, so letter case in the JSON does not
        // matter; an absent key or a name with no matching constant falls back to RIGHT.
        TruncateTypeEnum truncateTypeEnum = null == truncateType ? TruncateTypeEnum.RIGHT :
                EnumUtils.getEnum(TruncateTypeEnum.class, truncateType.asText().toUpperCase());
        rule.setTruncateType(null == truncateTypeEnum ? TruncateTypeEnum.RIGHT : truncateTypeEnum);

        JsonNode truncateMaxSize = rootNode.get(TRUNCATE_MAX_SIZE_KEY);

        // Only a JSON integer counts: a quoted "10" or an absent key gives 0, and negative values
        // are also stored as 0.
        int maxSize = (null != truncateMaxSize && truncateMaxSize.isInt()) ? truncateMaxSize.asInt() : 0;
        maxSize = maxSize <= 0 ? 0 : maxSize;
        rule.setTruncateMaxSize(maxSize);

        return rule;
    }

    /**
     * 路径汇总
     */
    public enum RulePath {
        /**
         * Subnode paths appended after /config/canary and the config prefix; the description text
         * plays no part in path building.
         */
        FilePath("/rules_file", "灰度详细文件规则"), RulesPath("/rules", "灰度规则");
        private final String path;
        private final String desc;

        RulePath(String path, String desc) {
            this.path = path;
            this.desc = desc;
        }

        public String getPath() {
            return path;
        }

        public String getDesc() {
            return desc;
        }
    }

}
