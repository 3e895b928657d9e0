/*
 * Supplies the blank WatchTriggerEvent instances that the Disruptor preallocates to fill its ring
 * buffer.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.lmax.disruptor.EventFactory;

public class WatchTriggerEventFactory implements EventFactory<WatchTriggerEvent> {
    @Override
    public WatchTriggerEvent newInstance() {
        return new WatchTriggerEvent();
    }
}
