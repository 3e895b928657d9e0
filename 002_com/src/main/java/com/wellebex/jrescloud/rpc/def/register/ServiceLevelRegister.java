/*
 * Publishes each exported group,application,version triple as an ephemeral ZooKeeper node under
 * /service/v1. The node is named by the URL-encoded string form of an HsApplicationConfig built
 * from the triple plus host, port, protocol, framework version, partition and pid. Triples are
 * collected statically by addExportedGroupApplicationVersion, and export() builds a config once
 * per triple and registers every cached config. A one-thread scheduler calls proxyServiceDetect
 * and retry every 10 s, and a Curator RECONNECTED listener re-exports and queues three delayed
 * retries. destroy, run from a JVM shutdown hook, deletes the nodes and stops the scheduler.
 */
package com.wellebex.jrescloud.rpc.def.register;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.registry.zookeeper.ZookeeperDelayedEvent;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.alibaba.dubbo.rpc.protocol.t2.T2Protocol;
import com.alibaba.dubbo.rpc.protocol.t3.T3Protocol;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.def.readwrite.ZkCurator;
import com.wellebex.jrescloud.rpc.def.service.api.IJresCommonService;
import com.wellebex.jrescloud.rpc.def.service.impl.JresCommonServiceImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class ServiceLevelRegister {

	protected final Logger logger = LoggerFactory.getLogger(ServiceLevelRegister.class);

	private final String REG_ROOT_PATH = "/service/v1";

	private final String T2_PROTOCOL = "t2";

	private final String T3_PROTOCOL = "t3";

	private final String DUBBO_PROTOCOL = "dubbo";

	//重试次数
	private static final int SCHEDULE_FAILED_RETRY_TIMES = 3;

	//服务元素个数：group,application,version
	private static final int G_S_V_SIZE = 3;

	/**
	 * Daemon thread running the periodic detect-and-retry task started in the constructor.
	 */
	private final ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(1,
			new NamedThreadFactory("WellebexServiceRegistryFailedRetryTimer", true));

	// 失败事件重现队列
	private final DelayQueue<ZookeeperDelayedEvent> failedRetryEvent = new DelayQueue<>();

	//key:group,application,version  注意无序
	private Map<String, HsApplicationConfig> applicationConfigs = new ConcurrentHashMap<>();

	/**
	 * Per-triple flag: false when the triple is added, set true once its node is created or found
	 * existing. isUnregistered scans these flags.
	 */
	private static Map<String, AtomicBoolean> applicationRegistered ;

	/**
	 * Holds only triples that passed the three-part check. It is static, so it is filled through
	 * the static method and shared by every instance.
	 */
	private static Set<String> exportedGroupApplicationVersions;

	/**
	 * Set true only after the common service proxy call returns, so a failed attempt is tried
	 * again on the next export.
	 */
	private static volatile AtomicBoolean registerCommonService;

	static {
		// The hook looks the bean up at shutdown. IllegalStateException and NullPointerException
		// from the lookup or from destroy are swallowed so the JVM shutdown goes on.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServiceLevelRegister serviceLevelRegister = SpringUtils.getBean(ServiceLevelRegister.class);
					if (null != serviceLevelRegister) {
						serviceLevelRegister.destroy();
					}
				} catch (IllegalStateException e) {
					// ignore
				} catch (NullPointerException e) {
					// ignore
				}
			}
		}, "hsServiceLevelRegisterShutdownHook"));

		applicationRegistered = new ConcurrentHashMap<>();
		exportedGroupApplicationVersions = new ConcurrentHashSet<>();
		registerCommonService = new AtomicBoolean(false);
	}

	/**
	 * Accepts only non-blank strings that split into exactly three comma parts. For example,
	 * "g1,app,1.0.0" is recorded with a false flag, while "g1,app" is dropped. A repeat returns
	 * early, and computeIfAbsent never resets a flag that is already true.
	 */
	public static void addExportedGroupApplicationVersion(String gsv){
		if (StringUtils.isBlank(gsv) || exportedGroupApplicationVersions.contains(gsv)) {
			return;
		}

		String[] gsvArray = com.wellebex.jrescloud.common.boot.CloudConstants.COMMA_SPLIT_PATTERN.split(gsv);
		if (null == gsvArray || gsvArray.length != G_S_V_SIZE) {
			return;
		}
		exportedGroupApplicationVersions.add(gsv);
		applicationRegistered.computeIfAbsent(gsv, key -> new AtomicBoolean(false));
	}

	private ApplicationConfig applicationConfig;

	private ProtocolConfig protocolConfig;

	private RegistryConfig registryConfig;

	private ZkCurator zkCurator;

	private CuratorFramework client;

	private boolean applicationStarted = false;

	private ScheduledFuture<?> retryFuture;

	/**
	 * Without a ZkCurator, no listener or scheduled task is set up and client stays null, so
	 * export returns at once.
	 */
	public ServiceLevelRegister(ApplicationConfig application, RegistryConfig registry, ProtocolConfig protocol,
			ZkCurator zkCurator) {
		this.applicationConfig = application;

		this.protocolConfig = protocol;

		this.registryConfig = registry;

		this.zkCurator = zkCurator;

		if (zkCurator != null) {
			client = zkCurator.get();

			if (client != null) {
				client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
					@Override
					public void stateChanged(CuratorFramework client, ConnectionState state) {
						// A reconnect may come with a new session, so export re-creates the nodes,
						// and the queued events trigger more exports later.
						if (state == ConnectionState.RECONNECTED) {
							export();
							scheduleRetry();
						}
					}
				});
			}

			// The first run is after 20 s, then 10 s after each run ends. Throwable is caught
			// because an exception escaping scheduleWithFixedDelay would stop all later runs.
			retryFuture = retryExecutor.scheduleWithFixedDelay(new Runnable() {
																   @Override
																   public void run() {
																	   // 检测并连接注册中心
																	   try {
																		   proxyServiceDetect();
																		   retry();
																	   } catch (Throwable t) { // 防御性容错
																		   logger.error("Unexpected error occur at failed hs service info registry recovery retry, cause: " + t
																				   .getMessage(), t);
																	   }
																   }
															   }, 20 * 1000, 10 * 1000,
					TimeUnit.MILLISECONDS);

		}
	}

	/**
	 * Queues events due after 60, 120 and 300 s, but only while fewer than three are pending. For
	 * example, a second reconnect within the first minute sees size 3 and adds nothing.
	 */
	private void scheduleRetry() {
		if (failedRetryEvent != null && failedRetryEvent.size() < SCHEDULE_FAILED_RETRY_TIMES) {
			// 1分钟后重试第一次
			ZookeeperDelayedEvent firstRetryEvent = new ZookeeperDelayedEvent(1000 * 60,
					"1", 1);
			failedRetryEvent.put(firstRetryEvent);
			// 2分钟后重试第二次
			ZookeeperDelayedEvent secondEvent = new ZookeeperDelayedEvent(1000 * 120,
					"1", 2);
			failedRetryEvent.put(secondEvent);
			// 5分钟后重试第三次
			ZookeeperDelayedEvent thirdEvent = new ZookeeperDelayedEvent(1000 * 300,
					"1", 3);
			failedRetryEvent.put(thirdEvent);
		}
	}

	/**
	 * 注册  注册以后，zk上生成临时节点：/service/v1/{编码后的注册信息}
	 */
	public void export() {
		// No ZooKeeper client, so there is nothing to register against.
		if (client == null) {
			return;
		}
		// Without an exporter for the configured protocol, export stops here and is attempted
		// again later by proxyServiceDetect or a retry event.
		if (!isExportersAvailable()) {
			return;
		}

		try {
			if (!registerCommonService.get()) {
				IRpcProxyFactory rpcProxyService = SpringUtils.getBean(IRpcProxyFactory.class);
				rpcProxyService.proxyService(new JresCommonServiceImpl(), IJresCommonService.class,
						null);
				registerCommonService.set(true);
			}
		} catch (Exception e) {
			logger.warn("Registry IJresCommonService failed");
		}

		// Host and port come from an exporter's URL when there is one, otherwise from the protocol
		// config.
		URL exportedUrl = getExportedURL();

		for (String gsv : exportedGroupApplicationVersions) {
			// A config is built once per triple, so host or port changes after the first build are
			// not picked up.
			if (applicationConfigs.containsKey(gsv)) {
				continue;
			}

			String[] gsvArray = null == gsv ? null : com.wellebex.jrescloud.common.boot.CloudConstants.COMMA_SPLIT_PATTERN
					.split(gsv);

			if (null == gsvArray || gsvArray.length != G_S_V_SIZE) {
				continue;
			}

			HsApplicationConfigBuilder builder = new HsApplicationConfigBuilder();
			builder.setGroup(gsvArray[0])
					.setApplication(gsvArray[1])
					.setVersion(gsvArray[2])
					.setHost(null == exportedUrl ? getHost() : exportedUrl.getHost())
					.setPort(null == exportedUrl ? getPort() : exportedUrl.getPort() + "")
					.setJresVersion(getJrescloudVersion())
					.setProtocol(getProtocolName());
			if (isNotEmpty(getPartition())) {
				builder.setPartition(getPartition());
			}
			if (isNotEmpty(getPid())) {
				builder.setPid(getPid());
			}
			applicationConfigs.put(gsv, builder.build());
		}

		// Every cached config is registered on every call, not only new ones. doRegister skips
		// nodes that already exist for this session.
		applicationConfigs.entrySet().stream().forEach(configEntry -> {
			String regString = configEntry.getValue().toString();
			if (isNotEmpty(regString)) {
				doRegister(regString, configEntry.getKey());
			}
		});
	}

	/**
	 * findAny returns an arbitrary exporter of the protocol. Any failure reading its URL yields
	 * null, which makes export fall back to the protocol config.
	 */
	private URL getExportedURL() {

		Collection<Exporter<?>> exporters  = getExporterByProtocol(getProtocolName());
		if (null == exporters || exporters.size() == 0) {
			return null;
		}

		try {
			Optional<Exporter<?>> exporter = exporters.stream().findAny();
			return exporter.isPresent() ? exporter.get().getInvoker().getUrl() : null;
		} catch (Exception ex) {
			// Maybe not available.
			return null;
		}
	}

	private Collection<Exporter<?>> getExporterByProtocol(String protocol) {
		if (null == protocol) {
			return null;
		}
		Collection<Exporter<?>> exporters;
		T2Protocol t2Protocol ;
		T3Protocol t3Protocol ;
		DubboProtocol dubboProtocol ;
		// The name is lowercased, so "T2" matches "t2". Unknown names yield null, so
		// isExportersAvailable returns false and export never proceeds.
		switch (protocol.toLowerCase()) {
			case "t2":
				t2Protocol = T2Protocol.getT2Protocol();
				exporters = null == t2Protocol ? null : t2Protocol.getExporters();
				break;
			case "t3":
				t3Protocol = T3Protocol.getT3Protocol();
				exporters = null == t3Protocol ? null : t3Protocol.getExporters();
				break;
			case "dubbo":
				dubboProtocol = DubboProtocol.getDubboProtocol();
				exporters = null == dubboProtocol ? null : dubboProtocol.getExporters();
				break;
			default:
				exporters =  null;
		}
		return exporters;

	}

	private boolean isExportersAvailable() {
		Collection<Exporter<?>> exporters  = getExporterByProtocol(getProtocolName());
		return null != exporters && exporters.size() > 0;
	}

	/**
	 * Creates the flag as true if the triple was never added through the static method.
	 */
	private void setRegistered(String gsv){
		AtomicBoolean registered = applicationRegistered.get(gsv);
		if (null == registered) {
			applicationRegistered.computeIfAbsent(gsv, key -> new AtomicBoolean(true));
		} else {
			registered.set(true);
		}
	}

	/**
	 * Removes a node left by another session, then creates the ephemeral node if it is absent. A
	 * NodeExistsException from a concurrent create still counts as registered. Other errors only
	 * log and leave the flag false, so proxyServiceDetect tries again.
	 */
	private void doRegister(String url, String gsv) {
		try {
			String path = getServiceLevelRegistryFullPath(url);
			//当使用临时节点注册时，若session没有过期。激活zk时导致重连，临时节点会没有及时清掉而注册下面新的。
			deleteIfUnequal(path);
			if (!isExist(path)) {
				client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
						.forPath(path);
				setRegistered(gsv);
				logger.info("Register service level info:" + path);
			}
		} catch (KeeperException.NodeExistsException e) {
			setRegistered(gsv);
			logger.debug("node exists, ignore");
		} catch (Throwable e) {
			logger.error("Failed to register " + url + " to zookeeper , cause: " + e.getMessage(), e);
		}
	}

	protected void deleteIfUnequal(String path) throws Exception {
		// An existing node owned by another session than the client's is replaced.
		if (client != null) {
			// Compares the current session with the node's ephemeral owner. For example, after
			// reconnecting as session 0x2 with the node still owned by 0x1, the node is deleted so
			// doRegister re-creates it under 0x2.
			long clientSessionId = client.getZookeeperClient().getZooKeeper().getSessionId();
			long sessionId = getSessionId(path);

			//如果session无效。即没有注册
			if (sessionId < 0) {
				return;
			}

			if (clientSessionId != sessionId) {
				client.delete().forPath(path);
				logger.info("[Client session and node session are inconsistent!client session id is " + clientSessionId + ".node session id is " + sessionId + ".]");
			}
		}
	}

	/**
	 * 获取节点的session id
	 * @return
	 */
	private long getSessionId(String path) {
		try {
			Stat state = client.checkExists().forPath(path);
			// ZooKeeper reports owner 0 for a persistent node, which differs from any live session
			// id, so such a node is also deleted.
			return state != null ? state.getEphemeralOwner() : -1;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Encoding turns '/' and other separators into %-escapes, so the whole registration string is
	 * one child znode of the root, not a nested path.
	 */
	private String getServiceLevelRegistryFullPath(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(REG_ROOT_PATH)
				.append("/")
				.append(encode(url));

		return sb.toString();
	}

	/**
	 * 获取服务所在ip
	 *
	 * @return
	 */
	private String getHost() {
		// Tries the configured host, then the cached IP, then a socket-derived address, stopping
		// at the first that NetUtils does not reject as an invalid local host.
		String host = protocolConfig.getHost();

		if (!NetUtils.isInvalidLocalHost(host)) {
			return host;
		}

		host = NetUtils.getCachedIpAddress();

		if (!NetUtils.isInvalidLocalHost(host)) {
			return host;
		}

		host = NetUtils.getCachedSocketIpAddress(host);

		if (!NetUtils.isInvalidLocalHost(host)) {
			return host;
		}

		return NetUtils.getLocalHost();
	}

	/**
	 * 获取服务端口
	 *
	 * @return
	 */
	private String getPort() {
		Integer port = protocolConfig.getPort();

		return port + "";
	}

	/**
	 * 获取所在分区
	 *
	 * @return
	 */
	private String getPartition() {
		return ConfigUtils.get("app.partition");
	}

	private boolean isNotEmpty(String str){
		return !StringUtils.isEmpty(str);
	}

	/**
	 * 获取版本号
	 *
	 * @return
	 */
	private String getJrescloudVersion() {
		return Version.getVersion();
	}

	/**
	 * 通过配置获取需要暴露的协议 有可能不是所有plugin jar中的协议都是需要暴露的
	 * @return
	 */
	private String getProtocolName(){
		// A null or empty protocol name defaults to dubbo.
		String name = protocolConfig.getName();
		if(name == null || name.length() ==0){
			//默认dubbo
			name = DUBBO_PROTOCOL;
		}
		return name;
	}

	/**
	 * 获取服务所在进程号pid
	 *
	 * @return
	 */
	private String getPid() {
		int pid = com.alibaba.dubbo.common.utils.ConfigUtils.getPid();
		// A non-positive pid gives an empty string, so export leaves the pid unset.
		if (pid > 0) {
			return pid + "";
		}
		return "";
	}

	/**
	 * 获取重试任务
	 *
	 * @return
	 */
	public ScheduledFuture<?> getRetryFuture() {
		return retryFuture;
	}

	/**
	 * Encoding the <tt>value</tt> by UTF-8
	 *
	 * @param value
	 * @return
	 */
	public String encode(String value) {
		// Null or empty input gives an empty string instead of an exception.
		if (value == null || value.length() == 0) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 失败重试机制
	 */
	private void retry() {
		try {
			// poll returns only an event whose delay has run out, or null, so each scheduler tick
			// handles at most one due event.
			ZookeeperDelayedEvent event = failedRetryEvent.poll();
			//排除空现象
			if ((event != null) && (null != event.getEventType())) {
				export();
				logger.info("Receive service level register recover event occurred at " + event.getEventTime()
						+ " , and the sequence is" + event.getSequence());

			}
		} catch (Exception e) {
			logger.warn("retry register hs service info with exception: " + e.getMessage());
		}
	}

	/**
	 * 判断注册是否注册成功
	 *
	 * @param path
	 * @return
	 */
	private boolean isExist(String path) {
		try {
			if (client.checkExists().forPath(path) == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.debug("ignore the exception:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes the node of every cached config, ignoring delete errors, then cancels the task with
	 * interrupt and stops the executor. The registered flags are left unchanged.
	 */
	public void destroy() {
		//取消注册
		if (null != applicationConfigs && !applicationConfigs.isEmpty() && null != client) {
			applicationConfigs.values().stream().forEach(config -> {
				String path = getServiceLevelRegistryFullPath(config.toString());
				if (client != null) {
					try {
						client.delete().forPath(path);
						logger.info("Unregistering HS Service Registry info " + config.getApplication());
					} catch (Exception e) {
						logger.debug("ignore the error in destroy :" +e.getMessage());
					}
				}
			});

		}
		//取消重试
		if (null != retryFuture) {
			try {
				retryFuture.cancel(true);
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
		//关闭线程池
		if (null != retryExecutor) {
			try {
				retryExecutor.shutdown();
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}

	}

	/**
	 * 探测服务
	 */
	private void proxyServiceDetect() {
		// 检测是否已注册
		if (isUnregistered() && isExportersAvailable() && applicationStarted) {
			// Re-exports only while some triple is still unregistered, exporters exist and
			// setApplicationStarted(true) has been called. Before startup, only reconnects and due
			// retry events trigger export.
			export();
		}
	}

	private boolean isUnregistered() {
			// True when any flag is false. An empty map gives false.
			return applicationRegistered.values().stream()
					.filter(registered -> !registered.get())
					.findAny()
					.isPresent();
	}

	/**
	 * 标识应用是否启动完成
	 *
	 * @param applicationStarted
	 */
	public void setApplicationStarted(boolean applicationStarted) {
		this.applicationStarted = applicationStarted;
	}

}
