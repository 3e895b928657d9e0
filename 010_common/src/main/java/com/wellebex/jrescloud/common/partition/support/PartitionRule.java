/*
 * Describes how one service and group shard data on one column: exact value sets, numeric ranges
 * and wildcard patterns per partition, a default node in properties, and a file-to-partition
 * mapping. Instances are made only through Builder, which hands its fields straight to the private
 * constructor. PartitionContext later changes the enum sets in place through updateEnumRules and
 * removeEnums, and PartitionUtils reads the rule to choose a partition for a value.
 */
package com.wellebex.jrescloud.common.partition.support;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellebex.jrescloud.common.support.IBuilder;

public class PartitionRule {

    /**
     * Identifier that PartitionContext.removeRule uses to find the rule to drop.
     */
    private String index;

    /**
     * Together with group, forms the registry key "service&group".
     */
    private String servcie;

    private String group;

    private String type;

    /**
     * The default_node entry names the fallback partition, used when no other rule matches or the
     * value is empty.
     */
    private Map<String,String> properties;

    /**
     * The sharding column; PartitionContext.get(key, filter) returns the rule only for this
     * column.
     */
    private String column;

    /**
     * Length limit for range matching. When it is above zero and the value is longer, the value is
     * cut to this many characters before parsing.
     */
    private int maxSize;

    /**
     * The constructor overwrites this initializer, so a built rule holds whatever the builder had,
     * or null if it was never set. Range matching treats anything other than "left" (ignoring
     * case) as keeping the rightmost characters.
     */
    @JsonProperty(value = "truncateType")
    private String truncateType = "right";

    /**
     * Maps each partition name to the exact values routed to it; this is the first matcher tried.
     */
    @JsonProperty(value = "enumRules")
    private Map<String,Set<String>> enumRules;

    @JsonProperty(value = "rangeRules")
    private Map<String,Set<String>> rangeRules;

    /**
     * Maps each partition name to numeric ranges; range matching reads this after the enum check.
     */
    @JsonProperty(value = "listRangeRules")
    private Map<String,List<RangeRule>> listRangeRules;

    /**
     * Maps each partition name to wildcard patterns using * or ?, tried after the ranges.
     */
    @JsonProperty(value = "extRules")
    private Map<String,Set<String>> extRules;

    private Set<String> forbiddens;

    /**
     * Maps each file name to a partition name, telling PartitionContext which partition's enum set
     * a file's values belong in.
     */
    @JsonProperty(value = "fileRules")
    private Map<String,String> fileRules;

    /**
     * Stores every argument by reference, with no copying or validation, so the builder's maps end
     * up shared with the rule.
     */
    private PartitionRule(String service, String type, Map<String, String> properties, String column, int maxSize,
                          Map<String, Set<String>> enumRules, Map<String, Set<String>> rangeRules, Map<String, Set<String>> extRules,
                          Set<String> forbiddens,String group,Map<String,String> fileRules,String index,String truncateType,
                          Map<String, List<RangeRule>> listRangeRules) {
        this.servcie = service;
        this.type = type;
        this.properties = properties;
        this.column = column;
        this.maxSize = maxSize;
        this.enumRules = enumRules;
        this.rangeRules = rangeRules;
        this.extRules = extRules;
        this.forbiddens = forbiddens;
        this.group = group;
        this.fileRules = fileRules;
        this.index = index;
        this.truncateType = truncateType;
        this.listRangeRules = listRangeRules;
    }

    public String getIndex() {
        return index;
    }

