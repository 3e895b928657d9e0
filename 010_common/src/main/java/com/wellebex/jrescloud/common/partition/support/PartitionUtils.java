/*
 * Chooses the partition for a sharding value under the rule that PartitionContext holds for an
 * application and group. getPartition looks the rule up by the key generalKey builds and by
 * column. It then tries exact enum values, numeric ranges on a possibly truncated value, prefix
 * wildcards and finally the default_node property, returning the first non-blank partition found
 * or null. Each helper logs its decision only when debug logging is on.
 */
package com.wellebex.jrescloud.common.partition.support;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionUtils {

    private static final Logger log = LoggerFactory.getLogger("com.wellebex.jrescloud.common.partition");
    /**
     * Only this truncateType value, ignoring case, keeps the leftmost characters; any other value,
     * including null, keeps the rightmost.
     */
    private static String TRUNCATE_LEFT = "left";


    /**
     * Joins the non-empty parts with "&" and skips null or empty ones, so ("orders", null, "g1")
     * gives "orders&g1". No arguments give null, while all-empty arguments give an empty string.
     * Parts that contain "&" can yield the same key from different inputs, as ("a&b","c") and
     * ("a","b&c") both give "a&b&c".
     */
    public static String generalKey(String ... keys){
        if(keys == null || keys.length == 0){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for(int i = 0 ; i < keys.length ; i++){
            if(keys[i] == null || keys[i].length() == 0){
                continue;
            }
            if(isFirst){
                sb.append(keys[i]);
                isFirst = false;
            }else{
                sb.append("&").append(keys[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for a blank application or group, a null value, or when no rule is registered
     * for the key and column.
     */
    public static String getPartition(String providerApplication,String providerGroup,String column,String value){
        if(StringUtils.isBlank(providerApplication) ||
                StringUtils.isBlank(providerGroup) ||
                null == value) {
            return null;
        }
        PartitionRule rule = PartitionContext.get(generalKey(providerApplication,providerGroup),column);
        if(null == rule){
            return null;
        }
        // An empty value skips every matcher and gets only the default partition.
        if(value.length() == 0){
            String defaultPartition = getDefaultPartition(value, rule);
            if(StringUtils.isBlank(defaultPartition)){
                return null;
            }
            return defaultPartition;
        }
        String partition = getEnumMatchPartition(value,rule);
        if(StringUtils.isNotBlank(partition)){
            return partition;
        }
        partition = getRangeMatchPartition(value,rule);
        if(StringUtils.isNotBlank(partition)){
            return partition;
        }
        partition = getWildcardMatchPartition(value,rule);
        if(StringUtils.isNotBlank(partition)){
            return partition;
        }
        partition = getDefaultPartition(value,rule);
        if(StringUtils.isNotBlank(partition)){
            return partition;
        }
        // Reached when no matcher found a partition and no default_node is set.
        if (log.isDebugEnabled()) {
            log.debug("[PartitionUtils:getPartition-end-of-world] nothing matches the rule , should not happen, print information for debug only: column [" + column + "] ,Sharding value [" + value + "] , group [" + providerGroup + "],application[" + providerApplication + "], rule:[" + rule.toString() + "]");
        }
        return null;
    }

    /**
     * 获取确定分库
     * @param customId
     * @return
     */
    private static String getEnumMatchPartition(String customId,PartitionRule rule){
        // Returns the first partition, in the map's iteration order, whose set contains the value
        // exactly. Null or empty sets are skipped.
        Map<String,Set<String>> enumRules = rule.getEnumRules();
        if(null == enumRules || enumRules.isEmpty()){
            return null;
        }
        for(Map.Entry<String,Set<String>> entry : enumRules.entrySet()){
            Set<String> table = entry.getValue();
            if(table == null || table.isEmpty()){
                continue;
            }
            if(table.contains(customId)){
                if (log.isDebugEnabled()) {
                    log.debug("[PartitionUtils:getPartition-enum-match] Sharding column [" + rule.getColumn() + "] , Sharding value [" + customId + "], match the enum rule and find the partition [" + entry.getKey() + "] for group [" + rule.getGroup()+"] and application["+rule.getServcie()+"]");
                }
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 范围分库,超过maxSize时按truncateType截取
     * @param customId
     * @param rule
     * @return
     */
    private static String getRangeMatchPartition(String customId,PartitionRule rule){
        Map<String,List<RangeRule>> rangeRules = rule.getListRangeRules();
        if(null == rangeRules || rangeRules.isEmpty()){
            return null;
        }
        int size = rule.getMaxSize();
        int len = customId.length();
        String truncateSharding = customId;
        //实际sharding的字符串长度大于prop的maxlength限制，根据truncateType配置进行截取
        if (size > 0 && len > size) {
            if(isLeftTruncateFromRule(rule.getTruncateType())){
                //左边截取maxLength长度
                truncateSharding = customId.substring(0, size);
            }else {
                //右边截取maxLength长度
                truncateSharding = customId.substring(len - size);
            }
        }
        int sharding = 0;
        try{
            // If the value is not a decimal integer or is outside int range after truncation,
            // range matching returns null, so the wildcard and default steps still run.
            sharding = Integer.parseInt(truncateSharding);
        }catch (Exception e){
            return null;
        }
        for(Map.Entry<String,List<RangeRule>> entry : rangeRules.entrySet()){
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            for(RangeRule range : entry.getValue()){
                // Ranges are tested partition by partition in iteration order, and the first
                // matching range decides.
                if(range.isRangeMatch(sharding)){
                    if (log.isDebugEnabled()) {
                        log.debug("[PartitionUtils:getPartition-range-rule] Sharding column [" + rule.getColumn() + "] , sharding/truncate value [" + truncateSharding + "], match the Range rule " + range + " and find the partition [" + entry.getKey() + "] for group [" + rule.getGroup()+"] and application["+rule.getServcie()+"]");
                    }
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static boolean isLeftTruncateFromRule(String truncateType){
        return TRUNCATE_LEFT.equalsIgnoreCase(truncateType);
    }

    /**
     * 匹配前缀
     * @param customId
     * @param rule
     * @return
     */
    private static String getWildcardMatchPartition(String customId,PartitionRule rule){
        // Tries every pattern of every partition and returns the first partition with a match.
        // Unlike range matching, it sees the whole, untruncated value.
        Map<String,Set<String>> extRules = rule.getExtRules();
        if(null == extRules || extRules.isEmpty()){
            return null;
        }
        for(Map.Entry<String,Set<String>> entry : extRules.entrySet()){
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            for(String val : entry.getValue()){
                if(wildcardMatch(customId,val)){
                    if (log.isDebugEnabled()) {
                        log.debug("[PartitionUtils:getPartition-wildcard-rule] Sharding column [" + rule.getColumn() + "] , Sharding  value [" + customId + "], match the WILDCARD MATCH rule [" + val + "] and find the partition [" + entry.getKey() + "] for group [" + rule.getGroup()+"] and application["+rule.getServcie()+"]");
                    }
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Only the first *, or the first ? if there is no *, is considered, and it must not be the
     * first character. A blank target, or a pattern with neither character, never matches.
     */
    private static boolean wildcardMatch(String target,String wildcard){

        if(StringUtils.isBlank(target)){
            return false;
        }
        // With *, the text before it must be a prefix of the target: "12*" matches "12" and
        // "1234".
        int mark = wildcard.indexOf("*");
        if(mark > 0){
            String start = wildcard.substring(0,mark);
            if(target.startsWith(start)){
                return true;
            }
            return false;
        }
        mark = wildcard.indexOf("?");
        // With ?, the target must be as long as the pattern and start with the text before the ?.
        // Characters after the ? are not compared, so "12?4" matches "1299".
        if(mark > 0){
            if(target.length() != wildcard.length()){
                return false;
            }
            String start = wildcard.substring(0,mark);
            if(target.startsWith(start)){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 当所有规则都无法匹配时，使用默认分库
     * @param customId
     * @param rule
     * @return
     */
    private static String getDefaultPartition(String customId,PartitionRule rule){
        // customId is used only in the debug message; the result depends only on the default_node
        // property.
        Map<String,String> properties = rule.getProperties();
        if(properties != null && !properties.isEmpty()) {

            String defaultPartition = properties.get("default_node");
            if(StringUtils.isNotBlank(defaultPartition)){
                if (log.isDebugEnabled()) {
                    log.debug("[PartitionUtils:getPartition-last_rule] do NOT find any match for Sharding column [" + rule.getColumn() + "] , Sharding value [" + customId + "], use the default_node value in rule: [" + defaultPartition + "] for group [" + rule.getGroup()+"] and application["+rule.getServcie()+"]");
                }
                return defaultPartition;
            }
            // A default_node that is present but blank counts as unset.
            return null;

        }else {
            if (log.isDebugEnabled()) {
                log.debug("[PartitionUtils:getPartition-last_rule] rule.getProperties is null, return null and quit partition selection");
            }
            return null;
        }
    }

    /**
     * Does the same lookup as the private overload, for callers that hold a rule, but without
     * logging; a null rule gives null.
     */
    public static String getDefaultPartition(PartitionRule partitionRule){
        if(partitionRule == null){
            return null;
        }
        Map<String,String> properties = partitionRule.getProperties();

        if (properties == null || properties.isEmpty()){
            return null;
        }
        String defaultPartition = properties.get("default_node");
        if(StringUtils.isNotBlank(defaultPartition)){
            return defaultPartition;
        }
        return null;
    }

}
