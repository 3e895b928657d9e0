/*
 * Holds sent messages in memory, grouped by output invoker, until a confirmation removes them. A
 * single background task sweeps the entries with a 5 second delay between runs and handles those
 * that have waited 30 seconds or more. An output must first be registered with registerOutput,
 * which creates its per-key map and starts the sweep once. After that, putMsg records a message
 * and removeMsg takes it back when the send returns. An expired message is removed from the map,
 * saved through MqCache when that bean could be loaded, and then reported to its invoker as a
 * failed confirmation with a producer timeout error.
 */
package com.wellebex.jrescloud.mq.cache;

import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.invoker.AbstractOutputInvoker;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送等待超时缓存：
 * 每隔5秒轮询所有消息缓存，如果消息已经超时，转存到数据库。
 *
 */
public class MessageMemCacheChecker {

    private static final Logger LOG = LoggerFactory.getLogger(MessageMemCacheChecker.class);

    //同步锁，判定定时后台线程。
    private final Object lock = new Object();

    //线程池。
    private final ScheduledExecutorService es;

    //消息缓存map，按照输出调用者分类。
    private final Map<AbstractOutputInvoker<?, ?>, Map<Object, CacheMsg>> msgCacheMap;

    //消息缓存管理器。
    private MqCache cache;

    //设置是否正常运行。
    private volatile boolean running = false;

    /**
     * Holder idiom: the instance, with its scheduler and bean lookup, is built on the first
     * getInstance call, and class initialization makes that happen once.
     */
    private static class CheckerHolder {
        public static final MessageMemCacheChecker CHECKER = new MessageMemCacheChecker();
    }

    public static MessageMemCacheChecker getInstance() {
        return CheckerHolder.CHECKER;
    }

