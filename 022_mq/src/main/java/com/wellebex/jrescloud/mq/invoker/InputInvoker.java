package com.wellebex.jrescloud.mq.invoker;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.message.Message;

/**
 * 用于向mq集群中消费信息
 * @param <BR>
 * @param <T>
 */
public interface InputInvoker<BR extends Binder, T extends Binding<BR>> {
	/**
	 * 适配器初始化操作
	 * @throws Exception
	 */
	void init() throws Exception;

	/**
	 * 消费一条信息
	 *  真正调用mq时候 用户自己处理
	 * @return
	 */
	Message consume();

	/**
	 * 适配器销毁操作
	 * @throws Exception
	 */
	void destroy() throws Exception;

	/**
	 * 获取当前input适配器的binding
	 * @return
	 */
	T getBinding();
}
