/*
 * Consumes WatchTriggerEvents from a Disruptor ring buffer and, when a node's stat differs from
 * the local cache, replays synthetic ZooKeeper watch events into every Curator client registered
 * for that address so their watchers fire again. registerClient must run first for an address,
 * because startMonitor refuses to record paths for an address with no clients. startMonitor
 * records each (address, path, type) in a shared set and asks ZkNodeStatusUpdateClientCache to
 * refresh the clients. Delivery uses reflection on the ZooKeeper client's private connection and
 * event thread, and on TreeCache's private publishEvent for tree-cache paths. A static flag, set
 * at class load and cleared on IllegalAccessError during delivery, switches registration,
 * monitoring and event handling off.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.google.common.base.Joiner;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.lmax.disruptor.EventHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.zookeeper.ClientCnxn;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.proto.WatcherEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ZkNodeStatusListener implements EventHandler<WatchTriggerEvent> {

	private static final Logger logger = LoggerFactory.getLogger(ZkNodeStatusListener.class);

	private static ZkNodeStatusListener INSTANCE;

	/**
	 * Every (address, path, type) passed through startMonitor; the set is read to find paths that
	 * were monitored before and are absent from a new request. Entries are only added in this
	 * class.
	 */
	private static Set<TriggerMetaData> triggerMetaData = new HashSet<>();

	private static final String SPLITTER = "/";

	private static final String SPLITTER_DOUBLE = "//";

	/**
	 * Shared gate: set in the static block and cleared by triggerWatchsForClient on
	 * IllegalAccessError; while false, registerClient and startMonitorWithPreviousPaths return at
	 * once and onEvent drops every event.
	 */
	private static boolean isZkClientCorrect = false;

	/**
	 * Address to path to TreeCache, filled by startMonitorTreeCache and read by triggerTreeCache;
	 * the same cache object is stored under every path of one call.
	 */
	private static Map<String, Map<String, TreeCache>> treeCaches = new HashMap<>();
	static {
		try {
			// If either class cannot be loaded, the exception lands in the catch below and the
			// flag stays false.
			Class.forName("org.apache.zookeeper.ClientCnxn$EventThread");
			Class.forName("org.apache.zookeeper.ZooKeeper");

			Method[] methods = ZooKeeper.class.getDeclaredMethods();
			if (!ArrayUtils.isEmpty(methods)) {
				for (Method method : methods) {
					// Any declared method named exists is enough to pass; the parameter list is
					// not checked.
					if ("exists".equals(method.getName())) {
						isZkClientCorrect = true;
						break;
					}
				}
			}

			if (!isZkClientCorrect) {
				logger.warn("[ZkRecover] not supported because of there are duplicate zookeeper or ClientCnxn class");
			}
		} catch (Exception e) {
			logger.warn("[ZkRecover] not supported because of there are duplicate zookeeper or ClientCnxn class");
		}
	}

	private ZkNodeStatusListener() {
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static ZkNodeStatusListener getInstance() {
		if (null != INSTANCE) {
			return INSTANCE;
		}

		synchronized (ZkNodeStatusListener.class) {
			if (null != INSTANCE) {
				return INSTANCE;
			}

			INSTANCE = new ZkNodeStatusListener();
			return INSTANCE;
		}
	}

	public void registerClient(String zkAddress, Object client) {
		if (!ConfigUtils.isRuleTriggerRecoverEnabled() || !isZkClientCorrect) {
			return;
		}

		// Only CuratorFramework clients are accepted; any other object is logged and dropped.
		if (null == client || (!(client instanceof CuratorFramework)) || StringUtils.isEmpty(zkAddress)) {
			logger.warn("[ZkRecover] client can not be null or not supported type, or zkAddress is empty");
			return;
		}
		ZkNodeStatusUpdateClientCache.registerCuratorClient(zkAddress, (CuratorFramework) client);
		logger.info(
				"[ZkRecover - client {}] Added curator client with address: {} to ZkNodeStatusListener. Total {} curators for this address",
				client.hashCode(), zkAddress,
				ZkNodeStatusUpdateClientCache.getClientWithZkAddress(zkAddress).size());
	}

	public void unRegisterCuratorClient() {
		return;
	}

	public void startMonitor(String zkAddress, Set<String> paths, WatchTriggerType type) {
		// Passing true makes paths monitored earlier at this address, but missing from the new
		// set, get refreshed too.
		startMonitorWithPreviousPaths(zkAddress, paths, type, true);
	}

	/*
	 * 内部方法，根据paths对该客户端原有的zkNode进行删除或者添加
	 */
	protected void startMonitorWithPreviousPaths(String zkAddress, Set<String> paths, WatchTriggerType type,
			boolean isWithPreviousPaths) {
		if (!ConfigUtils.isRuleTriggerRecoverEnabled() || !isZkClientCorrect) {
			return;
		}

		if (StringUtils.isEmpty(zkAddress) || CollectionUtils.isEmpty(paths) || null == type) {
			logger.warn("[ZkRecover] Can not input null zkAddress, path or type");
			return;
		}

		// Without a registered client for the address nothing is refreshed or recorded.
		if (ZkNodeStatusUpdateClientCache.getClientWithZkAddress(zkAddress).size() == 0) {
			logger.warn("[ZkRecover] No curator client has been registered. Pls register first before start monitor.");
			return;
		}

		// 去除已经存在的监听事件
		if (isWithPreviousPaths) {
			// Example: recorded /a and /b, new set {/b, /c}: /a is refreshed with its own recorded
			// type, then /b and /c with the new type below.
			for (TriggerMetaData data : this.getTriggerMetaData()) {
				if (data.getZkAddress().equals(zkAddress) && !paths.contains(data.getPath())) {
					ZkNodeStatusUpdateClientCache.refreshClients(zkAddress, data.getType(), data.getPath());
				}
			}
		}

		ZkNodeStatusUpdateClientCache.refreshClients(zkAddress, type, paths);
		for (String path : paths) {
			// Recording happens after the refresh, so the loop above in a later call sees these
			// paths.
			triggerMetaData.add(new TriggerMetaData(zkAddress, path, type));
		}

		logger.info("[ZkRecover] Initialized zkNode status monitor client. zkAddress: {}, pathList: [{}], type: {}",
				zkAddress, Joiner.on(",").join(paths), type.name());

	}

	public void startMonitorTreeCache(String zkAddress, Set<String> paths, WatchTriggerType type, TreeCache cache) {
		// Only TREE_CACHE_CHILD_CHANGE is accepted, since only that type is routed to
		// triggerTreeCache in onEvent.
		if (null == type || null == cache || WatchTriggerType.TREE_CACHE_CHILD_CHANGE != type
				|| CollectionUtils.isEmpty(paths)) {
			logger.warn("[ZkRecover] Cache is null or the trigger type is not tree_cache_child_change");
			return;
		}

		if (!treeCaches.containsKey(zkAddress)) {
			treeCaches.put(zkAddress, new HashMap<>());
		}
		for (String path : paths) {
			treeCaches.get(zkAddress).put(path, cache);
		}

		this.startMonitor(zkAddress, paths, type);
	}

	public Set<TriggerMetaData> getTriggerMetaData() {
		// Returns the shared static set itself, not a copy.
		return triggerMetaData;
	}

	/**
	 * Disruptor callback; sequence and endOfBatch are not used. An event is handled only when its
	 * address has a registered client and its path is non-empty, then dispatched on its type.
	 */
	public void onEvent(WatchTriggerEvent event, long sequence, boolean endOfBatch) throws Exception {
		if (!isZkClientCorrect || null == event) {
			return;
		}
		logger.debug("[ZkRecover] The detailed trigger event: {}. Start to consume this event", event.toString());
		String zkAddress = event.getZkAddress();
		if (StringUtils.isEmpty(zkAddress)
				|| CollectionUtils.isEmpty(ZkNodeStatusUpdateClientCache.getClientWithZkAddress(zkAddress))
				|| StringUtils.isEmpty(event.getPath())) {
			logger.warn(
					"[ZkRecover] The zkAddress or path can not be null. And pls ensure registered client before trigger. Will discard this trigger event.");
			return;
		}

		if (WatchTriggerType.PARENT_PATH_CHANGE == event.getType()) {
			handleParentPathChangeEvent(event);
		} else if (WatchTriggerType.CHILD_PATH_CHANGE == event.getType()) {
			handleChildPathChangeEvent(event);
		} else if (WatchTriggerType.DATA_CHANGE == event.getType()) {
			handleDataChangeEvent(event);
		} else if (WatchTriggerType.TREE_CACHE_CHILD_CHANGE == event.getType()) {
			handleTreeCacheChangeEvent(event);
		} else {
			logger.warn("[ZkRecover] Not supported event type");
		}
	}

	protected void handleParentPathChangeEvent(WatchTriggerEvent event) {
		// Compares with, and updates, the locally cached stat; an unchanged stat means the clients
		// already saw this change, so nothing is replayed.
		boolean isChanged = ZkNodeStatusUpdateClientCache.isStatChangedAndUpdateLocalCache(event);
		if (!isChanged) {
			logger.debug("[ZkRecover] ZkNode status is the same for path: {} with all clients. Will do nothing",
					event.getPath());
			return;
		}

		triggerAllWathes(event.getZkAddress(),
				getEventWithType(Watcher.Event.EventType.NodeChildrenChanged, event.getPath()));
	}

	/**
	 * Same stat check as the parent case, but the TreeCache is notified before the clients receive
	 * NodeChildrenChanged.
	 */
	protected void handleTreeCacheChangeEvent(WatchTriggerEvent event) {
		boolean isChanged = ZkNodeStatusUpdateClientCache.isStatChangedAndUpdateLocalCache(event);
		if (!isChanged) {
			logger.debug("[ZkRecover] ZkNode status is the same for path: {} with all clients. Will do nothing",
					event.getPath());
			return;
		}

		// 给treecache的变化通知
		this.triggerTreeCache(event);

		// 刷新所有子节点
		triggerAllWathes(event.getZkAddress(),
				getEventWithType(Watcher.Event.EventType.NodeChildrenChanged, event.getPath()));
	}

	protected void handleChildPathChangeEvent(WatchTriggerEvent event) {
		boolean isChanged = ZkNodeStatusUpdateClientCache.isStatChangedAndUpdateLocalCache(event);
		if (!isChanged) {
			logger.debug("[ZkRecover] ZkNode status is the same for path: {} with all clients. Will do nothing",
					event.getPath());
			return;
		}

		// The current stat is read through whichever client the collection yields first; a null
		// stat means the node is gone.
		CuratorFramework client = ZkNodeStatusUpdateClientCache.getClientWithZkAddress(event.getZkAddress()).iterator()
				.next();
		Stat currentStatus = ZkNodeStatusCache.getNodeStatus(event.getZkAddress(), client, event.getPath());
		if (null == currentStatus) {
			// 子变化父亲没有得到通知，只有删除时才执行
			triggerAllWathes(event.getZkAddress(),
					getEventWithType(Watcher.Event.EventType.NodeDeleted, event.getPath()));
			// 刷新父节点
			String parentPath = getParentName(event.getPath());
			if (StringUtils.isEmpty(parentPath)) {
				logger.warn("[ZkRecover] Can not resolve parent path from path {}", event.getPath());
				return;
			}

			triggerAllWathes(event.getZkAddress(),
					getEventWithType(Watcher.Event.EventType.NodeChildrenChanged, parentPath));
			return;
		}

		// 子变化父亲没有得到通知，均执行
		// 删除子
		triggerAllWathes(event.getZkAddress(), getEventWithType(Watcher.Event.EventType.NodeDeleted, event.getPath()));
		// 创建子
		triggerAllWathes(event.getZkAddress(), getEventWithType(Watcher.Event.EventType.NodeCreated, event.getPath()));
		// 刷新父节点
		String parentPath = getParentName(event.getPath());
		if (StringUtils.isEmpty(parentPath)) {
			logger.warn("[ZkRecover] Can not resolve parent path from path {}", event.getPath());
			return;
		}

		triggerAllWathes(event.getZkAddress(),
				getEventWithType(Watcher.Event.EventType.NodeChildrenChanged, parentPath));
	}

	/**
	 * A data change whose node has vanished is replayed as NodeDeleted; otherwise as
	 * NodeDataChanged.
	 */
	protected void handleDataChangeEvent(WatchTriggerEvent event) {
		boolean isChanged = ZkNodeStatusUpdateClientCache.isStatChangedAndUpdateLocalCache(event);
		if (!isChanged) {
			logger.debug("[ZkRecover] ZkNode status is the same for path: {} with all clients. Will do nothing",
					event.getPath());
			return;
		}

		CuratorFramework client = ZkNodeStatusUpdateClientCache.getClientWithZkAddress(event.getZkAddress()).iterator()
				.next();
		Stat currentStatus = ZkNodeStatusCache.getNodeStatus(event.getZkAddress(), client, event.getPath());
		if (null == currentStatus) {
			// 修改变删除
			triggerAllWathes(event.getZkAddress(),
					getEventWithType(Watcher.Event.EventType.NodeDeleted, event.getPath()));
			return;
		}

		// 修改，除了修改事件没有通知，其他父事件得到了通知
		triggerAllWathes(event.getZkAddress(),
				getEventWithType(Watcher.Event.EventType.NodeDataChanged, event.getPath()));
	}

	/**
	 * Builds the raw event record that WatchedEvent's constructor takes, always with the
	 * SyncConnected state and the int code of the given type.
	 */
	protected WatcherEvent getEventWithType(Watcher.Event.EventType type, String path) {
		WatcherEvent eventMessage = new WatcherEvent();
		eventMessage.setPath(path);
		eventMessage.setState(Watcher.Event.KeeperState.SyncConnected.getIntValue());
		eventMessage.setType(type.getIntValue());
		return eventMessage;
	}

	/**
	 * Returns null for root-level or malformed paths. Examples: "/a/b/" gives "/a"; "/a" gives ""
	 * which is empty once slashes are removed, so null; "//a/b" gives "//a" which contains "//",
	 * so null.
	 */
	protected String getParentName(String path) {
		if (StringUtils.isEmpty(path) || !path.startsWith(SPLITTER) || !path.contains(SPLITTER)) {
			return null;
		}

		// remove tail splitter
		while (path.endsWith(SPLITTER)) {
			// Each pass cuts at the last slash, which is the trailing one: "/a//" becomes "/a/"
			// and then "/a".
			int latIdx = path.lastIndexOf(SPLITTER);
			path = path.substring(0, latIdx);
		}

		int idx = path.lastIndexOf(SPLITTER);
		// 路径只由 / 组成时没有父目录
		if (idx < 0) {
			return null;
		}
		String parentPath = path.substring(0, idx);

		// 除了去除/以外还有剩余或者 // 的父目录
		if (StringUtils.isEmpty(parentPath.replaceAll(SPLITTER, "")) || parentPath.contains(SPLITTER_DOUBLE)) {
			return null;
		}

		return parentPath;
	}

	/**
	 * One delivery per registered client; a failure for one client is logged inside
	 * triggerWatchsForClient and the loop continues.
	 */
	protected void triggerAllWathes(String zkAddress, WatcherEvent event) {
		for (CuratorFramework client : ZkNodeStatusUpdateClientCache.getClientWithZkAddress(zkAddress)) {
			this.triggerWatchsForClient(client, event);
		}
	}

	/*
	 * 通过反射通知所有的childener节点，进行监听
	 */
	private void triggerTreeCache(WatchTriggerEvent event) {
		// publishEvent is private, hence setAccessible. If no cache is stored for the address or
		// path, the lookup or invoke fails and the failure is only logged. The event carries no
		// data, only the NODE_UPDATED type.
		try {
			Method method = TreeCache.class.getDeclaredMethod("publishEvent", TreeCacheEvent.class);
			method.setAccessible(true);
			method.invoke(treeCaches.get(event.getZkAddress()).get(event.getPath()),
					new TreeCacheEvent(TreeCacheEvent.Type.NODE_UPDATED, null));
			logger.info("[ZkRecover] Sent tree cache event to local tree cache successfully. Path: {}",
					event.getPath());
		} catch (Exception e) {
			logger.warn("[ZkRecover]  Failed to trigger all children nodes for tree cache type with path: {}, {}",
					event.getPath(), e.getMessage());
		}
	}

	/*
	 * zk client 没有提供一个统一的处理watch event 的入口，所以无法使用官方的process 进行处理，只能手动通过反射触发eventThread进行处理
	 * client.getZookeeperClient().getZooKeeper().process() 不能用
	 */
	protected void triggerWatchsForClient(CuratorFramework curatorFramework, WatcherEvent eventMessage) {
		try {
			// Reads the ZooKeeper client's private cnxn field, then that connection's eventThread,
			// and calls its queueEvent so the event reaches registered watchers through the
			// client's own event thread, as if the server had sent it.
			ZooKeeper client = curatorFramework.getZookeeperClient().getZooKeeper();
			Field field = ZooKeeper.class.getDeclaredField("cnxn");
			field.setAccessible(true);

			ClientCnxn clientCnxn = (ClientCnxn) field.get(client);
			Field eventThread = ClientCnxn.class.getDeclaredField("eventThread");
			eventThread.setAccessible(true);
			Object thread = eventThread.get(clientCnxn);

			WatchedEvent event = new WatchedEvent(eventMessage);
			Method queueEvent = thread.getClass().getDeclaredMethod("queueEvent", WatchedEvent.class);
			queueEvent.setAccessible(true);
			queueEvent.invoke(thread, event);
			logger.info("[ZkRecover - client {}] Sent watchedEvent to local zk client successfully. Path: {}",
					curatorFramework.hashCode(), eventMessage.getPath());
		} catch (IllegalAccessError ex) {
			logger.warn(
					"[ZkRecover - client {}] not supported because of there are duplicate zookeeper or ClientCnxn class",
					curatorFramework.hashCode());
			// Turns the shared gate off, so every later event is dropped in onEvent.
			isZkClientCorrect = false;
		} catch (Exception e) {
			// Other failures are logged for this client only and leave the gate on.
			logger.warn("[ZkRecover - client {}] Failed to send watchedEvent to local zk client. {}",
					curatorFramework.hashCode(), e.getMessage());
		}
	}

}
