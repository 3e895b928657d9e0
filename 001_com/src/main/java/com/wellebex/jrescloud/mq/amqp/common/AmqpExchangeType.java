/*
 * Supplies the three AMQP exchange type names as string constants for exchange declarations.
 */
package com.wellebex.jrescloud.mq.amqp.common;

/**
 * 交换类型
 */
public class AmqpExchangeType {
    public static final String EXCHANGE_FANOUT = "fanout";
    public static final String EXCHANGE_TOPIC = "topic";
    public static final String EXCHANGE_DIRECT = "direct";
}
