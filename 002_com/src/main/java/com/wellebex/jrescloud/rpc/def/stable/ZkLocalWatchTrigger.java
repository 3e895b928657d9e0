/*
 * Queues ZooKeeper watch re-trigger requests onto a Disruptor ring buffer whose single consumer is
 * the ZkNodeStatusListener singleton. Callers pass one TriggerMetaData or a set of them.
 * queueEvent validates each one and publishes it without blocking, dropping it with a warning if
 * it is invalid or the buffer has no free slot. Instances come only from the Builder, which
 * supplies the buffer length and thread name; zero and empty values fall back to the defaults.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地观察器触发
 */
public class ZkLocalWatchTrigger {

    private static final Logger logger = LoggerFactory.getLogger(ZkLocalWatchTrigger.class);

    private Disruptor<WatchTriggerEvent> disruptor;

    /**
     * RingBuffer 默认容量 16
     */
    private static final int DEFAULT_LEN = 16;

    private static final String DEFAULT_NAME = "default-producer";

    private static final String SPLITTER = "/";

    @SuppressWarnings("unchecked")
    private ZkLocalWatchTrigger(int len, String name) {
        // Disruptor requires a power-of-two buffer size, so a non-zero len such as 10 makes the
        // constructor throw, while 16 or 32 works.
        len = 0 == len ? DEFAULT_LEN : len;
        name = StringUtils.isEmpty(name) ? DEFAULT_NAME : name;
        // MULTI lets several threads publish at once, and BlockingWaitStrategy parks the consumer
        // thread while the buffer is empty.
        disruptor = new Disruptor<>(new WatchTriggerEventFactory(), len, new NamedThreadFactory(name),
                ProducerType.MULTI, new BlockingWaitStrategy());

        disruptor.handleEventsWith(new EventHandler[]{ZkNodeStatusListener.getInstance()});
        // Started in the constructor, so build() returns a trigger whose consumer thread is
        // already running.
        disruptor.start();
    }

    public void triggerLocalWatchesIfChanged(TriggerMetaData metaData) {
        queueEvent(metaData.getZkAddress(), metaData.getPath(), metaData.getType());
    }

    public void triggerLocalWatchesIfChanged(Set<TriggerMetaData> metaData) {
        if (CollectionUtils.isEmpty(metaData)) {
            return;
        }
        metaData.forEach(it -> triggerLocalWatchesIfChanged(it));
    }

    protected void queueEvent(String zkAddress, String path, WatchTriggerType type) {
        if (StringUtils.isEmpty(zkAddress) || StringUtils.isEmpty(path) || null == type) {
            logger.warn("[ZkRecover] zkAddress, path, type can not be null. Will discard this trigger event");
            return;
        }
        if (!path.startsWith(SPLITTER) || !path.contains(SPLITTER)) {
            logger.warn("[ZkRecover] Not valid path. . Will discard this trigger event");
            return;
        }

        WatchTriggerEventModifier modifier = new WatchTriggerEventModifier(zkAddress, path, type);
        // tryPublishEvent returns false instead of waiting when every slot is still unconsumed, so
        // a burst larger than the buffer length loses events rather than stalling the caller.
        if (!disruptor.getRingBuffer().tryPublishEvent(modifier)) {
            logger.warn("[ZkRecover] The queue is full. The trigger event from zkAddress: {}, path: {}, type: {} " +
                    "will be discard", zkAddress, path, type.name());
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder implements IBuilder<ZkLocalWatchTrigger> {

        private int len;

        private String name;

        public Builder setLen(int len) {
            this.len = len;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ZkLocalWatchTrigger build() {
            return new ZkLocalWatchTrigger(len, name);
        }
    }
}
