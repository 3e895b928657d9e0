package com.alibaba.dubbo.common.status;

import java.util.Map;

/**
 * The result of a {@link StatusChecker}: a level, a message, a description and (the project's
 * addition) a map of details for the health endpoint.
 */
public class Status {

    private final Level level;

    private final String message;

    private final String description;

    private final Map<String, Object> details;

    public Status(Level level) {
        this(level, null, (String) null);
    }

    public Status(Level level, String message) {
        this(level, message, (String) null);
    }

    public Status(Level level, String message, String description) {
        this.level = level;
        this.message = message;
        this.description = description;
        this.details = null;
    }

    public Status(Level level, String message, Map<String, Object> details) {
        this.level = level;
        this.message = message;
        this.description = null;
        this.details = details;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    /**
     * Status levels.
     */
    public enum Level {
        OK,
        WARN,
        ERROR,
        UNKNOWN
    }
}
