/*
 * Holds the four raw request parameters of one logger operation. The endpoint splits loggers
 * itself and parses level itself, while the addLoggers text is decoded here into a map from name
 * to level.
 */
package com.wellebex.jrescloud.monitor.health.log;

import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class LoggerRequest {

    private String operationType;
    private String loggers;
    private String level;
    private String toAddLoggerConfigs;

    public LoggerRequest(String operationType, String loggers, String level, String toAddLoggerConfigs) {
        this.operationType = operationType;
        this.loggers = loggers;
        this.level = level;
        this.toAddLoggerConfigs = toAddLoggerConfigs;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getLoggers() {
        return loggers;
    }

    public void setLoggers(String loggers) {
        this.loggers = loggers;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Builds a new map on every call from comma-separated name=level pairs. Pairs without exactly
     * two non-empty sides are skipped, and the first pair with a given name wins, so
     * "a=INFO,b,c=x=y,a=DEBUG" yields {a=INFO}. Names and levels are not trimmed here; the
     * endpoint trims them later.
     */
    public Map<String, String> getToAddLoggerConfigs() {
        Map<String, String> toAddLoggers = new HashMap<>(10);
        //上传字符串反序列化
        if(StringUtils.isEmpty(toAddLoggerConfigs)){
            return toAddLoggers;
        }

        String[] allLoggerString = toAddLoggerConfigs.split(",");
        for (String loggerConfig : allLoggerString) {
            String[] config = StringUtils.isEmpty(loggerConfig) ? new String[0] : loggerConfig.split("=");
            if (config.length == 2) {
                if (StringUtils.isNotEmpty(config[0]) && StringUtils.isNotEmpty(config[1])) {
                    toAddLoggers.putIfAbsent(config[0], config[1]);
                }
            }
        }
        return toAddLoggers;
    }

    public void setToAddLoggerConfigs(String toAddLoggerConfigs) {
        this.toAddLoggerConfigs = toAddLoggerConfigs;
    }
}
