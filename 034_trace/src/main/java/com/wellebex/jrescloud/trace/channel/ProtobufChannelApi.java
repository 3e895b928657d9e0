package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.msg.HslogmsgWrapper;

/**
 * 消息发送
 */
public interface ProtobufChannelApi {
    /**
     * 初始化
     */
    void start();
    /**
     * 发送消息到消息中间件
     * @param wrappedMsg 消息载体
     */
    void send(HslogmsgWrapper wrappedMsg);
    /**
     * 销毁
     */
    void destroy();
}
