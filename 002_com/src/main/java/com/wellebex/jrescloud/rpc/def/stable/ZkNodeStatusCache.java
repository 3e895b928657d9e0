/*
 * Keeps the last seen ZooKeeper Stat for each node path, per cluster address and per Curator
 * client, in static concurrent maps shared by the whole process. updateCacheForClient records or
 * clears a client's view of a path, and getNodeStatus reads it back.
 * isStatusNotSyncWithinOneClient compares a fresh Stat with each client's cached Stat for that
 * address to decide whether anything changed.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存zookeeper节点状态，用于判断节点目录是否有变化
 */
public class ZkNodeStatusCache {

    private static final Logger logger = LoggerFactory.getLogger(ZkNodeStatusCache.class);

    /**
     * Nested as cluster address, then client, then path, then Stat; the address and client maps
     * are created on first write and are not removed here.
     */
    private static Map<String, Map<CuratorFramework, Map<String, Stat>>> nodePathStatus = new ConcurrentHashMap<>();

    /**
     * 是否一个客户端到同一个zookeeper集群中的节点在某节点目录下，对应于zk server 的视图不一样
     * @param zkAddress             zk集群地址  不为null
     * @param path                  节点目录    不为null
     * @param currentStatus         当前的stat  为null 时，代表节点不存在
     * @return true 表明不一致  false 表明一致
     */
    public static boolean isStatusNotSyncWithinOneClient(String zkAddress, String path, Stat currentStatus) {
        // An address that was never written counts as changed, so the first check for a cluster
        // reports true.
        if (!nodePathStatus.containsKey(zkAddress)) {
            return true;
        }

        Iterator<Map<String, Stat>> it = nodePathStatus.get(zkAddress).values().iterator();
        while (it.hasNext()) {
            Map<String, Stat> clientNodeStatus = it.next();
            // A client with no entry for the path counts as out of sync even when currentStatus is
            // null, because a null update removes the entry.
            if (!clientNodeStatus.containsKey(path)) {
                return true;
            }

            if (!isEquals(clientNodeStatus.get(path), currentStatus)) {
                return true;
            }
        }
        // Also reached when the address map exists but holds no client.
        return false;
    }

    /**
     * 刷新对某个客户端的状态缓存
     * @param zkAddress             zk集群地址 不为null
     * @param client                某个节点的客户端    不为null
     * @param path                  节点目录  不为null
     * @param currentStatus         当前的stat  为null 时，代表可能节点不存在
     */
    public static void updateCacheForClient(String zkAddress, CuratorFramework client, String path, Stat currentStatus) {
        // Both branches refresh in the same way; the test only decides whether to log a first
        // read.
        if (nodePathStatus.containsKey(zkAddress) && nodePathStatus.get(zkAddress).containsKey(client) &&
                nodePathStatus.get(zkAddress).get(client).containsKey(path)) {

            refreshStat(zkAddress, client, path, currentStatus);
        } else {
            refreshStat(zkAddress, client, path, currentStatus);
            logger.debug("[[ZkRecover - client{}]] This is the first read status event for path {}", client.hashCode(), path);
        }
    }

    protected static boolean isEquals(Stat originStat, Stat currentStat) {
        if ((null == originStat && null == currentStat)) {
            return true;
        }
        if (null == originStat || null == currentStat) {
            return false;
        }
        // Compares pzxid, the last child change, and mzxid, the last data change. For example,
        // with the same mzxid a newly added child bumps pzxid and makes this false. Other Stat
        // fields, such as the version, are ignored.
        return originStat.getPzxid() == currentStat.getPzxid() && originStat.getMzxid() == currentStat.getMzxid();
    }

    protected static void refreshStat(String zkAddress, CuratorFramework client, String path, Stat currentStat) {
        if (!nodePathStatus.containsKey(zkAddress)) {
            Map<CuratorFramework, Map<String, Stat>> clientPathStatus = new ConcurrentHashMap<>();
            nodePathStatus.put(zkAddress, clientPathStatus);
        }

        if (!nodePathStatus.get(zkAddress).containsKey(client)) {
            Map<String, Stat> path2stat = new ConcurrentHashMap<>();
            nodePathStatus.get(zkAddress).put(client, path2stat);
        }

        // A null stat deletes the path entry and a non-null stat replaces it, so to getNodeStatus
        // a missing entry and a node that does not exist look the same.
        if (null == currentStat && nodePathStatus.get(zkAddress).get(client).containsKey(path)) {
            nodePathStatus.get(zkAddress).get(client).remove(path);
        } else if (null != currentStat) {
            nodePathStatus.get(zkAddress).get(client).put(path, currentStat);
        }
    }

    public static Stat getNodeStatus(String zkAddress, CuratorFramework client, String path) {
        if (!nodePathStatus.containsKey(zkAddress) || !nodePathStatus.get(zkAddress).containsKey(client)
                || !nodePathStatus.get(zkAddress).get(client).containsKey(path)) {
            return null;
        }
        return nodePathStatus.get(zkAddress).get(client).get(path);
    }
}
