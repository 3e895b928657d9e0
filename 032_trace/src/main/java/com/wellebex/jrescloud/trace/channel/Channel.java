package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.context.AbstractSpan;

import java.util.List;

/**
 * 通道接口:
 * 用于日志出口类
 */
public interface Channel {

    /**
     * 启动通道
     */
    void start();

    /**
     * 异步发送
     *
     * @param abstractSpans 数据
     */
    void sendAsync(List<AbstractSpan> abstractSpans);

    /**
     * 发送
     *
     * @param abstractSpans 数据
     */
    void send(List<AbstractSpan> abstractSpans);


    /**
     * Counterpart to start; shuts down what start opened.
     */
    void destroy();
}
