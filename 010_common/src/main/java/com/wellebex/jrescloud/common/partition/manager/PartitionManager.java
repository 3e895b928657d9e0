/*
 * Turns rule data into PartitionRule objects and plain text into sets of lines, through one lazily
 * created instance. parseRules requires service_name, location_type and config in the JSON. It
 * reads each rule table under config, whose keys are comma lists and whose values are partition
 * names, and inverts it into partition-to-set maps; range_rules keys are also parsed into numeric
 * RangeRule lists. When a channel and base path are passed, each file named in file_rules is read
 * through the channel and its lines are merged into its partition's enum set. Any exception during
 * parsing is logged and gives null.
 */
package com.wellebex.jrescloud.common.partition.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.channel.AbstractReadChannel;
import com.wellebex.jrescloud.common.partition.support.PartitionRule;
import com.wellebex.jrescloud.common.partition.support.RangeRule;
import com.wellebex.jrescloud.common.partition.support.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分区管理器 单例模式
 */
public class PartitionManager {

    private static final Logger log = LoggerFactory.getLogger(PartitionManager.class);

    /**
     * 实例
     */
    private static PartitionManager MANAGER = null;

    private static final String KEY_GROUP = "group";

    private static final String KEY_CONFIG = "config";

    private static final String KEY_COLUMN = "column";

    private static final String KEY_SERVICE = "service_name";

    private static final String KEY_MAX_SIZE = "max_size";

    private static final String KEY_TRUNCATE_TYPE = "truncate_type";

    private static final String KEY_ENUM_RULES = "enum_rules";

    private static final String KEY_FILE_RULES = "file_rules";

    private static final String KEY_RANGE_RULES = "range_rules";

    private static final String KEY_LOCATION_TYPE = "location_type";

    private static final String KEY_RANGE_EXT_RULES = "range_ext_rules";

    private static final String KEY_DEFAULT_PARTITION = "default_node";

    private static final String KEY_FORBIDDEN_ENUM_RULES = "forbidden_enum_rules";

    private static final String LINE_BREAK = "\n";

    /**
     * Checked before LINE_BREAK: text that contains "\r\n" anywhere is split on "\r\n" only.
     */
    private static final String CARRIAGE_RETURN_AND_LINE_BREAK = "\r\n";

    private static final int LEN_TWO = 2;

    private static final String TRUNCATE_TYPE_LEFT = "left";

    /**
     * 不允许外部手动构建
     */
    private PartitionManager() {
    }

    /**
     * 单例获取实例
     *
     * @return 实例
     */
    public static PartitionManager getInstance() {
        // Fast path reads without locking; the second check inside the lock stops two threads that
        // both saw null from each creating an instance.
        if (null != MANAGER) {
            return MANAGER;
        }
        synchronized (PartitionManager.class) {
            if (null != MANAGER) {
                return MANAGER;
            }
            MANAGER = new PartitionManager();
        }
        return MANAGER;
    }

    /**
     * 解析文本类规则数据
     *
     * @param data 数据
     * @return java.util.Set<String>
     */
    public Set<String> parseFileRules(String data) {
        return parseFileRules(null, data);
    }

    /**
     * 解析文本类规则数据
     *
     * @param path 路径
     * @param data 数据
     * @return java.util.Set<String>
     */
    @Deprecated
    public Set<String> parseFileRules(String path, String data) {
        // 判空
        String rules = data;
        // Blank input gives null, not an empty set, so callers must check for null.
        if (StringUtils.isBlank(rules)) {
            return null;
        }
        // 解析
        String[] newRules = null;
        if (rules.contains(CARRIAGE_RETURN_AND_LINE_BREAK)) {
            newRules = rules.split(CARRIAGE_RETURN_AND_LINE_BREAK);
        } else {
            newRules = rules.split(LINE_BREAK);
        }
        // Duplicate lines collapse and lines are not trimmed: "a\r\nb\r\na" gives {"a","b"}.
        return new HashSet<>(Arrays.asList(newRules));
    }

    /**
     * 解析分区规则
     *
     * @param index index
     * @param data  数据
     * @return com.wellebex.jrescloud.common.partition.support.PartitionRule
     */
    public PartitionRule parseRules(String index, String data) {
        return parseRules(index, data, null, null);
    }

