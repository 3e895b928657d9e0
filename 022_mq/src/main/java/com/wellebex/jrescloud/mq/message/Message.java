/*
 * Declares the message passed to publishers, listeners and interceptors: id, topic, untyped
 * payload, string headers, expiration and priority. getPayload infers its type at the call site,
 * so a wrong target type fails only with ClassCastException where the result is assigned.
 */
package com.wellebex.jrescloud.mq.message;

import java.util.Map;

/**
 * 消息
 */
public interface Message {
	/**
	 * 设置消息ID
	 */
	void setMsgId(String msgId);

	/**
	 * 获取消息ID
	 */
	String getMsgId();

	/**
	 * 设置消息Topic
	 */
	void setTopic(String topic);

	/**
	 * 获取消息Topic
	 */
	String getTopic();

	/**
	 * 获取消息载荷内容，需要自行转换成对应的类型
	 */
	public <T>T getPayload();


	/**
	 * @description :设置消息载荷内容
	 */
	public boolean setPayload(Object object);
	/**
	 * 获取一个自定义属性
	 */
	String getHeader(String key);

	/**
	 * 设置消息头部信息
	 */
	void setHeader(String key, String value);

	/**
	 * 获取消息头部信息
	 */
	Map<String, String> getHeaders();

	/**
	 * 设置消息头部信息
	 */
	void setHeaders(Map<String, String> header);

	/**
	 * 消息id
	 */
	String getMsgUUID();

	/**
	 * 获取消息的过期时间
	 */
	Long getExpiration();

	/**
	 * 设置消息的过期时间
	 */
	void setExpiration(Long expiration);

	/**
	 * 设置消息的priority
	 */
	void setPriority(Integer priority);

	/**
	 * Boxed like getExpiration, so callers should null-check before unboxing to a primitive.
	 */
	Integer getPriority();
}
