package com.wellebex.jrescloud.mq.hodler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息请求应答容器，缓存待应答的请求，收到请求应答时，在这里找到对应的请求应答对象
 *
 */
public class ReplyHolder {

    /**
     * One static map is shared by every caller in the JVM, and an entry stays until removeReply is
     * called.
     */
    private  static Map<String, PendingReply> replyHolder =  new ConcurrentHashMap<>();

    /**
     * 将等待应答包装成一个待应答对象缓存起来
     *
     * @param msgRequestId 消息id
     * @param reply 请求应答的对象
     */
    public static void pendReply(String msgRequestId, PendingReply reply) {
        // ConcurrentHashMap rejects nulls, so a null id or reply throws NullPointerException, and
        // a repeated id replaces the earlier reply.
        replyHolder.put(msgRequestId, reply);
    }


    /**
     * 根据消息id获取应答的对象
     * @param msgRequestId 消息id
     * @return 请求应答的对象
     */
    public static PendingReply getReply(String msgRequestId) {
        return replyHolder.get(msgRequestId);
    }

    /**
     * 删除缓存中的应答对象
     *
     * @param msgRequestId 消息id
     * @return 请求应答的对象
     */
    public static PendingReply removeReply(String msgRequestId) {
        return replyHolder.remove(msgRequestId);
    }

}
