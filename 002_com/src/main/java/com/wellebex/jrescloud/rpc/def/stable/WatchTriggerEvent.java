/*
 * Mutable carrier for one watch trigger request, preallocated in the Disruptor ring buffer and
 * overwritten in place by WatchTriggerEventModifier each time a slot is reused. It holds the
 * ZooKeeper address, the node path and the trigger type. It also keeps bookkeeping: a wrapping
 * sequence number, creation and fill timestamps, and the name of the thread that filled it.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import java.time.LocalDateTime;

public class WatchTriggerEvent {

    private String zkAddress;

    private String path;

    private WatchTriggerType type;

    /**
     * Takes the shared counter from WatchTriggerEventModifier, which starts at 0 and is reset to 0
     * once it reaches Integer.MAX_VALUE.
     */
    private long idx;

    /**
     * Set once, when the factory preallocates the slot; the modifier does not refresh it, so a
     * reused slot keeps its allocation time.
     */
    private LocalDateTime produceTime = LocalDateTime.now();

    private LocalDateTime consumeTime;

    private String consumeThreadName;

    public String getZkAddress() {
        return zkAddress;
    }

    public void setZkAddress(String zkAddress) {
        this.zkAddress = zkAddress;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getIdx() {
        return idx;
    }

    public void setIdx(long idx) {
        this.idx = idx;
    }

    public LocalDateTime getProduceTime() {
        return produceTime;
    }

    public void setProduceTime(LocalDateTime produceTime) {
        this.produceTime = produceTime;
    }

    public LocalDateTime getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(LocalDateTime consumeTime) {
        this.consumeTime = consumeTime;
    }

    public String getConsumeThreadName() {
        return consumeThreadName;
    }

    public void setConsumeThreadName(String consumeThreadName) {
        this.consumeThreadName = consumeThreadName;
    }

    public WatchTriggerType getType() {
        return type;
    }

    public void setType(WatchTriggerType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "TriggerEvent{" +
                "zkAddress='" + zkAddress + '\'' +
                ", path='" + path + '\'' +
                ", type=" + type +
                ", idx=" + idx +
                ", produceTime=" + produceTime +
                ", consumeTime=" + consumeTime +
                ", consumeThreadName='" + consumeThreadName + '\'' +
                '}';
    }
}
