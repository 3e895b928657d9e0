/*
 * Fills a ring-buffer slot with one trigger's address, path and type when ZkLocalWatchTrigger
 * publishes it; a new modifier is built for each publish.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.lmax.disruptor.EventTranslator;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

public class WatchTriggerEventModifier implements EventTranslator<WatchTriggerEvent> {

    /**
     * Static, so every modifier shares it and indices run globally across triggers rather than per
     * instance.
     */
    private static AtomicLong idx = new AtomicLong(0);

    private String zkAddress;

    private String path;

    private WatchTriggerType type;

    public WatchTriggerEventModifier(String zkAddress, String path, WatchTriggerType type) {
        this.zkAddress = zkAddress;
        this.path = path;
        this.type = type;
    }

    @Override
    public void translateTo(WatchTriggerEvent event, long sequence) {
        modifyEvent(event);
    }

    protected void modifyEvent(WatchTriggerEvent event) {
        if (idx.get() >= Integer.MAX_VALUE) {
            idx.set(0);
        }
        event.setIdx(idx.getAndIncrement());
        event.setConsumeTime(LocalDateTime.now());
        event.setZkAddress(zkAddress);
        event.setPath(path);
        event.setType(type);
        // translateTo runs on the thread that calls tryPublishEvent, so this records the
        // publishing thread as its name plus its id.
        String threadName = Thread.currentThread().getName() + ":" + Thread.currentThread().getId();
        event.setConsumeThreadName(threadName);
    }
}
