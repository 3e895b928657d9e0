package com.wellebex.jrescloud.mq.retry;

import com.wellebex.jrescloud.mq.context.MessageContext;

import java.util.Map;

/**
 * 消息失败后重新尝试
 * @param <T>
 */
public interface MessageRetry<T extends MessageContext> {

	/**
	 * 重试方法
	 * @param props 消息的属性
	 * @param body  消息的body值
	 * @param context 消息的上下问
	 * @return 重试结果
	 */
	boolean retry(Map<String,String> props, byte[] body, T context) throws Exception ;
}
