/*
 * Process-wide event bus. getInstance lazily creates one instance under double-checked locking.
 * addListener registers each listener once, and publishEvent passes an event synchronously to the
 * listeners.
 */
package com.wellebex.jrescloud.common.event;

import com.wellebex.jrescloud.common.listener.ChannelListener;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPublisher implements Publisher {

	/**
	 * Volatile so that a thread skipping the lock still sees a fully built instance.
	 */
	private static volatile Publisher PUBLISHER;
	
	/**
	 * Copy-on-write, so a publish iterates over a snapshot, and listeners added during dispatch
	 * are not called for the event already in progress.
	 */
	private List<EventListener> publishers = new CopyOnWriteArrayList<>();
	
	private DefaultPublisher() {}
	
	public static Publisher getInstance() {
		if (null != PUBLISHER) {
			return PUBLISHER;
		}
		synchronized (DefaultPublisher.class) {
			if (null != PUBLISHER) {
				return PUBLISHER;
			}
			PUBLISHER = new DefaultPublisher();
		}
		
		return PUBLISHER;
	}
	
	@Override
	public void addListener(EventListener listener) {
		if (null == listener) {
			return;
		}
		((CopyOnWriteArrayList<EventListener>) publishers).addIfAbsent(listener);
	}

	@Override
	public void publishEvent(EventObject event) {
		// Only pairs of a ChannelListener and a ChannelEvent are delivered; any other listener or
		// event type is skipped silently. A listener that throws stops the remaining listeners for
		// that event.
		publishers.stream().forEach(listener -> {
			if (listener instanceof ChannelListener && event instanceof ChannelEvent) {
				ChannelListener newListener = (ChannelListener)listener;
				ChannelEvent newEvent = (ChannelEvent)event;
				newListener.notify(newEvent);
			}
		});
	}

}
