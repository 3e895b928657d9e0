/*
 * Keeps one Curator client's watches on a set of paths, grouped by trigger type, and writes each
 * path's current Stat into ZkNodeStatusCache. addMonitorMetadata records a path and queues a
 * refresh on a single worker thread. updateNodeStatus reads the node, caches its stat, and re-arms
 * a StatusWatcher, whose process calls updateNodeStatus again on matching events, so each one-shot
 * ZooKeeper watch is renewed after it fires. On RECONNECTED every recorded path is refreshed, and
 * a path whose node no longer exists is dropped from both maps until it is added again.
 */
package com.wellebex.jrescloud.rpc.def.stable;

import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkNodeStatusUpdateClient {

	private static final Logger logger = LoggerFactory.getLogger(ZkNodeStatusUpdateClient.class);

	// 当前维持的实际的zk客户端连接
	private CuratorFramework client;

	// 需要监听的节点信息变化Map，其中key为type的类型，value为该类型下所有监听的path
	private Map<WatchTriggerType, Set<String>> monitorMetadatas;

	// 已经注册了的watch，其中key为type的类型，value为各个节点的path上的watch
	private Map<WatchTriggerType, Map<String, StatusWatcher>> watchers;

	// 代理的zk地址
	private String zkAddress;

	/**
	 * One worker with a bounded queue of 1024 and AbortPolicy: once the queue is full, submit
	 * throws RejectedExecutionException to the caller of addMonitorMetadata.
	 */
	private ExecutorService executorService;

	public ZkNodeStatusUpdateClient(CuratorFramework client, String zkAddress) {
		this.client = client;
		this.monitorMetadatas = new ConcurrentHashMap<>();
		this.zkAddress = zkAddress;
		this.watchers = new ConcurrentHashMap<>();

		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("zkNode-status-update-client-%d")
				.build();
		executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());

		if (null != this.client) {
			this.client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
				@Override
				public void stateChanged(CuratorFramework client, ConnectionState newState) {
					// Only RECONNECTED triggers a refresh, and that refresh runs on the listener's
					// calling thread rather than on the executor.
					if (null == newState || ConnectionState.RECONNECTED != newState) {
						return;
					}

					monitorMetadatas.forEach((it, value) -> {
						for (String path : value) {
							updateNodeStatus(it, path);
						}
					});
				}
			});
		}
	}

	/*
	 * 添加路径到监听名单
	 */
	public void addMonitorMetadata(final String path, final WatchTriggerType type) {
		if (StringUtils.isEmpty(path) || null == type) {
			return;
		}

		if (!monitorMetadatas.containsKey(type)) {
			Set<String> paths = new ConcurrentHashSet<>();
			// If two threads race here, putIfAbsent keeps the first set inserted, and the get
			// below reads that one.
			monitorMetadatas.putIfAbsent(type, paths);
		}

		monitorMetadatas.get(type).add(path);

		// 提交主动更新节点状态的事件
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				updateNodeStatus(type, path);
			}
		});

		logger.debug("[ZkRecover - client {}] Path {} has been added into monitor metadata", client.hashCode(), path);
	}

	/*
	 * 更新指定的path对应的zkNode的节点状态
	 */
	protected void updateNodeStatus(final WatchTriggerType type, final String path) {
		// Also returns for a path no longer in the metadata, so a watcher that fires after
		// removeWatches does nothing.
		if (StringUtils.isEmpty(path) || !monitorMetadatas.containsKey(type)
				|| !monitorMetadatas.get(type).contains(path) || null == client || StringUtils.isEmpty(this.zkAddress)
				|| null == type) {
			return;
		}

		try {
			// A null stat means the node is missing: the cache gets null and both the watcher and
			// the metadata entry are dropped, so nothing re-arms it.
			Stat existStat = client.checkExists().forPath(path);
			if (null == existStat) {
				// 更新节点状态到缓存
				ZkNodeStatusCache.updateCacheForClient(this.zkAddress, client, path, null);
				logger.debug("[ZkRecover - client {}] Node with path: {} is missing in zk server. Will remove info",
						client.hashCode(), path);
				// 删除监听
				removeWatches(path, type);
				return;
			}

			// exists(path, false) is the method the listener's static check requires. The cache is updated
			// before the watch is re-armed.
			org.apache.zookeeper.data.Stat currentStatus = client.getZookeeperClient().getZooKeeper().exists(path, false);
			// 更新节点状态到缓存
			ZkNodeStatusCache.updateCacheForClient(zkAddress, client, path, currentStatus);

			// 添加自己的监听
			addWatches(path, type);

			logger.debug(
					"[ZkRecover - client {}] Path: {} node status updated by watch strategy. Current zkNode zxid: {}, mxid: {}",
					client.hashCode(), path, currentStatus.getPzxid(), currentStatus.getMzxid());
		} catch (Exception e) {
			logger.warn("[ZkRecover - client {}] Failed to get zkNode status for path: {}, {}", client.hashCode(), path,
					e.getMessage());
		}
	}

	/*
	 * 删除特定节点的watch信息
	 */
	protected void removeWatches(String path, WatchTriggerType type) {
		// Does nothing unless a watcher is recorded for this type and path.
		if (!watchers.containsKey(type) || !watchers.get(type).containsKey(path)) {
			return;
		}

		StatusWatcher watcher = watchers.get(type).get(path);
		watcher = null;
		watchers.get(type).remove(path);

		// 从监听名单中删除
		if (monitorMetadatas.containsKey(type) && monitorMetadatas.get(type).contains(path)) {
			// Removing the path from the metadata stops RECONNECTED and StatusWatcher.process from
			// refreshing it again.
			monitorMetadatas.get(type).remove(path);
		}

		logger.debug("[ZkRecover - client {}] Successfully remove watch from path {}. Total {} watches with type {}",
				client.hashCode(), path, watchers.get(type).size(), type.name());
	}

	/*
	 * 添加对特定路径的监听
	 */
	protected void addWatches(String path, WatchTriggerType type) {
		try {
			// Reuses the watcher already stored for this type and path, creating one only on first
			// use.
			StatusWatcher watcher = getStatusWatcher(path, type);

			// Parent and tree-cache types watch the child list; child and data types watch the
			// node's data.
			if (WatchTriggerType.PARENT_PATH_CHANGE == type || WatchTriggerType.TREE_CACHE_CHILD_CHANGE == type) {
				((BackgroundPathable) client.getChildren().usingWatcher(watcher)).forPath(path);
				logger.debug(
						"[ZkRecover - client {}] Successfully add watch to path {}. Total {} watches with type {}",
						client.hashCode(), path, watchers.get(type).size(), type.name());
			} else if (WatchTriggerType.CHILD_PATH_CHANGE == type || WatchTriggerType.DATA_CHANGE == type) {
				((BackgroundPathable) client.getData().usingWatcher(watcher)).forPath(path);
				logger.debug(
						"[ZkRecover - client {}] Successfully add watch to path {}. Total {} watches with type {}",
						client.hashCode(), path, watchers.get(type).size(), type.name());
			} else {
				logger.warn("[ZkRecover] Not supported type: " + type.name());
			}
		} catch (Exception e) {
			logger.warn("[ZkRecover - client {}] Failed to add watch to path {}, type {}, {}", client.hashCode(), path,
					type.name(), e.getMessage());
		}
	}

	/**
	 * Lazily builds the per-type map and then the per-path watcher, keeping one watcher object per
	 * (type, path).
	 */
	private StatusWatcher getStatusWatcher(String path, WatchTriggerType type) {
		if (!watchers.containsKey(type)) {
			Map<String, StatusWatcher> watcherMap = new ConcurrentHashMap<>();
			watchers.putIfAbsent(type, watcherMap);
		}

		StatusWatcher watcher;
		if (!watchers.get(type).containsKey(path)) {
			watcher = new StatusWatcher(type, path);
			watchers.get(type).put(path, watcher);
		} else {
			watcher = watchers.get(type).get(path);
		}
		return watcher;
	}

	/**
	 * Watch bound to one (type, path) that turns a matching ZooKeeper event into updateNodeStatus,
	 * which re-reads the node and re-arms this same watcher.
	 */
	public class StatusWatcher implements CuratorWatcher {

		private WatchTriggerType type;

		private String path;

		public StatusWatcher(WatchTriggerType type, String path) {
			this.type = type;
			this.path = path;
		}

		@Override
		public void process(WatchedEvent event) throws Exception {
			if (null == event || StringUtils.isEmpty(event.getPath()) || null == event.getType()) {
				return;
			}

			// Events for any other path are ignored.
			if (!path.equals(event.getPath())) {
				return;
			}

			// Refreshing events per type: parent takes NodeChildrenChanged; child takes created,
			// data changed or deleted; data takes NodeDataChanged; tree cache takes children
			// changed, deleted or created.
			if (WatchTriggerType.PARENT_PATH_CHANGE == type) {
				if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
					updateNodeStatus(type, path);
				}
			} else if (WatchTriggerType.CHILD_PATH_CHANGE == type) {
				if (event.getType() == Watcher.Event.EventType.NodeCreated
						|| event.getType() == Watcher.Event.EventType.NodeDataChanged
						|| event.getType() == Watcher.Event.EventType.NodeDeleted) {
					updateNodeStatus(type, path);
				}
			} else if (WatchTriggerType.DATA_CHANGE == type) {
				if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
					updateNodeStatus(type, path);
				}
			} else if (WatchTriggerType.TREE_CACHE_CHILD_CHANGE == type) {
				if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged
						|| event.getType() == Watcher.Event.EventType.NodeDeleted
						|| event.getType() == Watcher.Event.EventType.NodeCreated) {
					updateNodeStatus(type, path);
				}
			}
		}
	}

}
