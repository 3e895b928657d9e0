/*
 * Keeps a process-wide registry of partition rules keyed by service and group, plus two side
 * tables that link configuration file names to a rule key and to a set of enum values. The writers
 * (updateRoot, updateFileRules, removeFileRule, removeRule) change the three maps while holding
 * one static lock and keep them in step. A file's enum set may arrive before or after its rule:
 * updateRoot pulls stored sets into the rule, and updateFileRules pushes new sets into a rule that
 * is already registered. Readers fetch a rule by key, and can also require that its column match.
 * An enable flag is held alongside.
 */
package com.wellebex.jrescloud.common.partition.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class PartitionContext {

    /**
     * Every method that changes RULES, FILE2RULES or FILES_RULES does so while holding this lock.
     */
    private static Lock LOCK = new ReentrantLock();
    private static boolean ENABLE = false;
    /**
     * Maps a rule key, as built by PartitionUtils.generalKey(service, group), to the registered
     * rule. A later rule with the same key replaces the earlier one.
     */
    private static Map<String,PartitionRule> RULES = new HashMap<>();
    //key:fileName,value:rule key
    private static Map<String,String> FILE2RULES = new HashMap<>();
    //key:fileName,value:enum values
    private static Map<String,Set<String>> FILES_RULES = new HashMap<>();

    @Deprecated
    public static void updateRoot(PartitionRule partitionRule){
        updateRoot(partitionRule,true);
    }

    /**
     * Registers or replaces the rule under its service&group key; a null rule is ignored. With
     * appendFileRule, each file-to-partition entry of the rule first receives any enum set stored
     * earlier for that file. Every non-blank file name is then mapped to this rule key, so that
     * later updateFileRules calls can find the rule.
     */
    public static void updateRoot(PartitionRule partitionRule, boolean appendFileRule){
        if(partitionRule == null){
            return;
        }
        LOCK.lock();
        try{
            // Example: service "orders" and group "g1" give the key "orders&g1"; blank parts are
            // skipped.
            String key = PartitionUtils.generalKey(partitionRule.getServcie(), partitionRule.getGroup());
            if(appendFileRule){
                Map<String,String> files = partitionRule.getFileRules();
                if(null != files && !files.isEmpty()){
                    files.forEach((k,v)-> appendEnums(k,v,partitionRule));
                    Set<String> fileSet = files.keySet().stream().filter(k->StringUtils.isNotBlank(k)).collect(Collectors.toSet());
                    fileSet.stream().filter(v->StringUtils.isNotBlank(v)).forEach(v-> FILE2RULES.put(v,key));
                }
            }
            RULES.put(key,partitionRule);
        }finally {
            LOCK.unlock();
        }
    }

    /**
     * 把fileName在之前配置的枚举分片规则，放入partitionRule
     * @param fileName
     * @param partition
     * @param partitionRule
     */
    @Deprecated
    private static void appendEnums(String fileName,String partition,PartitionRule partitionRule){
        if(StringUtils.isBlank(fileName) || StringUtils.isBlank(partition) || partitionRule == null){
            return;
        }
        // updateFileRules stores enum sets even before any rule exists, which is what lets a rule
        // registered later pick them up here.
        Set<String> rules = FILES_RULES.get(fileName);
        if(null == rules || rules.isEmpty()){
            return;
        }
        partitionRule.updateEnumRules(partition,rules);
    }

    /**
     * Stores the file's enum set. If the file is already mapped to a registered rule, it then
     * replaces that rule's enum set for the partition the rule assigns to the file. Null or empty
     * input changes nothing.
     */
    @Deprecated
    public static void updateFileRules(String fileName,Set<String> newRules){
        if(fileName == null || fileName.isEmpty() || newRules == null || newRules.isEmpty()){
            return;
        }
        LOCK.lock();
        try{
            // Stored as soon as the input passes the checks, so the set is kept even when no rule
            // is linked to the file yet.
            FILES_RULES.put(fileName,newRules);
            String key = FILE2RULES.get(fileName);
            if(null == key || key.isEmpty()){
                return;
            }
            PartitionRule partitionRule = RULES.get(key);
            if(partitionRule == null){
                return;
            }
            Map<String,String> mapping = partitionRule.getFileRules();
            if(mapping == null || mapping.isEmpty()){
                return;
            }
            // If the rule does not list this file, partition is null and updateEnumRules ignores
            // the call.
            String partition = mapping.get(fileName);
            partitionRule.updateEnumRules(partition,newRules);
        }finally {
            LOCK.unlock();
        }
    }

    /**
     * A file with no stored enum set returns before locking. The check is repeated under the lock
     * because the map may change between the two reads.
     */
    @Deprecated
    public static void removeFileRule(String name){
        if(null == name || name.isEmpty()){
            return;
        }
        Set<String> enums = FILES_RULES.get(name);
        if(null == enums || enums.isEmpty()){
            return;
        }
        LOCK.lock();
        try{
            enums = FILES_RULES.get(name);
            if(null == enums || enums.isEmpty()){
                return;
            }
            // From here the file's link in FILE2RULES is dropped on every path. The enum values
            // are removed from the rule only when the rule still maps the file to a non-blank
            // partition.
            FILES_RULES.remove(name);
            String key = FILE2RULES.get(name);
            if(key == null || key.isEmpty()){
                if(FILE2RULES.containsKey(name)){
                    FILE2RULES.remove(name);
                }
                return;
            }
            PartitionRule rule = RULES.get(key);
            if(null == rule){
                FILE2RULES.remove(name);
                return;
            }
            Map<String,String> files = rule.getFileRules();
            if(null == files || files.isEmpty()){
                FILE2RULES.remove(name);
                return;
            }
            String partition = files.get(name);
            if(null == partition || partition.isEmpty()){
                FILE2RULES.remove(name);
                return;
            }
            //移除文件与规则的对应关系
            FILE2RULES.remove(name);
            //在rule中移除对应的枚举值
            rule.removeEnums(partition,enums);
        }finally {
            LOCK.unlock();
        }
    }

    @Deprecated
    public static void removeRule(String index){
        removeRule(index,true);
    }

    /**
     * Removes the first rule whose index equals the argument, found by scanning all registered
     * rules. With removeFileRule, its file names are also unlinked in FILE2RULES. Enum sets in
     * FILES_RULES are left in place, so a rule registered again can pick them up.
     */
    public static void removeRule(String index,boolean removeFileRule){
        if(null == index || index.isEmpty()){
            return;
        }
        LOCK.lock();
        try{
            Optional<PartitionRule> indexRule = RULES.values().stream()
                    .filter(rule -> null != rule).filter(rule -> index.equals(rule.getIndex())).findFirst();
            PartitionRule res = indexRule.isPresent()?indexRule.get():null;
            if(res == null){
                return;
            }
            if (removeFileRule){
                Map<String, String> files = res.getFileRules();
                if (null == files || files.isEmpty()) {
                    RULES.remove(PartitionUtils.generalKey(res.getServcie(), res.getGroup()));
                    return;
                }

                files.keySet().forEach(key -> FILE2RULES.remove(key));
            }
            // The map key is rebuilt from service and group, the same way updateRoot stored it.
            RULES.remove(PartitionUtils.generalKey(res.getServcie(),res.getGroup()));
        }finally {
            LOCK.unlock();
        }
    }

    public static PartitionRule get(String key){
        if(StringUtils.isBlank(key)){
            return null;
        }
        LOCK.lock();
        try{
            return RULES.get(key);
        }finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns the rule only when its column equals filter, so a lookup for a different sharding
     * column, or a blank one, yields null. The column check runs after the lock is released.
     */
    public static PartitionRule get(String key,String filter){
        if(StringUtils.isBlank(key) || StringUtils.isBlank(filter)){
            return null;
        }
        PartitionRule rule;
        LOCK.lock();
        try{
            rule = RULES.get(key);
        }finally {
            LOCK.unlock();
        }
        if(null == rule){
            return null;
        }
        if(filter.equals(rule.getColumn())){
            return rule;
        }
        return null;
    }


    public static void setEnable(boolean enable) {
        ENABLE = enable;
    }

    public static boolean enable() {
        return ENABLE;
    }

    /**
     * Returns the live map itself, so later registrations and removals show through it.
     */
    public static Map<String,PartitionRule> getRULES() {
        return RULES;
    }
}
