package com.wellebex.jrescloud.mq.callback;

import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;

/**
 * 消息确认回调方法
 */
public interface ConfirmCallback extends Callback {

    /**
     * 失败回调
     * 
     * @param topic 消息对应的Topic
     * @param messages 消息集合
     * @see com.wellebex.jrescloud.mq.message.Message
     */
    void onFailure(String topic, List<Message> messages);
}
