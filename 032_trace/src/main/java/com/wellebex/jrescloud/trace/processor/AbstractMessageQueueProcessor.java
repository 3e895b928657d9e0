/*
 * Buffers messages in a bounded deque and feeds them to a thread pool from a single consumer
 * thread. submit offers each message without blocking. The consumer thread takes messages one at a
 * time, builds a new instance of the class named by consumerThreadName for each one, and submits
 * it to the pool. When the pool and its queue are full, the rejection handler blocks the consumer
 * thread, so messages back up in the deque. Once the deque is full, submit passes each new message
 * to the subclass's discard or handle hook, depending on the discard flag. shutdown stops the
 * consumer thread, clears the pending messages and then shuts the pool down.
 */
package com.wellebex.jrescloud.trace.processor;

import com.wellebex.jrescloud.trace.thread.AbstractMessageConsumeThread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TransferQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.StringUtils;

public abstract class AbstractMessageQueueProcessor {

    private static final Logger           logger = LoggerFactory.getLogger(AbstractMessageQueueProcessor.class);

    /**
     * Runs the consume-thread objects; tasks it rejects are made to wait by
     * BlockingRejectedExecutionHandler instead of being aborted.
     */
    private final ThreadPoolTaskExecutor  executor;
    /**
     * Bounded by msgQueueSize and shared by submit, which adds to it, and the consume thread, its
     * only taker; shutdown clears it.
     */
    private final LinkedBlockingDeque     messageQueue;

    private AsyncMessageConsumeThread consumeThread;
    /**
     * Fixed at construction: true routes overflow to discardMessageWhenQueueFull, false to
     * handleMessageWhenQueueFull.
     */
    private final boolean                 discard;
    /**
     * Fully qualified class name that is instantiated reflectively for every message; it needs an
     * accessible no-arg constructor and must extend AbstractMessageConsumeThread to be run.
     */
    private final String                  consumerThreadName;

