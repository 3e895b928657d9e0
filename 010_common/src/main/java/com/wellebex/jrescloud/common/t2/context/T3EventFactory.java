package com.wellebex.jrescloud.common.t2.context;

import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;

/**
 * Makes the bare T3 events of the protocol's own exchanges (e.g. register "32", heartbeat "33").
 */
public class T3EventFactory {

    /**
     * A new, empty T3Event for the function alias, of the given event type (2 request, 3 answer).
     */
    public IEvent getEventByAlias(String alias, int eventType) {
        T3Event event = new T3Event();
        event.setServiceAlias(alias);
        event.setEventType(eventType);
        return event;
    }
}
