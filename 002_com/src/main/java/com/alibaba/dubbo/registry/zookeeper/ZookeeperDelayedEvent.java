/*
 * Holds one ZooKeeper connection event with an absolute due time, taken once at construction as
 * the current epoch milliseconds plus the delay. A DelayQueue releases it when getDelay reaches
 * zero or below, and orders the waiting events by due time and then by sequence.
 */
package com.alibaba.dubbo.registry.zookeeper;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A ZooKeeper connection event handled after a delay (in a DelayQueue); events of the same time
 * are taken in sequence order.
 */
public class ZookeeperDelayedEvent implements Delayed {

    private final long eventTime;

    private final String eventType;

    private final int sequence;

    public ZookeeperDelayedEvent(int delayMillis, String eventType, int sequence) {
        this.eventTime = System.currentTimeMillis() + delayMillis;
        this.eventType = eventType;
        this.sequence = sequence;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Recomputed on every call, so the value shrinks as time passes and turns negative once
        // the event is due. Converting 1500 ms to seconds gives 1, because the conversion
        // truncates.
        return unit.convert(eventTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        if (o instanceof ZookeeperDelayedEvent) {
            ZookeeperDelayedEvent other = (ZookeeperDelayedEvent) o;
            int c = Long.compare(eventTime, other.eventTime);
            // Equal due times fall back to the sequence, so events due in the same millisecond
            // with sequences 3 and 4 leave the queue as 3, then 4.
            return c != 0 ? c : Integer.compare(sequence, other.sequence);
        }
        // Against another kind of Delayed, only the remaining delays are compared, each read at a
        // slightly different instant.
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }
}
