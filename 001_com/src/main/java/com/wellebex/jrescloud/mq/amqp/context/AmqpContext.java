/*
 * Turns the binder, output and input properties into AMQP settings, and opens and caches RabbitMQ
 * connections for them. parseBinder fills binderMap with rabbit binders. parseOutput and
 * parseInput build bindings into outputMap and inputMap, and they drop any instance whose binder
 * id is not already in binderMap, so binders must be parsed first. The static getConn,
 * newConnection and removeConn methods share two static maps keyed by binderId: one factory per
 * binder, and the connections opened through it. destroy empties both maps and shuts down the
 * factories' executors.
 */
package com.wellebex.jrescloud.mq.amqp.context;

import com.wellebex.jrescloud.mq.amqp.AmqpInputInvoker;
import com.wellebex.jrescloud.mq.amqp.AmqpOutputInvoker;
import com.wellebex.jrescloud.mq.amqp.AmqpUtil;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.util.InstanceTimeUtil;
import com.wellebex.jrescloud.cache.util.PropertyParser;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.recovery.MasterLocatorConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose instance setters fill static fields, so the static connection helpers can
 * reach the app identity and, through SpringContext, the instance's binderMap.
 */
public class AmqpContext extends AbstractContext<AmqpBinder, AmqpBinding, AmqpInputInvoker, AmqpOutputInvoker> implements DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(AmqpContext.class);
	
	/**
	 * Static registry of binderId to (connection id to connection). The inner maps are
	 * synchronized LinkedHashMap, so getConn scans connections in creation order.
	 */
	private static final Map<String/*binderId*/, Map<String, Connection>> CONNECTIONS = new ConcurrentHashMap<>(8);
	/**
	 * One MasterLocatorConnectionFactory per binderId, created on the first createConnection for
	 * that binder and reused afterwards; destroy shuts down their executors and clears the map.
	 */
	private static final Map<String, MasterLocatorConnectionFactory> FACTORY = new ConcurrentHashMap<>(2);
	
	/**
	 * Static, although injected through instance setters, because the static createConnection
	 * builds the connection name from them; before injection they are null and the name reads
	 * "null&null&null&binderId".
	 */
	private static String	appName;
	private static String	appGroup;
	private static String	appVersion;
	private static String	appPort;
	
	
	public String getAppName() {
		return appName;
	}
	@Value("${app.name}")
	public void setAppName(String appName) {
		AmqpContext.appName = appName;
	}
	
	public String getAppGroup() {
		return appGroup;
	}
	@Value("${app.group}")
	public void setAppGroup(String appGroup) {
		AmqpContext.appGroup = appGroup;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	@Value("${app.version}")
	public void setAppVersion(String appVersion) {
		AmqpContext.appVersion = appVersion;
	}
	
	public String getAppPort() {
		return appPort;
	}
	@Value("${app.server.port}")
	public void setAppPort(String appPort) {
		AmqpContext.appPort = appPort;
	}
		
	/**
	 * Joins group, name and version with '&'; group "g", name "svc", version "1.0" gives
	 * "g&svc&1.0", the same prefix createConnection gives connection names.
	 */
	public String getAppInfo() {
		return appGroup + "&" + appName + "&" + appVersion;
	}
	
	public static Connection getConn(String binderId) {
		return getConn(binderId, false);
	}
	
	/**
	 * Returns null when binderId is empty or not a parsed binder. Otherwise it reuses the first
	 * open connection in creation order, or opens a new one when none exists, none is open, or
	 * newConn is true. Closed connections stay registered until removeConn drops them.
	 */
	public static Connection getConn(String binderId, boolean newConn) {
		AmqpContext context = SpringContext.getBean("amqpContext", AmqpContext.class);
		
		if(StringUtils.isEmpty(binderId) || !context.binderMap.containsKey(binderId))
			return null;
		
		Connection conn = null;
		if(CONNECTIONS.containsKey(binderId) && !newConn) {
			Map<String, Connection> add = CONNECTIONS.get(binderId);
			
			// Iterating a Collections.synchronizedMap view must hold the map's lock, or a
			// concurrent put from createConnection could throw ConcurrentModificationException
			// mid-scan.
			synchronized(add) {
			for(Map.Entry<String, Connection> entry : add.entrySet()) {
				if(entry.getValue().isOpen()) {
					conn = entry.getValue();
					
					break;
				}
		    }
			}
			
			// Recursion happens at most once: with newConn true the call goes straight to
			// createConnection.
			if(conn == null) {
				return getConn(binderId, true);
			}
		}else {
			conn = createConnection(context.binderMap.get(binderId));
		}
		
		return conn;
	}
	
	/**
	 * Only unregisters the connection by its id; the connection is not closed here, and a binder
	 * with no map or an empty map is left untouched.
	 */
	public static void removeConn(String binderId, Connection conn) {
		if(StringUtils.isEmpty(binderId) || (conn == null))
			return;
		
		Map<String, Connection> add =  CONNECTIONS.get(binderId);
		if(add != null && !add.isEmpty()) {
			add.remove(conn.getId());
		}
	}
	
	@Override
	protected void parseBinder() {
		// Each id returned by getAllFirst goes to buildBinder, which itself ignores ids whose type
		// is not "rabbit".
		Set<String> bindersAtt = binderParser.getAllFirst();

		if (CollectionUtils.isEmpty(bindersAtt)) {
			return;
		}
		for (String bindId : bindersAtt) {
			buildBinder(bindId);
		}
	}

	@Override
	protected void parseOutput() {
		// Each id is handed to buildOutput, which skips empty ids and ids whose binder is missing
		// from binderMap.
		Set<String> outputs = outputParser.getAllFirst();

		if (CollectionUtils.isEmpty(outputs)) {
			return;
		}

		// 遍历所有instance
		for (String instanceId : outputs) {
			buildOutput(instanceId);
		}
	}

	@Override
	protected void parseInput() {
		// Each id is handed to buildInput, which skips empty ids and warns about ids whose binder
		// is missing.
		Set<String> inputs = inputParser.getAllFirst();

		if (CollectionUtils.isEmpty(inputs)) {
			return;
		}

		// 遍历所有instance
		for (String instanceId : inputs) {
			buildInput(instanceId);
		}
	}
	
	/**
	 * Configures the cached factory (optional SSL, automatic recovery, heartbeat), opens a
	 * connection to the binder's addresses, then registers it under the binder. Any failure,
	 * including keystore loading or a null passphrase, is logged and rethrown as a BaseMqException
	 * with the NETWORK code.
	 */
	private static Connection createConnection(AmqpBinder amqpBinder) {
		List<Address> addrs = AmqpUtil.parseAddress(amqpBinder);
		
		MasterLocatorConnectionFactory factory = null;
		// The factory is built from the binder seen on the first call; later calls reuse it and
		// only reapply the settings below.
		factory = FACTORY.computeIfAbsent(amqpBinder.getBinderId(), k -> new MasterLocatorConnectionFactory(amqpBinder));
		
		try {
			// Both stores come from getResourceInputStream; an empty path yields a null stream,
			// and KeyStore.load(null, ...) then starts an empty store rather than failing.
			if(amqpBinder.isUseSsl()) {
				char[] keyPassphrase = amqpBinder.getKeyStorePassphrase().toCharArray();
				KeyStore keyStore = KeyStore.getInstance(amqpBinder.getKeyStoreType());
				try (InputStream keyIn = getResourceInputStream(amqpBinder.getKeyStore())) {
					keyStore.load(keyIn, keyPassphrase);
				}
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				keyManagerFactory.init(keyStore, keyPassphrase);
	
				char[] trustPassphrase = amqpBinder.getTrustStorePassphrase().toCharArray();
				KeyStore trustKeyStore = KeyStore.getInstance(amqpBinder.getTrustStoreType());
				try (InputStream trustIn = getResourceInputStream(amqpBinder.getTrustStore())) {
					trustKeyStore.load(trustIn, trustPassphrase);
				}
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
				trustManagerFactory.init(trustKeyStore);
	
				SSLContext sslContext = SSLContext.getInstance(amqpBinder.getSslAlgorithm());
				sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
				
				factory.useSslProtocol(sslContext);
			}
			
	        factory.setAutomaticRecoveryEnabled(true);
	        // Recovery interval is at least 5000 ms: a configured 2000 becomes 5000, while 8000
	        // stays 8000.
	        factory.setNetworkRecoveryInterval(Math.max(5000, amqpBinder.getNetworkRecoveryInterval()));
	        // Heartbeat is requested in seconds, so 60 asks for one every minute.
	        factory.setRequestedHeartbeat(60);
			// Client-provided connection name, for example "g&svc&1.0&rabbit1", so the broker can
			// tell which app and binder opened it.
			Connection connection = factory.newConnection(addrs, AmqpContext.appGroup + "&" + AmqpContext.appName + "&" + AmqpContext.appVersion
					+ "&" + amqpBinder.getBinderId());
			
			Map<String, Connection> connections = null;
			// Registered only after newConnection succeeds, so a failed attempt leaves no entry;
			// the LinkedHashMap keeps the creation order that getConn scans.
			connections = CONNECTIONS.computeIfAbsent(amqpBinder.getBinderId(), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
			
			connections.put(connection.getId(), connection);
			
			log.info(String.format("创建AMQP连接成功 [binderId : %s, address : %s, username : %s, vhost: %s]", 
					amqpBinder.getBinderId(), amqpBinder.getAddress(), amqpBinder.getUserName(), amqpBinder.getVhost()));
			
			return connection;
		} catch (Exception e) {
			String tmp = "Create AMQP connection failure！The configuration items include the following properties [binderId : %s, address : %s, username : %s, vhost: %s].";
			
			log.error("创建AMQP连接失败。" + String.format(tmp, amqpBinder.getBinderId(), 
								amqpBinder.getAddress(), amqpBinder.getUserName(), amqpBinder.getVhost()), e);
			
			throw new BaseMqException(MqErrorCode.NETWORK, e, String.format(tmp, amqpBinder.getBinderId(), 
								amqpBinder.getAddress(), amqpBinder.getUserName(), amqpBinder.getVhost()));
		}
	}
	
	/**
	 * Holder idiom: the resolver is built on first use, and class initialisation makes that
	 * thread-safe without locking.
	 */
	private static class ResourcePatternResolverHolder {
        public static final ResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver();
    }
	private static ResourcePatternResolver resourcePatternResolver = null;
	private static ResourcePatternResolver getResourceResolver() {
        return ResourcePatternResolverHolder.RESOLVER;
    }
	
	/**
	 * Opens a keystore path. An empty path returns null. With "classpath:" or "classpath*:", the
	 * prefix is stripped and the default loader resolves the bare path on the class path; a
	 * missing resource then fails in getInputStream with an IOException. Any other path is read
	 * from the file system.
	 */
	private static InputStream getResourceInputStream(String path) throws IOException {
		if(StringUtils.isEmpty(path))
			return null;
		
		ResourcePatternResolver resolver = getResourceResolver();
		
		if(path.startsWith("classpath:")) {
			Resource resource = resolver.getResource(path.replaceFirst("classpath:", ""));
			
			if(resource == null) {
				throw new IOException("File is not exist, the path is [" + path + "]");
			}
			
			return resource.getInputStream();
		}else if(path.startsWith("classpath*:")) {
			Resource resource = resolver.getResource(path.substring("classpath*:".length()));
			
			if(resource == null) {
				throw new IOException("File is not exist, the path is [" + path + "]");
			}
			
			return resource.getInputStream();
		}else {
			// Plain paths are taken relative to the working directory unless absolute; a missing
			// file or a directory is rejected before opening.
			File file = new File(path);
			
			if(!file.exists() || file.isDirectory()) {
				throw new IOException("File is not exist or the file path [" + path + "] is a directory");
			}
			
			return new FileInputStream(file);
		}
	}
	
	/**
	 * 创建一个新连接。
	 */
	public static Connection newConnection(String binderId) {
		// Unlike getConn, this returns null for a binder that has never had a connection
		// registered; otherwise it always opens and registers a fresh connection.
		if(StringUtils.isEmpty(binderId) || !CONNECTIONS.containsKey(binderId))
			return null;
		
		// Looked up by type, where getConn looks the bean up by the name "amqpContext".
		AmqpContext context = SpringContext.getBean(AmqpContext.class);
		
		Connection conn = createConnection(context.getBinder(binderId));
		
		return conn;
	}
	
	/**
	 * Builds the "host:port" list from comma-separated hosts and ports. With hosts "a,b", ports
	 * "5672" gives "a:5672,b:5672" and ports "1,2" gives "a:1,b:2". Ports "1,2,3" are rejected,
	 * leaving the address null so buildBinder drops the binder. Entries are not trimmed, so "5672,
	 * 5673" fails parseInt with NumberFormatException.
	 */
	private void transHostPort2Address(AmqpBinder amqpBinder, String binderId, String hostAtt) {
		// 不配置的话，默认值是5672
		String portAtt = binderParser.getString(binderId + ".port", "5672");

		String[] hosts = hostAtt.split(",");
		String[] portTemp = portAtt.split(",");

		// A single port is shared by every host; otherwise there must be exactly one port per
		// host.
		if(portTemp.length != 1 && hosts.length != portTemp.length) {
			log.warn("rabbit binder's [{}] property host [{}] and port [{}] size was not match, the binder is ignored."
					+ "【这不该发生】", binderId, hostAtt, portAtt);
			
			return;
		}
		
		StringBuilder sb = new StringBuilder();

		int[] ports = new int[portTemp.length];
		if (portTemp.length > 1) {
			for (int i = 0; i < portTemp.length; i++) {
				ports[i] = Integer.parseInt(portTemp[i]);

				sb.append(",").append(hosts[i]).append(":").append(ports[i]);
			}
		} else {
			int port = Integer.parseInt(portTemp[0]);
			ports[0] = port;

			for (String host : hosts) {
				sb.append(",").append(host).append(":").append(port);
			}
		}

		amqpBinder.setHost(hosts);
		amqpBinder.setPort(ports);
		// Every entry is appended with a leading comma, so the first character is cut off.
		amqpBinder.setAddress(sb.length() > 1 ? sb.substring(1) : sb.toString());
	}

	/**
	 * Only binders of type "rabbit" are built. "host" (with "port") takes precedence over a
	 * ready-made "address". A binder without either, or with a host/port mismatch, is logged and
	 * left out of binderMap.
	 */
	private void buildBinder(String binderId) {
		String binderType = binderParser.getString(binderId + ".type");
		if (!"rabbit".equals(binderType)) {
			return;
		}
		
		AmqpBinder amqpBinder = new AmqpBinder();
		String hostAtt = binderParser.getString(binderId + ".host");
		String address = binderParser.getString(binderId + ".address");
		if (StringUtils.isNotEmpty(hostAtt)) {
			transHostPort2Address(amqpBinder, binderId, hostAtt);
			// A null address here means transHostPort2Address rejected the host/port counts.
			if (amqpBinder.getAddress() == null) {
				return;
			}
		} else if (StringUtils.isNotEmpty(address)) {
			amqpBinder.setAddress(address);
		} else {
			log.error("Rabbit binder [{}] didn't have host or address property, the binder is ignored."
					+ "【这不该发生】", binderId);
			return;
		}

		amqpBinder.setBinderId(binderId);
		// 用户名，为必配项
		amqpBinder.setUserName(binderParser.getString(binderId + ".username").trim());
		// 密码，为必配项
		amqpBinder.setPassword(binderParser.getString(binderId + ".password").trim());
		// 虚拟主机
		amqpBinder.setVhost(binderParser.getString(binderId + ".vhost", "/").trim());
		/** 是否支持定位Master节点 */
		amqpBinder.setLocateMaster(binderParser.getBoolean(binderId + ".locateMaster", true));
		/** 握手超时时间 */
		amqpBinder.setHandshakeTimeout(binderParser.getInt(binderId + ".handshakeTimeout", 1000 * 10));
		/** 线程池中线程数 */
		amqpBinder.setPoolSize(binderParser.getInt(binderId + ".poolSize", 3));
		/** 最大线程数 */
		amqpBinder.setMaxThreadSize(binderParser.getInt(binderId + ".maxThreadSize", 0));
		/** 是否允许非阻塞模式 */
		amqpBinder.setUseNio(binderParser.getBoolean(binderId + ".useNio", false));
		/** 是否使用SSL */
		amqpBinder.setUseSsl(binderParser.getBoolean(binderId + ".useSSL", false));
		/** SSL安全协议 */
		amqpBinder.setSslAlgorithm(binderParser.getString(binderId + ".sslAlgorithm", "TLSv1.2"));
		/** 密钥存储 */
		amqpBinder.setKeyStore(binderParser.getString(binderId + ".keyStore"));
		/** 密钥存储类型 */
		amqpBinder.setKeyStoreType(binderParser.getString(binderId + ".keyStoreType", "PKCS12"));
		/** 信任存储 */
		amqpBinder.setTrustStore(binderParser.getString(binderId + ".trustStore"));
		/** 信任存储类型 */
		amqpBinder.setTrustStoreType(binderParser.getString(binderId + ".trustStoreType", "JKS"));
		/** 信任存储密码 */
		amqpBinder.setTrustStorePassphrase(binderParser.getString(binderId + ".trustStorePassphrase"));
		/** 密钥存储密码 */
		amqpBinder.setKeyStorePassphrase(binderParser.getString(binderId + ".keyStorePassphrase"));

		// Registered last, so a binder that returned early never becomes visible to buildOutput or
		// buildInput.
		binderMap.put(binderId, amqpBinder);
	}

	/**
	 * Builds a producer binding from outputParser. It silently skips empty ids and unknown
	 * binders, reads each setting with its default, and registers the binding only after
	 * validateOutput passes.
	 */
	private void buildOutput(String instanceId) {
		// instance名称为空时跳过
		if (StringUtils.isEmpty(instanceId)) {
			return;
		}

		// 获取到binderID
		String binderId = outputParser.getString(instanceId + ".binder");
		if (!binderMap.containsKey(binderId)) {
			return;
		}

		AmqpBinding binding = newBinding(instanceId, binderId, outputParser);

		// rabbit的topic。路由信息。
		String routingKey = outputParser.getString(instanceId + ".routingKey");
		// Routing key falls back to the "topic" property and then to "#", which matches every key
		// on a topic exchange.
		if (StringUtils.isEmpty(routingKey)) {
			routingKey = outputParser.getString(instanceId + ".topic", "#");
		}

		binding.setRoutingKey(routingKey.trim());
		binding.setExchangeType(outputParser.getString(instanceId + ".exchangeType", "topic"));
		// 是否异步发送
		boolean async = outputParser.getBoolean(instanceId + ".async", false);
		binding.setAsync(async);
		// 是否持久化
		boolean durable = outputParser.getBoolean(instanceId + ".durable", true);
		binding.setDurable(durable);
		// 交换器、路由器持久化
		boolean exchangeDurable = outputParser.getBoolean(instanceId + ".exchangeDurable", true);
		binding.setExchangeDurable(exchangeDurable);
		// 是否自动加入死信目的地
		boolean autoDlq = outputParser.getBoolean(instanceId + ".autodlq", true);
		binding.setAutoDlq(autoDlq);
		// 是否自动重试
		binding.setAutoRetry(outputParser.getBoolean(instanceId + ".autoRetry", true));
		// 死信在队列里驻留的最大时长，默认7天
		String dlqTime = outputParser.getString(instanceId + ".dlqMaxAliveTime", "604800000");
		// Default 604800000 ms is 7 × 24 × 3600 × 1000, seven days.
		binding.setDlqMaxAliveTime(InstanceTimeUtil.parseLong(instanceId, "dlqMaxAliveTime", dlqTime));
		// 消息消费并发数
		binding.setConcurrency(outputParser.getInt(instanceId + ".concurrency", 10));
		binding.setContentType(outputParser.getString(instanceId + ".contentType", "application/json"));
		// 错误处理策略
		binding.setErrorStrategy(outputParser.getString(instanceId + ".errorStrategy", "retry_intime"));
		// 立即重试次数
		binding.setRetryCount(outputParser.getInt(instanceId + ".retryCount", 3));
		// 间隔时间， 默认72h
		String intimeStr = outputParser.getString(instanceId + ".retryInTime", "72");
		// HOURS is one hour in milliseconds, matching the hour-based default of 72.
		binding.setRetryInTime(InstanceTimeUtil.parseDouble(instanceId, "retryInTime", intimeStr, InstanceTimeUtil.HOURS));
		// 是否填充死信目的地
		binding.setEndIntoDlx(outputParser.getBoolean(instanceId + ".endIntoCache", true));
		// 失败消息下次重发的间隔（可靠投递）
		String intervalStr = outputParser.getString(instanceId + ".retryInterval", "5000");
		// Given as a string so InstanceTimeUtil can parse it and report the instance and property
		// name on bad input.
		binding.setRetryInterval(InstanceTimeUtil.parseInteger(instanceId, "retryInterval", intervalStr));
		
		// 消息延迟投递，0表示不延迟投递
		String delayStr = outputParser.getString(instanceId + ".delay", "0");
		binding.setDelay(InstanceTimeUtil.parseInteger(instanceId, "delay", delayStr));
		binding.setAsyncConfirm(outputParser.getBoolean(instanceId + ".asyncConfirm", true));
		binding.setConfirmCallback(outputParser.getString(instanceId + ".confirmCallback", null));
		binding.setContentEncoding(outputParser.getString(instanceId + ".contentEncoding", "UTF-8"));
		binding.setEncoder(outputParser.getString(instanceId + ".encoder"));
		binding.setMaxPriority(outputParser.getInt(instanceId + ".maxPriority", 0));
		binding.setReliableMode(outputParser.getInt(instanceId + ".reliableMode", 0));
		binding.setReliableAutoRetry(outputParser.getBoolean(instanceId + ".reliableAutoRetry", true));
		binding.setReliableErrorStrategy(outputParser.getString(instanceId + ".reliableErrorStrategy", "retry_count"));
		binding.setReliableRetryCount(outputParser.getInt(instanceId + ".reliableRetryCount", 3));		
		// 可靠投递重试时间，默认72h
		String intimeReliableStr = outputParser.getString(instanceId + ".reliableRetryInTime","72");
		binding.setReliableRetryInTime(InstanceTimeUtil.parseDouble(instanceId, "reliableRetryInTime", intimeReliableStr, InstanceTimeUtil.HOURS));		
		
		binding.setPurgeDays(outputParser.getInt(instanceId + ".purgeDays", 1));
		binding.setPurgeFailureDays(outputParser.getInt(instanceId + ".purgeFailureDays", 7));
		binding.setPurgeDeleteType(outputParser.getInt(instanceId + ".purgeDeleteType", 0));
		binding.setPurgeToHis(outputParser.getBoolean(instanceId + ".purgeToHis", false));		
		
		// 分库分表相关属性
		binding.setShardingCount(outputParser.getInt(instanceId + ".shardingCount", 0));		
		binding.setShardingKind(outputParser.getString(instanceId + ".shardingKind"));
		binding.setShardingField(outputParser.getString(instanceId + ".shardingField"));
		binding.setShardingBinders(outputParser.getString(instanceId + ".shardingBinders"));		

		// 校验instance属性
		validateOutput(binding);
		outputMap.put(instanceId, binding);
	}

	@Override
	public boolean validateOutput(AmqpBinding binding) {
		// Producers must name a destination; the remaining checks are shared with inputs through
		// validateCommon.
		if (StringUtils.isEmpty(binding.getDestination())) {
			throw new BaseMqException(MqErrorCode.FORBIDDEN, "Rabbit output [" + binding.getInstanceId() + "] destination cann't be null.");
		}

		return validateCommon(binding, "output");
	}

	/**
	 * Builds a consumer binding from inputParser the same way as buildOutput, but it logs a
	 * warning for an unknown binder and uses different defaults, such as errorStrategy
	 * "retry_count" and the flags autoAck and prefetch.
	 */
	private void buildInput(String instanceId) {
		// instance名称为空时跳过
		if (StringUtils.isEmpty(instanceId)) {
			return;
		}

		// 获取到binderID
		String binderId = inputParser.getString(instanceId + ".binder");
		if (!this.binderMap.containsKey(binderId)) {
			log.warn("instance[" + instanceId + "]指定的binderId [" + binderId + "]不存在，请检查配置");
			return;
		}

		AmqpBinding binding = newBinding(instanceId, binderId, inputParser);

		// rabbit的交换器类型
		binding.setExchangeType(inputParser.getString(instanceId + ".exchangeType", "topic"));
		// rabbit的topic。路由信息。根据exchangeType类型订阅设置路由信息
		String routingKey = inputParser.getString(instanceId + ".routingKey");
		if (StringUtils.isEmpty(routingKey)) {
			routingKey = inputParser.getString(instanceId + ".topic", "#");
		}
		
		binding.setRoutingKey(routingKey.trim());		
		// 是否持久化
		binding.setDurable(inputParser.getBoolean(instanceId + ".durable", true));
		// 交换器、路由器持久化
		boolean exchangeDurable = inputParser.getBoolean(instanceId + ".exchangeDurable", true);
		binding.setExchangeDurable(exchangeDurable);
		// 是否自动加入死信目的地
		boolean autoDlq = inputParser.getBoolean(instanceId + ".autodlq", true);
		binding.setAutoDlq(autoDlq);
		// 死信在错误管理目的地里驻留的最大时长，默认7天
		String dlqTime = inputParser.getString(instanceId + ".dlqMaxAliveTime", "604800000");
		// Same seven-day default as outputs, in milliseconds.
		binding.setDlqMaxAliveTime(InstanceTimeUtil.parseLong(instanceId, "dlqMaxAliveTime", dlqTime));
		// 是否自动ACK
		binding.setAutoAck(inputParser.getBoolean(instanceId + ".autoAck", true));
		// 是否在启动期间消费消息
		binding.setConsumeOnStartup(inputParser.getBoolean(instanceId + ".consumeOnStartup", true));
		binding.setPrefetch(inputParser.getInt(instanceId + ".prefetch", 1));
		// 消息消费并发数
		binding.setConcurrency(inputParser.getInt(instanceId + ".concurrency", 10));
		// 错误处理策略
		binding.setErrorStrategy(inputParser.getString(instanceId + ".errorStrategy", "retry_count"));
		// 间隔时间， 默认72h
		String intimeStr = inputParser.getString(instanceId + ".retryInTime", "72");
		binding.setRetryInTime(InstanceTimeUtil.parseDouble(instanceId, "retryInTime", intimeStr,
				InstanceTimeUtil.HOURS));
		// 立即重试次数
		binding.setRetryCount(inputParser.getInt(instanceId + ".retryCount", 3));
		// 是否填充死信目的地
		binding.setEndIntoDlx(inputParser.getBoolean(instanceId + ".endIntoDlx", true));
		// 消息内容类型
		binding.setContentType(inputParser.getString(instanceId + ".contentType", "application/json"));
		String intervalStr = inputParser.getString(instanceId + ".retryInterval", "5000");
		binding.setRetryInterval(InstanceTimeUtil.parseInteger(instanceId, "retryInterval", intervalStr));
		// 不等间隔模式
		String unEqualInterval = inputParser.getString(instanceId + ".retryUnequalInterval");
		// Unequal retry intervals are parsed separately from the fixed retryInterval; an absent
		// property is passed through to parseInterval as read.
		binding.setRetryUnequalInterval(InstanceTimeUtil.parseInterval(instanceId, "retryUnequalInterval", unEqualInterval));

		// 强制自动ACK
		binding.setForceAutoAck(inputParser.getBoolean(instanceId + ".forceAutoAck", false));
		binding.setAutoRetry(inputParser.getBoolean(instanceId + ".autoRetry", true));		
		binding.setDecoder(inputParser.getString(instanceId + ".decoder"));
		
		binding.setMaxPriority(inputParser.getInt(instanceId + ".maxPriority", 0));
		
		binding.setKind(inputParser.getInt(instanceId + ".kind", 1));
		// 分库分表相关属性
		binding.setShardingCount(inputParser.getInt(instanceId + ".shardingCount", 0));		
		binding.setShardingKind(inputParser.getString(instanceId + ".shardingKind"));
		binding.setShardingField(inputParser.getString(instanceId + ".shardingField"));
		binding.setShardingBinders(inputParser.getString(instanceId + ".shardingBinders"));		
		
		// 校验instance属性
		this.validateInput(binding);

		this.inputMap.put(instanceId, binding);
	}
	
	/**
	 * Fills the fields shared by inputs and outputs. The parser parameter shadows the inputParser
	 * field; buildOutput passes outputParser here. The binder bean is copied in so later code need
	 * not look it up again.
	 */
	private AmqpBinding newBinding(String instanceId, String binderId, PropertyParser inputParser) {
		AmqpBinding binding = new AmqpBinding();

		binding.setInstanceId(instanceId);
		binding.setBinder(binderId);
		binding.setBinderBean(this.binderMap.get(binderId));

		// 业务定义的标准topic
		String destination = inputParser.getString(instanceId + ".destination");
		binding.setDestination(destination);
		// 业务订阅组名称
		String group = inputParser.getString(instanceId + ".group");
		// Group is trimmed as read, so surrounding spaces in the property do not change the group
		// name.
		binding.setGroup(group.trim());

		return binding;
	}
	
	@Override
	public void parse() {
		log.info("AmqpContext start initialize...");
		super.parse();
		log.info("AmqpContext initialize completed.");
	}
	
	@Override
	public void destroy() throws Exception {
		log.info("AmqpContext start destroy...");
		
		CONNECTIONS.clear();
		for(MasterLocatorConnectionFactory factory : FACTORY.values()) {
			// Only executors that exist and are still running are shut down; shutdown lets tasks
			// already queued finish.
			if(factory.getExecutor() != null && !factory.getExecutor().isShutdown()) {
				factory.getExecutor().shutdown();
			}
		}
		
		FACTORY.clear();
		
		super.destroy();
		
		log.info("AmqpContext destroy completed.");
	}
}
