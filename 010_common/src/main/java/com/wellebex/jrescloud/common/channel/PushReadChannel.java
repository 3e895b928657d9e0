package com.wellebex.jrescloud.common.channel;

/**
 * 推送型读通道
 *
 */
public interface PushReadChannel extends ReadChannel {

}
