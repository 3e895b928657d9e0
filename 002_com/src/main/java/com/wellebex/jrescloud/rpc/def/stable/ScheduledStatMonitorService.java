/*
 * Periodically re-queues a registered set of ZooKeeper trigger metadata into a
 * ZkLocalWatchTrigger, so local watches are re-checked without waiting for a server event. A
 * lazily created singleton owns one trigger, a single-thread scheduler and a concurrent set.
 * Callers add metadata through enableAutoCheck, and on each tick the scheduled TriggerRunnable
 * hands the whole set to the trigger. When either rule flag in ConfigUtils is off, none of these
 * are created and enableAutoCheck does nothing.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 定时监控zookeeper节点变动，并触发相应事件
 */
public class ScheduledStatMonitorService {

    private static final Logger logger = LoggerFactory.getLogger(ScheduledStatMonitorService.class);

    private ScheduledExecutorService executor;

    private Set<TriggerMetaData> metaDatas;

    private ZkLocalWatchTrigger trigger;

    private long delay = 10_000;

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ScheduledStatMonitorService INSTANCE;

    public static ScheduledStatMonitorService getInstance() {
        if (null != INSTANCE) {
            return INSTANCE;
        }
        synchronized (ScheduledStatMonitorService.class) {
            if (null != INSTANCE) {
                return INSTANCE;
            }
            INSTANCE = new ScheduledStatMonitorService();
            return INSTANCE;
        }
    }

    private ScheduledStatMonitorService() {
        if (ConfigUtils.isRuleAutoCheckEnabled() && ConfigUtils.isRuleTriggerRecoverEnabled()) {
            trigger = ZkLocalWatchTrigger.newBuilder().setName("automatically").build();
            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("zk-local-trigger-scheduler"));
            // The first run comes 10,000 ms after construction and then repeats every
            // getRuleAutoCheckInterval milliseconds.
            executor.scheduleAtFixedRate(new TriggerRunnable(), delay, ConfigUtils.getRuleAutoCheckInterval(), TimeUnit.MILLISECONDS);
            metaDatas = ConcurrentHashMap.newKeySet();
        }
    }

    public void enableAutoCheck(Set<TriggerMetaData> metaDatas) {
        if (ConfigUtils.isRuleAutoCheckEnabled() && ConfigUtils.isRuleTriggerRecoverEnabled()) {
            if (CollectionUtils.isEmpty(metaDatas)) {
                return;
            }
            // Entries accumulate for the life of the singleton, since nothing here removes them.
            this.metaDatas.addAll(metaDatas);
        }
    }

    public class TriggerRunnable implements Runnable {

        @Override
        public void run() {
            trigger.triggerLocalWatchesIfChanged(metaDatas);
            logger.debug("[ZkRecover] All trigger metadata has been triggered automatically");
        }
    }
}
