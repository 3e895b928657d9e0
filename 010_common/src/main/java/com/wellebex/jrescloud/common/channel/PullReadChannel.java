package com.wellebex.jrescloud.common.channel;

/**
 * 拉取型读通道
 *
 */
public interface PullReadChannel extends ReadChannel {

    /**
     * 刷新数据
     */
    void refresh();

}
