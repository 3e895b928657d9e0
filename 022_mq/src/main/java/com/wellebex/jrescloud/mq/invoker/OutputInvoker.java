package com.wellebex.jrescloud.mq.invoker;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.Message;

/**
 * 用于像mq集群发送消息
 * @param <BR>
 * @param <T>
 */
public interface OutputInvoker<BR extends Binder, T extends Binding<BR>> {
	/**
	 * 适配器初始化操作
	 * @throws Exception
	 */
	void init() throws Exception;

	/**
	 * 发送信息
	 *
	 * @param message 消息体
	 */
	void publish(Message message) throws BaseMqException;

	/**
	 * 适配器销毁操作
	 * @throws Exception
	 */
	void destroy() throws Exception;

	/**
	 * 获取当前output适配器的binding
	 * @return
	 */
	T getBinding();

	/**
	 * 设置当前output适配器的binding
	 * @param binding 绑定关系
	 */
	void setBinding(T binding);
}
