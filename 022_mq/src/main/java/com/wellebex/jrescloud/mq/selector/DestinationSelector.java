package com.wellebex.jrescloud.mq.selector;

import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;

/**
 * 消息分发规则器
 */
public interface DestinationSelector {
	/**
	 * 根据提供策略进行消息分发
	 * @param destinations 所有可发送目标（例如 rocketmq中队列queue  此时入参为MessageQueue集合）
	 * @param message 发送的消息
	 * @param key 逻辑参数
	 * @return 消息目标（例如rocketmq中MessageQueue等）
	 */
	Object select(List<?> destinations, Message message, String key);
}
