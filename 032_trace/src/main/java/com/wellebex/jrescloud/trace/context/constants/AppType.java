package com.wellebex.jrescloud.trace.context.constants;

/**
 * Kind of node a span is logged for; getType() is the app_type written to the trace.
 */
public enum AppType {
    MICRO_SERVICE("micro_service"),
    MQ_BROKER("mq_broker"),
    KAFKA_BROKER("kafka_broker");

    private final String type;

    AppType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
