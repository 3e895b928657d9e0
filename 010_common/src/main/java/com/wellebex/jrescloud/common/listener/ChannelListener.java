/*
 * Declares the one callback, notify, through which a ChannelEvent reaches a listener;
 * EventListener adds no methods.
 */
package com.wellebex.jrescloud.common.listener;

import com.wellebex.jrescloud.common.event.ChannelEvent;

import java.util.EventListener;

public interface ChannelListener extends EventListener {

    /**
     * 通知回调
     *
     * @param event
     */
    void notify(ChannelEvent event);

}