    public String getServcie() {
        return servcie;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getColumn() {
        return column;
    }

    public int getMaxSize() {
        return maxSize;
    }


    public Map<String, Set<String>> getEnumRules() {
        return enumRules;
    }

    public Map<String, Set<String>> getRangeRules() {
        return rangeRules;
    }

    public Map<String, Set<String>> getExtRules() {
        return extRules;
    }

    public Set<String> getForbiddens() {
        return forbiddens;
    }

    public String getGroup() {
        return group;
    }

    public Map<String, String> getFileRules() {
        return fileRules;
    }

    public String getTruncateType(){
        return truncateType;
    }

    /**
     * Drops the file's partition mapping. A null or empty mapping, or an unknown name, leaves the
     * rule unchanged.
     */
    public void removeFile(String name){
        if(null == fileRules || fileRules.isEmpty()){
            return;
        }
        if(fileRules.containsKey(name)){
            fileRules.remove(name);
        }
    }

    /**
     * Removes the given values from the partition's set in place. A blank partition, empty input
     * or an unknown partition changes nothing.
     */
    public void removeEnums(String partition,Set<String> enums){
        if(enumRules == null || enumRules.isEmpty() || StringUtils.isBlank(partition) || enums == null || enums.isEmpty()){
            return;
        }
        Set<String> temps = enumRules.get(partition);
        if(temps == null){
            return;
        }
        // Works on the stored set itself, so any other holder of that same set also loses the
        // values.
        temps.removeIf(temp -> enums.contains(temp));
    }

    /**
     * Replaces the partition's set with the given one rather than merging, and keeps that set
     * object itself. The enum map is created on first use when the rule was built without one.
     */
    public void updateEnumRules(String partition,Set<String> rules){
        if(null == partition || partition.isEmpty() || rules == null || rules.isEmpty()){
            return;
        }
        if(getEnumRules() == null){
            enumRules = new HashMap<>();
        }
        getEnumRules().put(partition, rules);
    }

    public Map<String, List<RangeRule>> getListRangeRules(){
        return listRangeRules;
    }

    /**
     * Prints one field per line and shows null maps as {}. listRangeRules is not printed, and a
     * null truncateType appears as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("index = ");
        sb.append(getIndex() == null ? "" : getIndex()).append(System.lineSeparator());
        sb.append("servcie = ").append(getServcie() == null ? "" : getServcie()).append(System.lineSeparator());
        sb.append("group = ").append(getGroup() == null ? "" : getGroup()).append(System.lineSeparator());
        sb.append("type = ").append(getType() == null ? "" : getType()).append(System.lineSeparator());
        sb.append("properties = ").append(getProperties() == null ? "{}" : getProperties()).append(System.lineSeparator());
        sb.append("column = ").append(getColumn() == null ? "" : getColumn()).append(System.lineSeparator());
        sb.append("maxSize = ").append(getMaxSize()).append(System.lineSeparator());
        sb.append("truncateType = ").append(getTruncateType()).append(System.lineSeparator());
        sb.append("enumRules = ").append(getEnumRules() == null ? "{}" : getEnumRules()).append(System.lineSeparator());
        sb.append("rangeRules = ").append(getRangeRules() == null ? "{}" : getRangeRules()).append(System.lineSeparator());
        sb.append("extRules = ").append(getExtRules() == null ? "{}" : getExtRules()).append(System.lineSeparator());
        sb.append("forbiddens = ").append(getForbiddens() == null ? "{}" : getForbiddens()).append(System.lineSeparator());
        sb.append("fileRules = ").append(getFileRules() == null ? "{}" : getFileRules()).append(System.lineSeparator());
        return sb.toString();
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * Collects field values and passes them unchanged to the constructor on build. Several builds
     * from one builder share the same map and set instances.
     */
    public static class Builder implements IBuilder<PartitionRule> {
        private String index;
        private String service;
        private String group;
        private String type;
        private Map<String,String> properties;
        private String column;
        /**
         * Stays 0 when not set, which turns off truncation in range matching.
         */
        private int maxSize;
        /**
         * Has no default, so without setTruncateType the built rule's truncateType is null.
         */
        private String truncateType;
        private Map<String,Set<String>> enumRules;
        private Map<String,Set<String>> rangeRules;
        private Map<String,List<RangeRule>> listRangeRules;
        private Map<String,Set<String>> extRules;
        private Set<String> forbiddens;
        private Map<String,String> fileRules;

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public Builder setColumn(String column) {
            this.column = column;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setEnumRules(Map<String, Set<String>> enumRules) {
            this.enumRules = enumRules;
            return this;
        }

        public Builder setRangeRules(Map<String, Set<String>> rangeRules) {
            this.rangeRules = rangeRules;
            return this;
        }

        public Builder setListRangeRules(Map<String, List<RangeRule>> listRangeRules) {
            this.listRangeRules = listRangeRules;
            return this;
        }

        public Builder setExtRules(Map<String, Set<String>> extRules) {
            this.extRules = extRules;
            return this;
        }

        public Builder setForbiddens(Set<String> forbiddens) {
            this.forbiddens = forbiddens;
            return this;
        }

        public Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        public Builder setFileRules(Map<String, String> fileRules) {
            this.fileRules = fileRules;
            return this;
        }

        public Builder setIndex(String index) {
            this.index = index;
            return this;
        }

        public Builder setTruncateType(String truncateType){
            this.truncateType = truncateType;
            return this;
        }

        @Override
        public PartitionRule build() {
            return new PartitionRule(service,type,properties,column,maxSize,enumRules,rangeRules,extRules,forbiddens,group,fileRules,index,truncateType,listRangeRules);
        }
    }
}
