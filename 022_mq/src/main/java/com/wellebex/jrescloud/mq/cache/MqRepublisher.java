package com.wellebex.jrescloud.mq.cache;

import com.wellebex.jrescloud.mq.message.Message;

/**
 * 补传消息
 */
public interface MqRepublisher {

    /**
     * 补传消息
     * 
     * @param message
     */
    void putMessage(Message message);
}
