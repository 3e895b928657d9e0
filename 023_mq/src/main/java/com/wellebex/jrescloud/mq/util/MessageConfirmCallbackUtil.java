/*
 * Runs send-confirmation callbacks off the caller's thread on one shared single-thread executor.
 */
package com.wellebex.jrescloud.mq.util;

import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 消息发送回调工具
 *
 */
public class MessageConfirmCallbackUtil {

    /**
     * 消息发送回调线程池，仅包含一个线程（消息发送异步返回结果处理）、阻塞队列1000，队列满时丢弃新任务
     */
    private static final ThreadPoolExecutor POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 2000L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1000), new NamedThreadFactory("mq-callback-"), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * 线程池执行消息发送结果返回
     * @param task 消息执行结果返回任务
     */
    public static void execute(Runnable task) {
        // This returns at once. Tasks run one after another in submission order, and a task
        // dropped because the queue is full gives the caller no exception or signal.
        POOL_EXECUTOR.execute(task);
    }
}
