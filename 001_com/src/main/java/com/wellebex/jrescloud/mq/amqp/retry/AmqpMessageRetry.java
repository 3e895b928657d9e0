/*
 * Settles each consumed RabbitMQ delivery for a binding. A message due for retry is republished
 * with its headers to a fixed retry exchange, using the original topic as routing key. A finished
 * message is acknowledged, and in some cases first copied to a per-group dead-letter exchange.
 * Both paths build their outgoing properties with buildProperties. Both skip every ack and nack
 * when the binding forces auto-ack.
 */
package com.wellebex.jrescloud.mq.amqp.retry;

import com.wellebex.jrescloud.mq.amqp.AmqpUtil;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpMessageContext;
import com.wellebex.jrescloud.mq.retry.AbstractMessageRetry;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpMessageRetry extends AbstractMessageRetry<AmqpMessageContext,AmqpBinder,AmqpBinding> {

    protected Logger logger = LoggerFactory.getLogger(AmqpMessageRetry.class);

    /**
     * Exchange that every retry copy is published to, fixed at construction.
     */
    private String retryExchange;

    public AmqpMessageRetry(AmqpBinding binding,String retryExchange){
        super(binding);
        this.retryExchange = retryExchange;
    }

    public String getRetryExchange(){
        return retryExchange;
    }

    /**
     * On IOException the error is only logged and the method returns normally, so the caller never
     * sees that failure, but the finally block still runs first.
     */
    @Override
    public void repubMessage(Map<String, String> headers, byte[] body, AmqpMessageContext context) throws Exception {
        Channel channel = context.getChannel();
        boolean published = false;
        try{
            channel.basicPublish(retryExchange,context.getTopic(),buildProperties(headers, context),
                body);
            published = true;
        }catch (IOException e) {
            logger.error("Rabbit message retry occurs an error.",e);
            return;
        }finally {
            // The ack comes only after a successful publish. Any failed publish nacks the single
            // delivery with requeue true, including a non-IO exception that then propagates.
            if(!binding.isForceAutoAck()){
                if(published){
                    channel.basicAck(context.getDeliveryTag(),false);
                }else{
                    channel.basicNack(context.getDeliveryTag(),false,true);
                }
            }
        }
    }

    /**
     * With forced auto-ack this method sends nothing to the broker.
     */
    @Override
    public void ackMessage(Map<String, String> headers, byte[] body, AmqpMessageContext context) throws Exception {
        Channel channel = context.getChannel();
        if (!binding.isForceAutoAck()) {
            // Groups prefixed with hs.mq.auto- are never copied to the dead-letter exchange, only
            // acked.
            if (!context.getGroup().startsWith("hs.mq.auto-")) {
                if (binding.isEndIntoDlx() && binding.isAutoDlq()) {
                    String exchange = binding.getDestination();
                    // The dead-letter exchange name is derived from the binding destination and
                    // the consumer group. The ack below follows only if this publish did not
                    // throw.
                    String dlx = AmqpUtil.getDlxExchangeName(exchange, context.getGroup());
                    channel.basicPublish(dlx, context.getTopic(), buildProperties(headers, context),
                        body);
                    channel.basicAck(context.getDeliveryTag(), false);
                    return;
                }
            }
            channel.basicAck(context.getDeliveryTag(), false);
        }
    }

    /**
     * Carries the content encoding, content type and delivery mode over from the consumed message,
     * and sets the payload class as the AMQP type property.
     */
    protected AMQP.BasicProperties buildProperties(Map<String, String> headers, AmqpMessageContext context){
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
        builder.contentEncoding(context.getContentEncoding());
        builder.contentType(context.getContentType());
        builder.type(context.getPayloadClass());
        builder.deliveryMode(context.getDeliveryMode());
        // The builder takes Object values, so the String headers are copied into a new map. A null
        // headers map makes putAll throw NullPointerException.
        Map<String, Object> t = new HashMap<>();
        t.putAll(headers);
        builder.headers(t);
        return builder.build();
    }
}
