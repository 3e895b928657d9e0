/*
 * Keeps two static registries: for each ZooKeeper address the set of Curator clients registered
 * for it, and for each client one lazily created ZkNodeStatusUpdateClient that holds the paths it
 * monitors. An address must be registered through registerCuratorClient before the refresh and
 * check methods run, because they look up its client set directly.
 * isStatChangedAndUpdateLocalCache reads a node's current Stat and compares it with
 * ZkNodeStatusCache. On a difference it calls refreshClientsAndUpdateStatusCache, which drops the
 * watch when the node is gone, adds monitoring when a client had no earlier status, and then
 * stores the new Stat for every client.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 两个级别的cache：
 * 1. zk地址对应的CuratorFramework客户端集合
 * 2. 每个CuratorFramework对应的zk节点监听客户端，一个客户端下可能有多个监听路径
 */
public class ZkNodeStatusUpdateClientCache {

    private static final Logger logger = LoggerFactory.getLogger(ZkNodeStatusUpdateClientCache.class);

    /**zk地址 ----> CuratorFramework客户端集合*/
    private static Map<String,Set<CuratorFramework>> clients = new HashMap<String, Set<CuratorFramework>>();

    /**用于zk节点监听，包括retrieve和删除状态，*/
    private static Map<CuratorFramework,ZkNodeStatusUpdateClient> updateClientMap = new ConcurrentHashMap<CuratorFramework, ZkNodeStatusUpdateClient>();

    /**
     * For an unknown address this returns a new empty set that is not stored in the map, so adding
     * clients to it registers nothing.
     */
    public static Set<CuratorFramework> getClientWithZkAddress(String zkAddress){
        if(clients.containsKey(zkAddress))
            return clients.get(zkAddress);
        else return new HashSet<CuratorFramework>();
    }

    /**
     * The set is created on the first registration for an address; registering the same client
     * twice leaves one entry, since HashSet ignores duplicates.
     */
    public static void registerCuratorClient(String zkAddress,CuratorFramework client){
        if(!clients.containsKey(zkAddress))
            clients.put(zkAddress,new HashSet<CuratorFramework>());
        clients.get(zkAddress).add(client);
        return;
    }

    /**
     * Fans one path out to every client registered under the address, and each of them gets the
     * same trigger type.
     */
    public static void refreshClients(String zkAddress,WatchTriggerType type,String path){
        for(CuratorFramework curatorFramework:clients.get(zkAddress))
            refreshClient(zkAddress,curatorFramework,type,path);
    }

    public static void refreshClients(String zkAddress,WatchTriggerType type,Set<String> paths){
        for(String path:paths)
            refreshClients(zkAddress,type,path);
    }

    /**
     * Registers monitoring only when the client is in this address's set, so a client that belongs
     * to another address is left alone.
     */
    protected static void refreshIfClientExist(String zkAddress, CuratorFramework client, WatchTriggerType type, String path){
        if(clients.get(zkAddress).contains(client))
            refreshClient(zkAddress,client,type,path);
    }

    /**按需创建监听客户端，并加入监听路径*/
    private static void refreshClient(String zkAddress,CuratorFramework client,WatchTriggerType type,String path){
        // There is one update client per CuratorFramework, built with the address of the first
        // call; later calls reuse it whatever address they pass.
        if(!updateClientMap.containsKey(client)){
            ZkNodeStatusUpdateClient updateClient = new ZkNodeStatusUpdateClient(client,zkAddress);
            updateClientMap.put(client,updateClient);
        }
        // Adds the path to the existing update client, so repeated refreshes collect paths on one
        // instance.
        updateClientMap.get(client).addMonitorMetadata(path,type);
    }

    /**
     * 刷新该zk地址下所有client的监听路径和状态cache
     * 所有和cache有关操作都要目标client和zkaddress匹配*/
    protected static void refreshClientsAndUpdateStatusCache(String zkAddress,String path,Stat currentStatus,WatchTriggerType type){
        // A null status means the node is gone, so the watch is removed. Otherwise monitoring is
        // added only when the cache has no earlier status for this client, i.e. the node is seen
        // for the first time.
        for(CuratorFramework client:clients.get(zkAddress)){
            if(null == currentStatus)
                removeMonitorPathFromClient(zkAddress,client,path,type);
            else{
                Stat beforeStatus = ZkNodeStatusCache.getNodeStatus(zkAddress,client,path);
                if(null == beforeStatus)
                    refreshIfClientExist(zkAddress,client,type,path);
            }
            // Runs in both branches, so the cache always ends up holding currentStatus, including
            // null after a delete.
            ZkNodeStatusCache.refreshStat(zkAddress,client,path,currentStatus);
        }
    }

    /**
     * Expects an update client to exist already for this client from an earlier refreshClient
     * call.
     */
    protected static void removeMonitorPathFromClient(String zkAddress,CuratorFramework client,String path,WatchTriggerType type){
        if(clients.get(zkAddress).contains(client))
            updateClientMap.get(client).removeWatches(path,type);
        return;
    }


    /**
     * 当前包括三种情况：
     * 1.第一次获取node
     * 2.node已经存在，change
     * 3.node从存在变成不存在
     * @return 当前是否已经被marked modified*/
    public static boolean isStatChangedAndUpdateLocalCache(WatchTriggerEvent event){
        // The first client whose check completes without throwing decides the result; later
        // clients are tried only after an exception.
        for(CuratorFramework client:clients.get(event.getZkAddress())){
            try {
                // A null Stat here means the node does not exist, which covers the deleted case.
                Stat existStat = client.checkExists().forPath(event.getPath());
                if(null==existStat){
                    if(ZkNodeStatusCache.isStatusNotSyncWithinOneClient(event.getZkAddress(),event.getPath(),existStat)){
                        /**这里，状态改变本质上是要将本地cache和watch注册表刷新*/
                        refreshClientsAndUpdateStatusCache(event.getZkAddress(),event.getPath(),existStat,event.getType());
                        logger.info("[ZkRecover - client {}] Node for path {} has been deleted. So mark as modified",client.hashCode(), event.getPath());
                        return true;
                    }else return false;
                }else {
                    // Reads the Stat again through the raw ZooKeeper handle with watch set to
                    // false, so this read leaves no watch on the node.
                    Stat currentStatus = client.getZookeeperClient().getZooKeeper().exists(event.getPath(), false);
                    /**
                     * 如果当前的stat与cache中的不一致
                     * */
                    if(ZkNodeStatusCache.isStatusNotSyncWithinOneClient(event.getZkAddress(),event.getPath(),currentStatus)){
                        refreshClientsAndUpdateStatusCache(event.getZkAddress(),event.getPath(),currentStatus,event.getType());
                        logger.info("[ZkRecover - client {}] Node for path {} has been changed. So mark as modified",client.hashCode(), event.getPath());
                        return true;
                    }else return false;
                }
            } catch (Exception e) {
                // The failure is logged and the loop moves on to the next client under the same
                // address.
                logger.warn("[ZkRecover - client {}] Failed to retrive zkNode status for path: {}, {}",client.hashCode(),event.getPath(),e.getMessage());
            }
        }
        // Reached when no client gave an answer, either because the set is empty or because every
        // check threw.
        return false;
    }


}