    /**
     * Creates a new <code>AbstractMessageQueueProcessor</code> instance.
     */
    public AbstractMessageQueueProcessor(String prefix, int corePoolSize, int maxPoolSize, int queueSize,
                                         int keepAliveSeconds, boolean allowCoreThreadTimeOut, int msgQueueSize,
                                         boolean discard, String consumerThreadName) {
        // StringUtils.isEmpty rejects both null and "", and this check runs before any pool or
        // thread is created.
        if (StringUtils.isEmpty(consumerThreadName)) {
            throw new IllegalArgumentException("ConsumerThreadName can't be empty");
        }

        executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(prefix);
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueSize);
        executor.setKeepAliveSeconds(keepAliveSeconds);
        executor.setRejectedExecutionHandler(new BlockingRejectedExecutionHandler());
        executor.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);

        // The pool is initialized before the consume thread starts, because that thread may submit
        // to it as soon as the first message arrives.
        executor.initialize();

        // msgQueueSize must be positive, or the LinkedBlockingDeque constructor throws
        // IllegalArgumentException.
        messageQueue = new LinkedBlockingDeque(msgQueueSize);

        this.discard = discard;
        this.consumerThreadName = consumerThreadName;

        consumeThread = new AsyncMessageConsumeThread(messageQueue, executor, consumerThreadName);
        consumeThread.start();
    }

    /**
     * 提交消息
     *
     * @param message
     */
    public void submit(Object message) {
        // Null messages are ignored here, because LinkedBlockingDeque.offer would throw
        // NullPointerException on them.
        if (null == message) {
            return;
        }
        //长度大于队列长度
        if (!transfer(message)) {
            // This point is reached only when the deque had no room; after shutdown the message is
            // dropped without calling either hook.
            if (consumeThread.isShutDown()) {
                return;
            }
            if (discard) {
                discardMessageWhenQueueFull(message);
            } else {
                handleMessageWhenQueueFull(message);
            }
        }
    }

    /**
     * 丢弃消息
     */
    protected abstract void discardMessageWhenQueueFull(Object message);

    /**
     * 处理消息
     */
    protected abstract void handleMessageWhenQueueFull(Object message);

    /**
     * The consumer is signalled first and the pool second; messages still waiting in the deque are
     * cleared by consumeThread.shutdown and never reach the pool.
     */
    public void shutdown() {
        if (consumeThread != null) {
            consumeThread.shutdown();
        }
        executor.shutdown();
        logger.info("MessageQueueProcessor has been shutdown");
    }

    /**
     * 将消息转入等待队列中，如果是{@link TransferQueue}类型的队列，则交由消息去进行负载均衡
     *
     * @param msg
     * @return
     */
    private boolean transfer(Object msg) {
        // offer does not block: it returns false when the deque already holds msgQueueSize
        // messages, and submit treats that as a full queue.
        return (messageQueue instanceof TransferQueue) ? ((TransferQueue) messageQueue).tryTransfer(msg)
                : messageQueue.offer(msg);
    }

    /**
     * 异步消息消费线程
     */
    public class AsyncMessageConsumeThread extends Thread {

        /**
         * Written by shutdown on the caller's thread and read both by the loop and by submit,
         * hence volatile.
         */
        private volatile boolean        shutDown            = false;
        private LinkedBlockingDeque msgQueue;
        private ThreadPoolTaskExecutor  executor;

        private String                  consumerThreadName;

        private static final String     ASYNC_THREAD_NAME   = "AsyncMessageConsumeThread";

        public AsyncMessageConsumeThread(LinkedBlockingDeque msgQueue, ThreadPoolTaskExecutor executor,
                                         String consumerThreadName) {
            // Every consume thread gets this same fixed name; consumerThreadName only selects the
            // class to instantiate.
            setName(ASYNC_THREAD_NAME);
            this.msgQueue = msgQueue;
            this.executor = executor;
            this.consumerThreadName = consumerThreadName;
        }

        public void run() {

            while (!shutDown) {
                try {
                    Object msg = msgQueue.take();
                    // A fresh instance per message means each pool task holds its own message, so
                    // setMessage never overwrites one that is still waiting to run.
                    Object consumerThread = Class.forName(consumerThreadName).newInstance();
                    if (consumerThread instanceof AbstractMessageConsumeThread) {
                        ((AbstractMessageConsumeThread) consumerThread).setMessage(msg);
                        // If the pool is saturated, this call blocks inside
                        // BlockingRejectedExecutionHandler and holds up the loop, so the deque
                        // fills instead.
                        executor.submit((AbstractMessageConsumeThread) consumerThread);
                    } else {
                        // The message is dropped, and the warning repeats for every message
                        // because the class is resolved again each time.
                        logger.warn("Not supported consumer thread name: {}", consumerThreadName);
                    }

                } catch (InterruptedException ie) {
                    // an interrupt always ends the consuming loop
                    break;
                } catch (Exception ex) {
                    // A failed class lookup or instantiation drops only the current message; the
                    // loop goes on with the next one.
                    logger.error("Failed to create consumer thread! {}", ex.getMessage());
                }
            }

        }

        public void shutdown() {
            shutDown = true;
            // The thread is always interrupted, so it cannot block on the deque after the flag
            // check; a busy thread leaves the loop at its next take or flag check.
            this.interrupt();

            // Messages still pending are dropped, not processed.
            msgQueue.clear();
        }

        public boolean isShutDown() {
            return shutDown;
        }

    }

    /**
     * 添加任务采用阻塞队列的做法
     *
     */
    private class BlockingRejectedExecutionHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // Once the pool is shut down, rejected tasks are dropped without any error.
            if (!executor.isShutdown()) {
                try {
                    // put blocks the submitting thread, here the consume thread, until the pool's
                    // queue has room, which gives backpressure in place of the default abort.
                    executor.getQueue().put(runnable);
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the task is handed back to execute, which can
                    // reach this handler again.
                    executor.execute(runnable);
                }
            }
        }
    }
}
