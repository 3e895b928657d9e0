/*
 * Wraps a received message together with the channel and delivery tag it arrived on, so the
 * consumer can ack or reject it later on that same channel.
 */
package com.wellebex.jrescloud.mq.amqp.message;

import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Rabbit 消息
 */
public class AmqpMessage extends DefaultMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy has a null channel and its ack and reject throw.
	 */
	private transient Channel channel;

	private long deliveryTag;

	public AmqpMessage(Channel channel, long deliveryTag) {
		this.channel = channel;
		this.deliveryTag = deliveryTag;
	}

	/**
	 * Acks only this delivery tag (multiple=false) under the channel's monitor, keeping calls from
	 * different threads from interleaving on one channel; a null or closed channel falls through
	 * to the exception.
	 */
	public void ack() {
		if (channel != null) {
			synchronized (channel) {
				try {
					if (channel != null && channel.isOpen()) {
						channel.basicAck(deliveryTag, false);
						return;
					}
				} catch (IOException e) {
					throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, e, "Rabbit message doing ack action error.");
				}
			}
		}
		throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, "Rabbit message doing ack action error, cause channel is closed.");
	}

	/**
	 * With requeue=false the broker does not redeliver the message; a null or closed channel ends
	 * in an exception, as with ack.
	 */
	public void reject(boolean requeue) {
		if (channel != null) {
			synchronized (channel) {
				try {
					if (channel != null && channel.isOpen()) {
						channel.basicReject(deliveryTag, requeue);
						return;
					}
				} catch (IOException e) {
					throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, e, "Rabbit message doing reject action error.");
				}
			}
		}
		throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, "Rabbit message doing reject action error, cause channel is closed.");
	}
}
