package com.wellebex.jrescloud.mq.callback;

import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;

/**
 * 消息回调方法
 */
public interface MessagePublishCallback extends Callback {

    /**
     * 失败回调
     * 
     * @param topic 消息对应的Topic
     * @param messages 消息集合
     * @param e 失败异常 或 消息主动放弃异常
     */
    void onFailure(String topic, List<Message> messages, Throwable e);
}