    /**
     * 解析分区规则
     *
     * @param index            index
     * @param data             数据
     * @param channel          通道
     * @param baseFileRulePath 文本类规则基础路径
     * @return com.wellebex.jrescloud.common.partition.support.PartitionRule
     */
    public PartitionRule parseRules(String index, String data, AbstractReadChannel channel, String baseFileRulePath) {
        // Every failure below, whether a missing field or an exception, returns null, never a
        // partly filled rule.
        try {
            JSONObject json = JSON.parseObject(data);
            if (null == json) {
                return null;
            }
            // 解析服务名
            String service = json.getString(KEY_SERVICE);
            // service_name and location_type must be non-empty strings and config must be an
            // object; group and column may be absent and then stay null.
            if (null == service || service.isEmpty()) {
                log.warn("Incorrect format of rule data,because there is no service field in index = {}", index);
                return null;
            }
            // 解析类型
            String type = json.getString(KEY_LOCATION_TYPE);
            if (null == type || type.isEmpty()) {
                log.warn("Incorrect format of rule data,because there is no type field in index = {}", index);
                return null;
            }


            JSONObject config = json.getJSONObject(KEY_CONFIG);
            if (null == config) {
                log.warn("Incorrect format of rule data,because there is no config field in index = {}", index);
                return null;
            }

            String group = json.getString(KEY_GROUP);

            //获取分组字段
            String column = config.getString(KEY_COLUMN);


            //获取最大分组个数
            int maxSize = config.getIntValue(KEY_MAX_SIZE);
            // getIntValue gives 0 for a missing key, and negative values are also set to 0.
            if (maxSize <= 0) {
                maxSize = 0;
            }
            //获取截断规则
            String truncateType = config.getString(KEY_TRUNCATE_TYPE);
            // Only "left", in any case, is kept as written: "Left" stays "Left", while "middle" or
            // a missing value becomes "right".
            if (truncateType == null || !TRUNCATE_TYPE_LEFT.equalsIgnoreCase(truncateType)) {
                truncateType = "right";
            }

            // 解析分区规则
            JSONObject jsonEnum = config.getJSONObject(KEY_ENUM_RULES);
            // Example: enum_rules {"a,b":"p1","c":"p1"} becomes {p1:{a,b,c}}.
            Map<String, Set<String>> enums = transJsonReverse(jsonEnum);

            // 解析分区范围
            JSONObject jsonRange = config.getJSONObject(KEY_RANGE_RULES);
            // The same range_rules object is read twice, as raw strings and as parsed ranges:
            // {"1-10,20-30":"p2"} gives ranges {p2:{"1-10","20-30"}} and rangeRules
            // {p2:[RangeRule(1,10), RangeRule(20,30)]}.
            Map<String, Set<String>> ranges = transJsonReverse(jsonRange);
            Map<String, List<RangeRule>> rangeRules = getRangeRules(jsonRange);
            // 解析分区扩展范围
            JSONObject jsonExt = config.getJSONObject(KEY_RANGE_EXT_RULES);
            Map<String, Set<String>> exts = transJsonReverse(jsonExt);

            // 解析文本类分区
            JSONObject jsonFile = config.getJSONObject(KEY_FILE_RULES);
            // Unlike the maps above, this one is null when file_rules is missing or empty.
            // Example: {"x.txt,y.txt":"p3"} gives {x.txt:p3, y.txt:p3}.
            Map<String, String> files = transJson(jsonFile);
            // File contents are merged only when a channel, a base path and at least one file
            // entry are all present, so the two-argument parseRules never reads files.
            if (null != channel && baseFileRulePath != null && null != files && !files.isEmpty()) {
                files.entrySet().stream().forEach(file -> {
                    // The path is the base path, the channel's separator and the file name; a file
                    // whose data is blank is skipped.
                    String fileRuleData = channel.getPathData(baseFileRulePath + channel.getPathSeparator() + file.getKey());
                    Set<String> fileRuleEnums = parseFileRules(fileRuleData);
                    if (null == fileRuleEnums || fileRuleEnums.isEmpty()) {
                        return;
                    }
                    // The sets in enums are HashSets made by getSets, so adding to them in place
                    // works; a partition with no enum entry gets a new set.
                    Set<String> partitionEnums = enums.get(file.getValue());
                    if (null == partitionEnums) {
                        partitionEnums = new HashSet<>();
                    }
                    partitionEnums.addAll(fileRuleEnums);
                    enums.put(file.getValue(), partitionEnums);
                });
            }
            String defaultNode = config.getString(KEY_DEFAULT_PARTITION);
            Map<String, String> properties = new HashMap<>();
            // default_node is stored even when absent, as a null value.
            properties.put(KEY_DEFAULT_PARTITION, defaultNode);

            JSONArray jsonForbidden = config.getJSONArray(KEY_FORBIDDEN_ENUM_RULES);
            Set<String> forbiddens = null;
            if (null != jsonForbidden) {
                // Null elements are dropped, but a non-string element fails the cast and the catch
                // below turns the whole rule into null. Without forbidden_enum_rules the set stays
                // null rather than empty.
                forbiddens = jsonForbidden.stream().filter(obj -> obj != null).map(obj -> (String)obj)
                    .collect(Collectors.toSet());
            }
            PartitionRule rule = PartitionRule.newBuilder().setIndex(index).setService(service).setType(type)
                    .setGroup(group).setColumn(column).setEnumRules(enums).setRangeRules(ranges).setExtRules(exts)
                    .setForbiddens(forbiddens).setProperties(properties).setFileRules(files).setMaxSize(maxSize)
                    .setTruncateType(truncateType).setListRangeRules(rangeRules).build();

            return rule;
        } catch (Exception e) {
            log.warn("Failed to resolve rules under index = {}", index, e);
            return null;
        }
    }

