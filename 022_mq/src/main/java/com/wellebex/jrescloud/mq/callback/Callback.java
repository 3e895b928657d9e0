package com.wellebex.jrescloud.mq.callback;

import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;

/**
 * 消息回调方法
 */
public interface Callback {

    /**
     * 成功回调
     * 
     * @param topic 消息对应的Topic
     * @param messages 消息集合
     */
    void onSuccess(String topic, List<Message> messages);
}
