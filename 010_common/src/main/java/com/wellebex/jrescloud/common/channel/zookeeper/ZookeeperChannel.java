/*
 * Keeps partition rules in step with a ZooKeeper tree through a Curator client. doConnect builds
 * and starts the client and, on every RECONNECTED state, calls doPush. A refresh lists the
 * children of the rules path into rulePaths, removes rules whose paths appeared in the previous
 * pass but not in this one, and re-reads every current node's data into updateRule. ZooKeeper
 * watches fire once, so CuratorWatcherImpl re-arms the children watch on each change, and
 * doStartIntervalCheck also schedules periodic re-registration. The watcher object is created in
 * doStartIntervalCheck, and every watch registration passes that field.
 */
package com.wellebex.jrescloud.common.channel.zookeeper;

import com.alibaba.nacos.client.naming.utils.CollectionUtils;
import com.wellebex.jrescloud.common.channel.AbstractReadChannel;
import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.common.partition.support.StringUtils;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.api.Watchable;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryForever;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 基于zookeeper的channel
 */
public class ZookeeperChannel extends AbstractReadChannel {

	private static final Logger        log            = LoggerFactory.getLogger(ZookeeperChannel.class);
	private static final String        SEP            = "/";
	private static final String        PATH_RULES     = "/rules";
	private static final String        PATH_FILE_RULES     = "/file_rules";
	private static final Object        RULE_LOCK      = new Object();
	private static final Object        FILE_LOCK      = new Object();
	private                 String              url;
	private                 String              username;
	private                 String              password;
	private                 CuratorFramework    curator;
	/**
	 * Full node paths found under the rules path during the latest listing; handleRuleIndex clears
	 * and refills it in one step.
	 */
	List<String> rulePaths = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Paths applied during the previous refresh; removeRule compares it with rulePaths to find
	 * nodes that have disappeared.
	 */
	List<String> lastRulePaths = Collections.synchronizedList(new ArrayList<>());
	private ScheduledExecutorService executor;

	private CuratorWatcherImpl curatorWatcher;

	private ZookeeperChannel(String url, String username, String password, String pathGroup, String pathVersion,
			long scanInterval) {
		super(pathGroup, pathVersion, scanInterval);
		this.url = url;
		this.username = username;
		this.password = password;
	}

