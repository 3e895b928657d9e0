/*
 * Wraps a ZooKeeper client: it creates persistent or ephemeral nodes with optional content,
 * deletes and lists nodes, watches children and connection state, checks existence and
 * persistence, reads session ids and exposes the underlying client object.
 */
package com.wellebex.jrescloud.registry.api;

import java.util.List;

public interface ZookeeperClient {

    void create(String path, boolean ephemeral);

    void create(String path, String content, boolean ephemeral);

    void delete(String path);

    List<String> getChildren(String path);

    List<String> addChildListener(String path, ChildListener listener);

    void removeChildListener(String path, ChildListener listener);

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    boolean isConnected();

    void close();

    boolean checkExists(String path);

    long getSessionId();

    long getSessionId(String path);

    boolean isPersistent(String path);

    Object getClientInstance();

}
