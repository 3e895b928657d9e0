package com.wellebex.jrescloud.mq.listener;

/**
 * Root type of the listeners that can be set on a binding.
 */
public interface MQListener {
}
