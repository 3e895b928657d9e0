package com.wellebex.jrescloud.mq.listener;

import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.message.Message;

/**
 * 消息接收-消费端
 * @param <T> 消息类型
 * @param <C> 消息件上线问
 */
public interface MessageListener<T, C extends MessageContext> extends MqListener {
	/**
	 * 消息接收
	 * @param event   消息
	 * @param message  消息体
	 * @param context  消息上下文
	 * @throws Exception
	 */
	void onReceived(T event, Message message, C context) throws Exception;
}
