/*
 * Records publish and consume cost times per business name and client type.
 */
package com.wellebex.jrescloud.mq.monitor;

public interface  AsyncStatMonitor {
	void statPublishData(String bizName, String clientType, Long costTime);
	void statConsumerData(String bizName, String clientType, Long costTime);
}
