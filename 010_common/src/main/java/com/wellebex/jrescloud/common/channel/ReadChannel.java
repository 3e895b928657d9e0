package com.wellebex.jrescloud.common.channel;

import com.wellebex.jrescloud.common.event.Publisher;

import java.util.Set;

/**
 * 读取通道
 * <p>访问数据源</p>
 *
 */
public interface ReadChannel {

    void connect();

    /**
     * 读取配置
     * @param mode  读取模式，push or pull
     */
    void read(ReadMode mode);

    /**
     * 注册事件监听器
     */
    void registerListener(Publisher listener);

    /**
     * 资源目录分隔符
     */
    String getPathSeparator();

    void close();

    Object getClient();

    /**
     * 获取通道观察路径
     *
     * @return 观察路径
     */
    Set<String> getWatchPaths();

    /**
     * 路径获取值
     *
     * @param path 资源路径
     * @return String
     */
    String getPathData(String path);

    /**
     * 读取模式
     * <p>PULL:通过主动拉取来更新配置</p>
     * <p>PUSH:通过监听订阅来更新配置</p>
     */
    enum ReadMode {
        /**
         * AbstractReadChannel.read treats a null mode as PUSH and does nothing when no publisher
         * is registered.
         */
        PULL, PUSH
    }

}
