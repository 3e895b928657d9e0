package com.wellebex.jrescloud.mq.listener;

import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.message.Message;

/**
 * 消息接收-消费端(原始消息处理)
 * @param <C> 消息件上线问
 */
public interface MessageNonConvertListener<C extends MessageContext> extends MqListener {
	/**
	 * 消息接收
	 * @param event   消息
	 * @param context  消息上下文
	 * @throws Exception
	 */
	void onReceived(Message event, C context) throws Exception;
}