	@Override
	public void doConnect() {
		// Sessions expire after 300000 ms (five minutes), and RetryForever retries a failed
		// connection every 3000 ms without ever giving up.
		CuratorFrameworkFactory.Builder  builder    = CuratorFrameworkFactory.builder().connectString(url)
				.sessionTimeoutMs(300000).retryPolicy(new RetryForever(3000));
		// Digest auth is added only when both username and password are non-null and non-empty;
		// the credential is "username:password" in the platform default charset.
		if (null != username && !username.isEmpty() && null != password && !password.isEmpty()) {
			String auth = username + ":" + password;
			builder = builder.authorization("digest", auth.getBytes());
		}

		curator = builder.build();
		curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework client, ConnectionState newState) {
				if (newState == ConnectionState.RECONNECTED) {
					//重新连接后后，推送自己的分区信息
					doPush();
				}
			}
		});
		curator.start();
	}

	@Override
	public void refresh() {
			doPull();
	}

	@Override
	public String getPathSeparator() {
		return SEP;
	}

	@Override
	protected void doPushDetail() {
		registerWatchRule();
		// The argument 1 is passed straight to the refresh handler; the watcher passes 3000 for
		// change events.
		ruleRefreshHandler.doRefreshRule(1);
	}

	@Override
	protected synchronized void doPullDetail() {
		ruleRefreshHandler.doRefreshRule(1);
	}

	/**
	 * The order matters: removeRule must compare the old lastRulePaths with the new rulePaths
	 * before the clear, and handleRule then rebuilds lastRulePaths. For example, with old paths a,
	 * b and current paths b, c, only a is removed, and afterwards lastRulePaths holds b, c.
	 */
	@Override
	public void doRefreshRule() {
		handleRuleIndex(false);
		removeRule();
		lastRulePaths.clear();
		handleRule();
	}

	@Override
	protected void doStartIntervalCheck() {
		if (null == curatorWatcher) {
			curatorWatcher = new CuratorWatcherImpl(this);
		}
		// Runs at most once while executor is set. If scanInterval is zero or negative, no
		// periodic re-registration is scheduled. Both tasks first run after 10000 ms and then
		// repeat every scanInterval ms.
		if (null == executor && scanInterval > 0) {
			executor = new ScheduledThreadPoolExecutor(2, new NamedThreadFactory("partitionWatchRegistry"));
			executor.scheduleAtFixedRate(new WatchRegisterRunnable(curator.getChildren(), curatorWatcher, getRulesPath(null)), 10000,
					scanInterval, TimeUnit.MILLISECONDS);
			executor.scheduleAtFixedRate(new WatchRegisterRunnable(curator.getChildren(), curatorWatcher, getFileRulesPath(null)), 10000,
					scanInterval, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * With watch true, the read also arms a one-shot data watch. Null data, empty data and any
	 * exception all give null, so callers cannot tell a missing node from an empty one.
	 */
	private String getData(String path, boolean watch) {
		try {
			byte[] res = null;
			if (watch) {
				res = registerWatchAndGetIndex(curator.getData(), curatorWatcher, path);
			} else {
				res = curator.getData().forPath(path);
			}
			if (null == res || res.length == 0) {
				return null;
			}
			return new String(res);
		} catch (Exception e) {
			log.warn("Failed to get data from path = [{}]", path);
		}
		return null;
	}

	@Override
	public String getPathData(String path) {
		try {
			byte[] res =  curator.getData().forPath(path);

			if (null == res || res.length == 0) {
				return null;
			}
			return new String(res);
		} catch (Exception e) {
			log.warn("Failed to get data from path = [{}]", path);
		}
		return null;
	}

	/**
	 * Builds the whole list locally before swapping it into rulePaths. If the listing fails, the
	 * exception is logged and rulePaths keeps its previous contents.
	 */
	private void handleRuleIndex(boolean watch) {
		try {
			List<String> currentRulePaths = new LinkedList<>();
			List<String> rulesIndexes = null;
			if (watch) {
				rulesIndexes = registerWatchAndGetIndex(curator.getChildren(), curatorWatcher, getRulesPath(null));
			} else {
				rulesIndexes = curator.getChildren().forPath(getRulesPath(null));
			}

			if (!CollectionUtils.isEmpty(rulesIndexes)) {
				rulesIndexes.forEach(index -> currentRulePaths.add(getRulesPath(index)));
			}

			rulePaths.clear();
			rulePaths.addAll(currentRulePaths);
		} catch (Exception e) {
			log.warn("Get partition information failed", e);
		}
	}

	private List<String> registerWatchRule() {
		return registerWatchAndGetIndex(curator.getChildren(), curatorWatcher, getRulesPath(null));
	}

	private List<String> registerWatchRuleFile() {
		return registerWatchAndGetIndex(curator.getChildren(), curatorWatcher, getFileRulesPath(null));
	}
	/**
	 * Arms the given watcher on the path and returns the read result, either data or children.
	 * ZooKeeper watches fire only once, so callers re-register after each event. Any failure is
	 * logged and gives null.
	 */
	private <T> T registerWatchAndGetIndex(Watchable<BackgroundPathable<T>> watching, CuratorWatcherImpl curatorWatcher,
			String path) {
		try {
			return watching.usingWatcher(curatorWatcher).forPath(path);
		} catch (Exception e) {
			log.warn("Failed to register watch for path {}", path);
		}
		return null;
	}

	/**
	 * Removes each path in lastRulePaths that is no longer in rulePaths.
	 */
	private void removeRule() {
		if (!lastRulePaths.isEmpty()) {
			lastRulePaths.stream().filter(path -> !rulePaths.contains(path))
					.forEach(path -> removeRule(path));
		}
	}

	/**
	 * Records each path as applied before reading its data without a watch. A path whose read
	 * fails is still recorded and is passed to updateRule with null.
	 */
	private void handleRule() {
		if (!rulePaths.isEmpty()) {
			rulePaths.forEach(path -> {
				lastRulePaths.add(path);
				updateRule(path, getData(path, false));
			});
		}
	}

	@Override
	public void close() {
		ruleRefreshHandler.close();
		if (null == curator) {
			return;
		}
		if (null != executor) {
			executor.shutdownNow();
			executor = null;
		}
		curator.close();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@Override
	public Object getClient() {
		return curator;
	}


	/**
	 * Reacts to children changes under the rules or file-rules path by re-arming the one-shot
	 * watch on that path, then asks for a delayed refresh.
	 */
	public static class CuratorWatcherImpl implements CuratorWatcher {

		private final ZookeeperChannel internalChannel;

		public CuratorWatcherImpl(ZookeeperChannel internalChannel) {
			this.internalChannel = internalChannel;
		}

		@Override
		public void process(WatchedEvent event) throws Exception {
			String path = event.getPath();

			// Events with no path, such as connection-state notifications, are ignored.
			if (StringUtils.isBlank(path)) {
				return;
			}
			if (Watcher.Event.EventType.NodeChildrenChanged.equals(event.getType())) {
				// Paths are matched with endsWith, so a group or version prefix before "/rules" or
				// "/file_rules" still matches.
				if (path.endsWith(PATH_RULES)) {
					log.debug("path rules 更新于 {} 被触发", LocalDateTime.now().toString());

					internalChannel.registerWatchRule();
				} else if (path.endsWith(PATH_FILE_RULES)) {
					log.debug("path file rules 更新于 {} 被触发", LocalDateTime.now().toString());
					internalChannel.registerWatchRuleFile();
				}

				//集群中的其它节点的分区信息发生了变化，重新获取其分区信息
				internalChannel.ruleRefreshHandler.doRefreshRule(3000);
			}
		}
	}


	/**
	 * Collects the connection and path settings. A scanInterval that is never set stays 0, which
	 * turns off the periodic re-registration.
	 */
	public static class Builder implements IBuilder<ZookeeperChannel> {

		private String url;
		private String username;
		private String password;
		private String pathGroup;
		private String pathVersion;
		private long scanInterval;

		public Builder setUsername(String username) {
			this.username = username;
			return this.getThis();
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this.getThis();
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this.getThis();
		}

		public Builder setPathGroup(String pathGroup) {
			this.pathGroup = pathGroup;
			return this.getThis();
		}

		public Builder setPathVersion(String pathVersion) {
			this.pathVersion = pathVersion;
			return this.getThis();
		}

		public Builder setScanInterval(long scanInterval) {
			this.scanInterval = scanInterval;
			return getThis();
		}

		@Override
		public ZookeeperChannel build() {
			return new ZookeeperChannel(url, username, password, pathGroup, pathVersion, scanInterval);
		}

		private Builder getThis() {
			return this;
		}
	}

	/**
	 * Scheduled task that re-arms a children watch on a fixed path, in case an event was missed
	 * and the one-shot watch was lost.
	 */
	private class WatchRegisterRunnable<T> implements Runnable {

		private Watchable<BackgroundPathable<T>> watching;
		private CuratorWatcherImpl curatorWatcher;
		private String path;

		public WatchRegisterRunnable(Watchable<BackgroundPathable<T>> watching, CuratorWatcherImpl curatorWatcher, String path) {
			this.watching = watching;
			this.curatorWatcher = curatorWatcher;
			this.path = path;
		}

		@Override
		public void run() {
			// Exceptions are caught so that scheduleAtFixedRate does not cancel the later runs
			// after one failure.
			try {
				log.debug("准备于{}重新注册Partition zk watcher", LocalDateTime.now().toString());
				registerWatchAndGetIndex(watching, curatorWatcher, path);
			} catch (Exception e) {
				log.warn("Failed to register watch for path {}", path);
			}
		}
	}


}
