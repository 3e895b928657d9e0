package com.wellebex.jrescloud.mq.cache;

import com.wellebex.jrescloud.mq.message.Message;

import java.io.IOException;
import java.util.List;

/**
 * 消息Cache
 */
public interface MqCache {

    /**
     * 缓存消息
     * 
     * @param messages
     * @throws IOException
     */
    void putMessages(Message... messages) throws IOException;

    /**
     * 缓存消息
     * 
     * @param async 是否异步
     * @param messages Message... 兼容可变参数
     * @throws IOException
     */
    void putMessages(boolean async, Message... messages) throws IOException;

    /**
     * 根据id查找消息
     * 
     * @param id
     * @return Message对象
     * @throws IOException
     */
    Message getMessage(String id) throws IOException;

    /**
     * 获取 注册时间小于 timestamp 的消息
     * 
     * @param timestamp 消息注册时间戳
     * @param limitCount 消息数量限制
     * @return List<Message> 消息数据 <code>UpdateMode</code> 前闭
     * @throws IOException
     */
    List<Message> getMessageListBefore(long timestamp, int limitCount) throws IOException;

    /**
     * 获取 注册时间大于 timestamp 的消息
     * 
     * @param timestamp 消息注册时间戳
     * @param limitCount 消息数量限制
     * @return List<Message> 消息数据 <code>UpdateMode</code> 后闭
     * @throws IOException
     */
    List<Message> getMessageListAfter(long timestamp, int limitCount) throws IOException;

    /**
     * 根据 UUID List 删除消息
     * 
     * @param UUIDs 消息UUID数组
     * @throws IOException
     */
    void deleteMessagesByUUIDs(String... UUIDs) throws IOException;

    /**
     * timestamp前原始数据规模
     * 
     * @param timestamp 结束时间戳
     * @return 返回大小
     * @throws IOException
     */
    int getCacheSizeBefore(long timestamp) throws IOException;

    /**
     * timestamp后原始数据规模
     * 
     * @param timestamp 开始时间戳
     * @return 返回大小
     * @throws IOException
     */
    int getCacheSizeAfter(long timestamp) throws IOException;

}
