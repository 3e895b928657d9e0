package com.wellebex.jrescloud.mq.pusher;

import com.wellebex.jrescloud.mq.exception.BaseMqException;

/**
 * 数据推送器
 */
public interface Pusher {

    /**
     * 向mq集群发送消息
     *
     * @param message 消息内容
     * @param args    可变参数
     */
	void push(byte[] message,Object... args) throws BaseMqException;

	Object doPush(byte[] message, Object... args) throws Throwable;

}