    /**
     * Always returns a mutable map, empty when the object is missing, so parseRules can add file
     * rule entries to it.
     */
    private Map<String, Set<String>> transJsonReverse(JSONObject json) {
        Map<String, Set<String>> res = new HashMap<>();
        if (null == json) {
            return res;
        }
        Set<String> keys = json.keySet();
        if (null == keys || keys.isEmpty()) {
            return res;
        }
        keys.stream().forEach(key -> reduceReverse(json, key, res));
        return res;
    }

    private Map<String, List<RangeRule>> getRangeRules(JSONObject json) {
        Map<String, List<RangeRule>> partitionRangeRules = new HashMap<>();
        if (null == json) {
            return partitionRangeRules;
        }
        Set<String> keys = json.keySet();
        if (null == keys || keys.isEmpty()) {
            return partitionRangeRules;
        }
        keys.stream().forEach(key -> {
            String partition = json.getString(key);
            if (null == partition || partition.isEmpty()) {
                return;
            }
            List<RangeRule> rules = getRangeRules(getList(key));
            if (null == rules || rules.isEmpty()) {
                return;
            }
            // Lists for the same partition are merged; getRangeRules builds an ArrayList, so
            // addAll on it works.
            if (partitionRangeRules.containsKey(partition)) {
                partitionRangeRules.get(partition).addAll(rules);
            } else {
                partitionRangeRules.put(partition, rules);
            }
        });
        return partitionRangeRules;
    }

    private List<RangeRule> getRangeRules(List<String> rangeRules) {
        if (null == rangeRules || rangeRules.isEmpty()) {
            return null;
        }
        List<RangeRule> rules = new ArrayList<>();
        rangeRules.stream().forEach(range -> {
            if (StringUtils.isBlank(range)) {
                return;
            }
            // Each entry must split on "-" into exactly two integers. "5-9" gives RangeRule(5,9),
            // while "-5-9" splits into three parts and "a-9" fails to parse, so both are skipped.
            // The result may be an empty list, which the caller drops.
            String[] ranges = range.split("-");
            if (ranges.length != LEN_TWO) {
                return;
            }
            int start = 0;
            int end = 0;
            try {
                start = Integer.parseInt(ranges[0]);
                end = Integer.parseInt(ranges[1]);
            } catch (Exception e) {
                return;
            }
            rules.add(new RangeRule(start, end));
        });
        return rules;
    }

    private Map<String, String> transJson(JSONObject json) {
        if (null == json) {
            return null;
        }
        Set<String> keys = json.keySet();
        if (null == keys || keys.isEmpty()) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        keys.stream().forEach(key -> reduce(json, key, res));
        return res;
    }

    private Set<String> getSets(String val) {
        if (null == val || val.isEmpty()) {
            return null;
        }
        // No trimming: "a, b" yields "a" and " b", and "a,,b" also yields an empty string element.
        String[] arrays = val.split(",");
        return new HashSet<>(Arrays.asList(arrays));
    }

    private List<String> getList(String values) {
        // Arrays.asList returns a fixed-size list, so callers can only read it.
        return StringUtils.isBlank(values) ? null : Arrays.asList(values.split(","));
    }

    private void reduceReverse(JSONObject json, String key, Map<String, Set<String>> res) {
        String partition = json.getString(key);
        if (null == partition || partition.isEmpty()) {
            return;
        }
        Set<String> rules = getSets(key);
        if (null == rules || rules.isEmpty()) {
            return;
        }
        // When several keys name the same partition, their sets are merged into the first set
        // stored.
        if (res.containsKey(partition)) {
            res.get(partition).addAll(rules);
        } else {
            res.put(partition, rules);
        }
    }

    private void reduce(JSONObject json, String key, Map<String, String> res) {
        String partition = json.getString(key);
        if (null == partition || partition.isEmpty()) {
            return;
        }
        Set<String> rules = getSets(key);
        if (null == rules || rules.isEmpty()) {
            return;
        }
        // Each name maps to one partition; when two keys list the same name, the key processed
        // last wins.
        rules.forEach(k -> {
            String s = res.put(k, partition);
        });
    }

}
