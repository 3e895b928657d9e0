/*
 * Marker adding nothing to MQListener; both message listener interfaces extend it.
 */
package com.wellebex.jrescloud.mq.listener;

public interface MqListener extends MQListener {
}
