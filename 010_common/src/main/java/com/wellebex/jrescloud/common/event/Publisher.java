package com.wellebex.jrescloud.common.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Registers listeners and dispatches events to them.
 */
public interface Publisher {
	
	public void addListener(EventListener listener);

	public void publishEvent(EventObject event);
}
