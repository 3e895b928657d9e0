/*
 * Declares a single callback that takes one Message and returns nothing.
 */
package com.wellebex.jrescloud.mq.interceptor;

import com.wellebex.jrescloud.mq.message.Message;

/**
 * MQ发送接收拦截器
 */
public interface ExchangeInterceptor {

	void handle(Message message);
}