    private MessageMemCacheChecker() {

        // The lookup runs once, when the singleton is built, so a cache bean that appears later is
        // not picked up.
        try {
            //以支持单机模式。
            this.cache = SpringContext.getBean("getAmqpCache", MqCache.class);
        } catch (Exception e) {
            LOG.warn("Rabbit message cache not installed, which means if message send failed, system will not do retry");
        }
        this.msgCacheMap = new ConcurrentHashMap<>();

        this.es = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("mq-mem-checker-", true));
    }

    /**
     * 保存消息，这里不进行数据库存储。
     *
     * @param output
     * @param key
     * @param msg
     */
    public void putMsg(AbstractOutputInvoker<?, ?> output, Object key, Message msg) {

        // A message for an output that was never registered, or was unregistered, is dropped here
        // with no timeout handling or callback. A second put with the same key replaces the
        // earlier entry, whose timeout is then never reported.
        Map<Object, CacheMsg> cc = this.msgCacheMap.get(output);
        if (cc != null) {
            // Each entry gets a fixed 30 000 ms timeout counted from now; the binding's instance
            // id is kept for the log and error text.
            cc.put(key, new CacheMsg(key, msg, output.getBinding().getInstanceId(), 30 * 1000));
        }
    }

    /**
     * 消息发送返回，移除缓存
     *
     * @param outputId
     * @param key
     */
    public Message removeMsg(AbstractOutputInvoker<?, ?> outputId, Object key) {

        // Returns null when the output is not registered, the key was never put, or the sweep has
        // already removed the entry as expired.
        Map<Object, CacheMsg> cc = this.msgCacheMap.get(outputId);
        if (cc != null) {
            CacheMsg cm = cc.remove(key);
            if (cm != null) {
                return cm.getMsg();
            }
        }
        return null;
    }

    /**
     * 注册输出端，首次注册时启动后台检查线程。
     * @param invoker
     */
    public void registerOutput(AbstractOutputInvoker<?, ?> invoker) {
        // computeIfAbsent keeps an existing inner map, so registering the same invoker twice does
        // not discard its pending messages.
        this.msgCacheMap.computeIfAbsent(invoker,k ->{
            return new ConcurrentHashMap();
        });
        // Double-checked: the lock is only taken until the sweep is scheduled, and the inner check
        // stops two concurrent first callers from scheduling it twice. The first sweep runs 5 s
        // after scheduling and each later one 5 s after the previous one finishes.
        if (!running) {
            synchronized (lock) {
                if (!running) {
                    es.scheduleWithFixedDelay(new Checker(), 5000, 5000, TimeUnit.MILLISECONDS);
                    running = true;
                }
            }
        }
    }

    public void unregisterOutput(AbstractOutputInvoker<?, ?> invoker) {
        // Pending messages of this invoker are discarded with the map: they get no database save
        // and no failure callback. The sweep keeps running.
        this.msgCacheMap.remove(invoker);
    }

    class Checker implements Runnable {

        @Override
        public void run() {
            if(msgCacheMap.isEmpty()){
                return;
            }
            for (Map.Entry<AbstractOutputInvoker<?, ?>, Map<Object, CacheMsg>> abstractOutputInvokerMapEntry : MessageMemCacheChecker.this.msgCacheMap.entrySet()) {
                Map.Entry<AbstractOutputInvoker<?, ?>, Map<Object, CacheMsg>> e = abstractOutputInvokerMapEntry;

                // ConcurrentHashMap iterators do not throw on concurrent change, so puts and
                // removes from other threads can happen during the scan.
                Iterator<Map.Entry<Object, CacheMsg>> itt = e.getValue().entrySet().iterator();
                while (itt.hasNext()) {
                    Map.Entry<Object, CacheMsg> ee = itt.next();
                    CacheMsg cm = ee.getValue();
                    // isExpired also records the elapsed time that treatExpired logs. Example: a
                    // message put just after a sweep reaches 30 s before the next-but-several
                    // sweep and is seen near 35 s, so the logged wait can exceed the limit by up
                    // to one interval.
                    if (!cm.isExpired()) {
                        continue;
                    }
                    //移除消息。
                    itt.remove();
                    treatExpired(e.getKey(), cm);
                }

            }

        }

        private void treatExpired(AbstractOutputInvoker<?, ?> invoker, CacheMsg cm) {

            //如果配置了消息缓存，保存到数据库，否则忽略；最后通知发送失败。
            if (MessageMemCacheChecker.this.cache != null ) {
                //如果启用了重试(有mq-cache配置)，直接保存消息到数据库。
                LOG.warn("Message publish timeout, which detail is [outputId : {}, waitTime : {}, key : {}]. The message is moved from memory to database.",
                        cm.getOutputId(), cm.getExpiredTime(), cm.getKey());
                // Save failures are caught and logged so the failure callback below still runs and
                // the exception does not leave run.
                try {
                    MessageHeaderUtil.clearRepublish(cm.getMsg().getHeaders());
                    //保存消息到数据库。
                    MessageMemCacheChecker.this.cache.putMessages(cm.getMsg());
                } catch (Exception e) {
                    LOG.warn("Save message to database failed.", e);
                }
            } else {
                //单机模式，直接无视。
                LOG.warn("Message publish timeout, which outputId is [{}]. The message is ignored cause output retry is " +
                        "disabled or message cache is not installed.", cm.getOutputId());

            }
            // Reached from both branches: the invoker always learns of the timeout, with success
            // false and a PRODUCER_TIMEOUT error naming the output's instance id.
            BaseMqException ex = new BaseMqException(MqErrorCode.PRODUCER_TIMEOUT, "Message publish timeout which output id [" + cm.getOutputId() + "].");
            invoker.addConfirmCallback(Collections.singletonList(cm.getMsg()), false, ex);
        }
    }

    static class CacheMsg {

        private final Object key;

        private final Message msg;

        private final long time;

        private final long expired;

        private final String outputId;

        /**
         * Elapsed milliseconds as of the last isExpired call, zero before the first call; not
         * final because isExpired rewrites it.
         */
        private long expiredTime;

        /**
         * Uses the same 30 000 ms default as putMsg.
         */
        public CacheMsg(Object key, Message msg, String outputId) {
            this(key, msg, outputId, 30 * 1000);
        }


        public CacheMsg(Object key, Message msg, String outputId, long expired) {
            this.key = key;
            this.msg = msg;
            this.time = System.currentTimeMillis();
            this.expired = expired;
            this.outputId = outputId;
        }

        public Object getKey() {
            return key;
        }

        public Message getMsg() {
            return msg;
        }

        public long getTime() {
            return time;
        }

        public long getExpired() {
            return expired;
        }

        public String getOutputId() {
            return outputId;
        }

        /**
         * Example: created at 1 000 ms and checked at 31 000 ms gives expiredTime 30 000, which
         * equals the 30 000 ms limit and so counts as expired.
         */
        public boolean isExpired() {
            expiredTime = System.currentTimeMillis() - time;
            return (expiredTime) >= expired;
        }

        public long getExpiredTime() {
            return expiredTime;
        }
    }
}
