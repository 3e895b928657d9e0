package com.alibaba.dubbo.remoting.zookeeper;

import com.alibaba.dubbo.common.URL;

import java.util.List;

/**
 * The ephemeral flag on create asks for a ZooKeeper node that is removed when the client's session
 * ends. A persistent node stays until delete is called.
 */
public interface ZookeeperClient {

    /**
     * 创建path
     * @param path
     * @param ephemeral
     */
    void create(String path, boolean ephemeral);

    /**
     * 创建path
     * @param path
     * @param content
     * @param ephemeral
     */
    void create(String path, String content, boolean ephemeral);

    /**
     * 删除路径
     * @param path
     */
    void delete(String path);

    /**
     * 查询孩子
     * @param path
     * @return
     */
    List<String> getChildren(String path);

    /**
     * 添加孩子监听
     * @param path
     * @param listener
     * @return
     */
    List<String> addChildListener(String path, ChildListener listener);

    /**
     * 移除孩子监听
     * @param path
     * @param listener
     */
    void removeChildListener(String path, ChildListener listener);

    /**
     * 添加连接状态监听
     * @param listener
     */
    void addStateListener(StateListener listener);

    /**
     * 移除连接状态监听
     * @param listener
     */
    void removeStateListener(StateListener listener);

    /**
     * 查询是否连接
     * @return
     */
    boolean isConnected();

    /**
     * close
     */
    void close();

    /**
     * 获取url
     * @return
     */
    URL getUrl();

    /**
     * 检查节点是否存在
     * @param path
     * @return
     */
    boolean checkExists(String path);

    /**
     * 检查节点是否持久
     * @param path
     * @return
     */
    boolean checkIsPersistent(String path);

    /**
     * 执行检查
     */
    void doHealthCheck();

}
