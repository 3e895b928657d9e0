package com.wellebex.jrescloud.mq.amqp.context;

import com.rabbitmq.client.Channel;
import com.wellebex.jrescloud.mq.context.MessageContext;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A received AMQP delivery: the channel it came on, its delivery tag, the queue (group) and the
 * AMQP properties of the message.
 */
@Getter
@Setter
public class AmqpMessageContext extends MessageContext {

    private Channel channel;

    private String consumerTag;

    private long deliveryTag;

    private String exchangeName;

    /** the queue the message was consumed from */
    private String group;

    private String msgId;

    private boolean autoAck;

    private Integer deliveryMode;

    private String messageId;

    private String appId;

    private String clusterId;

    private String correlationId;

    private String expiration;

    private Integer priority;

    private String replyTo;

    private Date timestamp;

    private String type;

    private String userId;
}
