package com.wellebex.jrescloud.mq.hodler;

import com.wellebex.jrescloud.mq.message.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 消息请求应答对象，调用阻塞等待该对象接收结果
 *
 */
public class PendingReply {

    /**
     * Capacity 1 means only one reply can be waiting; a second reply before it is taken makes add
     * throw IllegalStateException.
     */
    private final BlockingQueue<Message> queue = new ArrayBlockingQueue<>(1);

    /**
     * 阻塞获取
     * @return 消息
     * @throws InterruptedException 中断异常
     */
    public Message get() throws InterruptedException {
        return queue.take();
    }

    /**
     * 在指定时间之内阻塞获取，超时返回null
     * @param timeout 超时时间，单位为ms
     * @return 消息
     * @throws InterruptedException 中断异常
     */
    public Message get(long timeout) throws InterruptedException {
        // Returns null on timeout, so callers must treat null as no reply.
        return queue.poll(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * 接收消息
     * @param reply 请求应答的消息
     */
    public void reply(Message reply) {
        queue.add(reply);
    }

}
