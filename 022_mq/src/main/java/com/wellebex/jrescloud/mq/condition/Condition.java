package com.wellebex.jrescloud.mq.condition;

import java.util.Map;

/**
 * 消息过滤条件
 */
public interface Condition {
	/**
	 * 根据设置的条件参数 对消息消息过滤
	 * @param headers 消息头部信息
	 * @param topic  消息topic
	 * @param tag  消息tag
	 * @return 是否通过
	 */
	boolean match(Map<String, String> headers,String topic,String tag);
}
