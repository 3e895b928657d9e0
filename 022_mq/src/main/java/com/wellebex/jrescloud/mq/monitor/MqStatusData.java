/*
 * Holds an MQ health snapshot: a root level string, with OK, ERROR, WARN and UNKNOWN constants
 * provided, and a details map. The map is keyed by section name, and each section is a list of
 * per-item property maps.
 */
package com.wellebex.jrescloud.mq.monitor;

import java.util.List;
import java.util.Map;

/**
 * 中间件状态
 */
public class MqStatusData {
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String WARN = "WARN";
    public static final String UNKNOWN = "UNKNOWN";


    private static final String BINDERS = "binders";
    private static final String INPUTS = "inputs";
    private static final String OUTPUTS = "outputs";

    /**
     * 根节点状态
     */
    private String level;

    /**
     * 详细信息
     */
    private Map<String, List<Map<String, Object>>> details;

    /**
     * Leaves details null, so getBinders, getInputs and getOutputs all return null.
     */
    public MqStatusData(String level) {
        this.level = level;
    }

    /**
     * Stores the given map reference, so later changes to that map show through the getters.
     */
    public MqStatusData(String level, Map<String, List<Map<String, Object>>> details) {
        this.level = level;
        this.details = details;
    }


    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }


    public Map<String, List<Map<String, Object>>> getDetails() {
        return details;
    }

    public void setDetails(Map<String, List<Map<String, Object>>> details) {
        this.details = details;
    }

    public List<Map<String, Object>> getBinders() {
        // Returns null when details is unset or the key is absent, but returns an empty list
        // as-is. For example, with details {"inputs": []}, getInputs returns an empty list and
        // getBinders returns null.
        if (details != null && details.containsKey(BINDERS)) {
            return details.get(BINDERS);
        }
        return null;
    }

    public List<Map<String, Object>> getInputs() {
        if (details != null && details.containsKey(INPUTS)) {
            return details.get(INPUTS);
        }
        return null;
    }

    public List<Map<String, Object>> getOutputs() {
        if (details != null && details.containsKey(OUTPUTS)) {
            return details.get(OUTPUTS);
        }
        return null;
    }
}
