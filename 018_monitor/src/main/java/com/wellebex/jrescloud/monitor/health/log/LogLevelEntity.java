/*
 * State of one logger as returned by the endpoint: its name, the level in force now, the level it
 * had before the endpoint first changed it, and whether the endpoint created its configuration.
 * Jackson serializes it through the getters, and currentLevel and originLevel are named
 * explicitly.
 */
package com.wellebex.jrescloud.monitor.health.log;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LogLevelEntity {

    private String logger;
    @JsonProperty(value = "currentLevel")
    private String currentLevel;
    @JsonProperty(value = "originLevel")
    private String originLevel;
    /**
     * Boxed, yet both endpoint constructor calls pass the result of a set lookup, so it is never
     * null there.
     */
    private Boolean added;

    public LogLevelEntity(String logger, String currentLevel, String originLevel, Boolean added) {
        this.logger = logger;
        this.currentLevel = currentLevel;
        this.originLevel = originLevel;
        this.added = added;
    }

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public String getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(String currentLevel) {
        this.currentLevel = currentLevel;
    }

    public String getOriginLevel() {
        return originLevel;
    }

    public void setOriginLevel(String originLevel) {
        this.originLevel = originLevel;
    }

    public Boolean getAdded() {
        return added;
    }

    public void setAdded(Boolean added) {
        this.added = added;
    }
}
