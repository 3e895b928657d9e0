/*
 * Adapts RabbitMQ deliveries to the framework's pusher. buildMessageHeaders and
 * buildMessageContext read one argument array holding the consumer tag, envelope and properties,
 * and turn the AMQP properties into string headers and a context. After a listener runs,
 * dealUserAction sends each non-success result to doUserAction, which retries, rejects or acks.
 * Rejection either republishes the body to the queue's dead-letter exchange and then acks, or only
 * acks. The channel and queue name are fixed at construction and shared by every method.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpMessageContext;
import com.wellebex.jrescloud.mq.amqp.retry.AmqpMessageRetry;
import com.wellebex.jrescloud.mq.binding.ListenerBinding;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.pusher.AbstractPusher;
import com.wellebex.jrescloud.mq.result.ConsumeResult;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class AmqpPusher extends AbstractPusher<AmqpBinder, AmqpBinding, AmqpMessageContext> {

    private final String queueName;

    private final Channel channel;


    public AmqpPusher(String queueName, Channel channel, AmqpBinding binding, AmqpMessageRetry retry) {
        super(binding, retry);
        this.queueName = queueName;
        this.channel = channel;
    }


    @Override
    public void ackMessage(Map<String, String> headers, byte[] body, AmqpMessageContext context) throws Exception {
        channel.basicAck(context.getDeliveryTag(), false);
    }


    @Override
    public AmqpMessageContext buildMessageContext(Map<String, String> headers, Object... args) {
        // Index 0 is the consumer tag, 1 the envelope and 2 the properties; buildMessageHeaders
        // relies on the same order.
        String consumerTag = (String) args[0];
        Envelope envelope = (Envelope) args[1];
        AMQP.BasicProperties properties = (AMQP.BasicProperties) args[2];

        AmqpMessageContext context = new AmqpMessageContext();
        context.setConsumerTag(consumerTag);
        context.setChannel(channel);
        // A value set in the AMQP properties wins over the header. For example, a null property
        // content type falls back to the content type found in the headers.
        String ce = properties.getContentEncoding() != null ? properties.getContentEncoding() : MessageHeaderUtil.getContentEncoding(headers);
        context.setContentEncoding(ce);
        String ct = properties.getContentType() != null ? properties.getContentType() : MessageHeaderUtil.getContentType(headers);
        context.setContentType(ct);
        String t = properties.getType() != null ? properties.getType() : MessageHeaderUtil.getType(headers);
        context.setPayloadClass(t);
        context.setDeliveryMode(properties.getDeliveryMode());
        context.setDeliveryTag(envelope.getDeliveryTag());
        context.setExchangeName(envelope.getExchange());
        context.setTopic(envelope.getRoutingKey());
        context.setGroup(queueName);
        // The delivery tag doubles as the message id. AMQP numbers delivery tags per channel, so
        // ids repeat across channels.
        context.setMsgId(String.valueOf(envelope.getDeliveryTag()));
        context.setAutoAck(binding.isAutoAck());

        context.setMessageId(properties.getMessageId());
        context.setAppId(properties.getAppId());
        context.setClusterId(properties.getClusterId());
        context.setCorrelationId(properties.getCorrelationId());
        context.setExpiration(properties.getExpiration());
        context.setPriority(properties.getPriority());
        context.setReplyTo(properties.getReplyTo());
        context.setTimestamp(properties.getTimestamp());
        context.setUserId(properties.getUserId());

        // The AMQP type is stored both as the payload class and as the type.
        context.setType(t);

        return context;
    }

    public Map<String, String> buildMessageHeaders(Object ... args) {
        Envelope envelope = (Envelope) args[1];
        AMQP.BasicProperties properties = (AMQP.BasicProperties) args[2];
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> header = properties.getHeaders();
        // Each custom header value is stringified with String.valueOf, so a null value becomes the
        // text "null". The standard properties are then written on top of these headers.
        if (!CollectionUtils.isEmpty(header)) {
            for (Map.Entry<String, Object> entry : header.entrySet()) {
                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        MessageHeaderUtil.setContentEncoding(headers, properties.getContentEncoding());
        MessageHeaderUtil.setContentType(headers, properties.getContentType());
        MessageHeaderUtil.setType(headers, properties.getType());
        MessageHeaderUtil.setTopic(headers, envelope.getRoutingKey());
        MessageHeaderUtil.setPriority(headers, properties.getPriority());
        return headers;
    }

    @Override
    public <R> R buildExtendParams(Class<R> type, Message message, AmqpMessageContext context) {
        // True when the requested type is Channel or a subtype of it. Any other type gets the
        // payload through an unchecked cast, so a mismatch shows up at the caller.
        if (Channel.class.isAssignableFrom(type)) {
            return (R) channel;
        }
        return (R) message.getPayload();
    }

    @Override
    public void extendPostbackOutput(AmqpBinding bi) {
        bi.setExchangeType("direct");
        bi.setExchangeDurable(false);
    }

    /**
     * Content type and encoding come from the binding, not from the incoming message. Delivery
     * mode 2 is persistent and 1 is transient.
     */
    private AMQP.BasicProperties buildAmqpProperties(Map<String, String> headers, AmqpMessageContext context) {
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
        builder.contentType(binding.getContentType());
        builder.type(context.getPayloadClass());
        builder.contentEncoding(binding.getContentEncoding());
        builder.deliveryMode(binding.isDurable() ? 2 : 1);

        // The string headers are copied into an Object map, as the AMQP builder requires.
        Map<String, Object> t = new HashMap<>(headers);
        builder.headers(t);
        return builder.build();
    }

    @Override
    public void rejectMessage(Map<String, String> headers, byte[] body, AmqpMessageContext context) throws Exception {
        // Forwarding to the dead-letter exchange needs every condition: no forced auto-ack, a
        // named queue (the anonymous "hs.mq.auto-" queues get no dead-letter exchange) and both
        // DLX flags on. The message keeps its original routing key.
        if (! binding.isForceAutoAck() && ! queueName.startsWith("hs.mq.auto-")
                && binding.isEndIntoDlx() && binding.isAutoDlq()) {
            String exchange = binding.getDestination();
            String dlx = AmqpUtil.getDlxExchangeName(exchange, queueName);
            channel.basicPublish(dlx, context.getTopic(), buildAmqpProperties(headers, context), body);
            // The ack comes only after the publish. If the publish throws, the delivery stays
            // unacked on the broker.
            channel.basicAck(context.getDeliveryTag(), false);
            return;
        }
        // Without dead-lettering the message is acked and dropped. Under forced auto-ack nothing
        // is sent at all.
        if (! binding.isForceAutoAck()) {
            channel.basicAck(context.getDeliveryTag(), false);
        }
    }

    @Override
    protected boolean dealUserAction(ListenerBinding listener, AmqpMessageContext context, Map<String, String> headers,
                                     byte[] body) {
        // A null result or SUCCESS returns false and leaves handling to the caller. Every other
        // result is handled here, and true is returned.
        if (context.getConsumeResult() != null
                && context.getConsumeResult() != ConsumeResult.SUCCESS) {
            doUserAction(listener, context, headers, body);
            return true;
        }
        return false;
    }

    @Override
    protected Message buildMessage(Map<String, String> headers, byte[] body,
                                   AmqpMessageContext context, Type jsonType)
            throws Exception {
        Message msg = super.buildMessage(headers, body, context, jsonType);
        // The AMQP expiration is a string. "60000" becomes 60000L, while null, "" or "-1" fail
        // isNumeric and are skipped.
        if (StringUtils.isNumeric(context.getExpiration())) {
            msg.setExpiration(Long.parseLong(context.getExpiration()));
        }
        if (context.getPriority() != null) {
            msg.setPriority(context.getPriority());
        }
        return msg;
    }

    protected void doUserAction(ListenerBinding listener, AmqpMessageContext context, Map<String, String> headers,
                                byte[] body) {
        // Failures in each branch are logged and not rethrown, so the caller never sees them.
        // RECONSUME_LATER goes to the retry strategy and END_WITH_ERROR to rejection.
        if (context.getConsumeResult() == ConsumeResult.RECONSUME_LATER) {
            markErrorInHeadersIfNeeded(null, listener, headers);
            try {
                dealErrorStrategy(headers, context, body);
            } catch (Exception e) {
                logger.error("{} input [{}] doing message retry error.", new Object[]{brokerType,
                        binding.getInstanceId(), e});
            }
        } else if (context.getConsumeResult() == ConsumeResult.END_WITH_ERROR) {
            markErrorInHeadersIfNeeded(null, listener, headers);
            try {
                rejectMessage(headers, body, context);
            } catch (Exception e) {
                logger.error("{} input [{}] doing message reject error.", new Object[]{brokerType,
                        binding.getInstanceId(), e});
            }
        } else if (! binding.isForceAutoAck() && binding.isAutoAck()) {
            try {
                ackMessage(headers, body, context);
            } catch (Exception e) {
                logger.error("{} input [{}] doing message ack error.", new Object[]{brokerType, binding.getInstanceId(), e});
            }
        }
    }

}
