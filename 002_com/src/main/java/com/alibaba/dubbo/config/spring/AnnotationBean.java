/*
 * Turns Spring beans into RPC services and injects RPC proxies into annotated fields, working as a
 * bean post-processor. Before a bean's init callbacks run, each @CloudReference field in a bean
 * from the reference packages gets a proxy from refer. refer caches one ReferenceBean per
 * composite key in referenceConfigs. After init, each matching bean yields one ServiceBean per
 * @CloudService interface, built at once or queued on a handler chain when cloud-component
 * processing is asynchronous. On context refresh the collected serviceConfigs are exported; init
 * must run first, because it sets the export pool, the chain and the async flags that these
 * callbacks read.
 */
package com.alibaba.dubbo.config.spring;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.support.GlobalSpringHandlerChainCache;
import com.alibaba.dubbo.config.support.RpcAsyncTypeEnum;
import com.alibaba.dubbo.config.support.ServiceExportTask;
import com.alibaba.dubbo.config.support.SpringHandlerChain;
import com.alibaba.dubbo.config.support.SpringHandlerChainBuilder;
import com.alibaba.dubbo.config.support.handler.PartitionHandler;
import com.alibaba.dubbo.config.support.handler.ServiceConfigAddHandler;
import com.alibaba.dubbo.config.support.handler.ServiceExportHandler;
import com.wellebex.jrescloud.common.boot.CloudConstants;
import com.wellebex.jrescloud.common.partition.Boot;
import com.wellebex.jrescloud.common.partition.support.PartitionContext;
import com.wellebex.jrescloud.common.util.ClassUtils;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudAuth;
import com.wellebex.jrescloud.rpc.annotation.CloudAuthMethodDisable;
import com.wellebex.jrescloud.rpc.annotation.CloudComponent;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.constant.CallTypeEnum;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteCache;
import com.wellebex.jrescloud.rpc.def.register.ServiceLevelRegister;
import com.wellebex.jrescloud.rpc.def.stable.ScheduledStatMonitorService;
import com.wellebex.jrescloud.rpc.def.stable.WatchTriggerType;
import com.wellebex.jrescloud.rpc.def.stable.ZkNodeStatusListener;
import com.wellebex.jrescloud.trace.util.TraceContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StopWatch;

public class AnnotationBean extends AbstractConfig implements DisposableBean, BeanPostProcessor,
		ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

	private static final long serialVersionUID = -7582802454287589552L;

	private static final Logger logger = LoggerFactory.getLogger(AnnotationBean.class);

	/**
	 * Fallback returned by getTransCharset when no protocol charset was supplied.
	 */
	private static String DEFAULT_TRANS_CHARSET = "UTF-8";

	/**
	 * Holds every ServiceBean built by export; exportServiceConfigs and registerServiceConfigs
	 * iterate it and cast each element back to ServiceBean.
	 */
	private final Set<ServiceConfig<?>> serviceConfigs = new ConcurrentHashSet<ServiceConfig<?>>();

	/**
	 * Keyed by the composite key built in refer, so fields with identical reference settings share
	 * one ReferenceBean; ref(URL) looks entries up by the same key.
	 */
	private final Map<String, ReferenceConfig<?>> referenceConfigs = new ConcurrentHashMap<String, ReferenceConfig<?>>();

	/**
	 * Static, so every instance and the static helpers see the context set last through
	 * setApplicationContext.
	 */
	private static ApplicationContext applicationContext;

	/**
	 * Static and written by the constructor, so the value from the most recently constructed
	 * instance is the one getTransCharset returns.
	 */
	private static String transCharset;

	private boolean singleMode;

	private String[] consumerFilters;

	private String[] providerFilters;

	private String registryAddress;

	private String registryUserName;

	private String registryPassword;

	/**
	 * Class-name prefixes; null or empty means every bean is scanned for references.
	 */
	private String[] referencePackages;

	/**
	 * Prefixes or Ant patterns; null or empty means every bean is checked for services.
	 */
	private String[] servicePackages;

	/**
	 * Built and started by initPartition; closed in destroy.
	 */
	private Boot partitionBoot;

	/**
	 * Uses "." as separator so patterns apply to dotted class names, e.g. "com.*.api.*" matches
	 * "com.b.api.Foo".
	 */
	private AntPathMatcher matcher = new AntPathMatcher(".");

	/**
	 * Exists only when async startup is enabled; it is used once by exportServiceConfigs, then
	 * shut down and cleared.
	 */
	private ForkJoinPool exportPool;

	/**
	 * Chain "rpc-bean-process", created only when the async type is not the non-async value;
	 * queued ServiceConfigAddHandlers run on it.
	 */
	private SpringHandlerChain<Object> rpcProcessChain;

	private SpringHandlerChainBuilder chainBuilder;

	private boolean isCloudComponentAsync = false;

	private boolean isExportAsync = false;

	/**
	 * Interface name to extension thread name, loaded lazily under EXT_THREAD_CONFIG_LOAD_LOCK;
	 * volatile so the map published inside the lock is visible to threads that skip it.
	 */
	private static volatile Map<String, String> CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP;

	private static Object EXT_THREAD_CONFIG_LOAD_LOCK = new Object();


	public AnnotationBean(String[] consumerFilters, String[] providerFilters, String protocolCharset,
						  boolean singleMode, String registryAddress, String registryUserName, String registryPassword,
						  String[] referencePackages, String[] servicePackages) {
		this.transCharset = protocolCharset;
		this.singleMode = singleMode;
		this.consumerFilters = consumerFilters;
		this.providerFilters = providerFilters;
		this.registryAddress = registryAddress;
		this.registryUserName = registryUserName;
		this.registryPassword = registryPassword;
		this.referencePackages = referencePackages;
		this.servicePackages = servicePackages;
	}

	/**
	 * Must run before the post-processing callbacks, since it decides whether service configs are
	 * built and exported synchronously or on handler chains.
	 */
	public void init() {
		// Open trace state is cleared only when this flag is set; it defaults to false.
		final boolean openTraceEnable = ConfigUtils.get("rpc.trace.skywalking.clear", Boolean.class, false);
		if (openTraceEnable) {
			TraceContext.clearOpenTrace();
		}
		// chainBuilder is assigned only here, so it stays null whenever async startup is disabled,
		// and the partition setup below depends on that.
		if (SpringHandlerChainBuilder.getInstance().isAsyncEnable()) {
			this.exportPool = new ForkJoinPool(ConfigUtils.getExportBatchMaxThreads());
			String asyncType = ConfigUtils.get("rpc.start.async.type");
			chainBuilder = SpringHandlerChainBuilder.getInstance();
			if (!RpcAsyncTypeEnum.isNonAsyncEnabled(asyncType)) {
				rpcProcessChain = chainBuilder.createChain("rpc-bean-process");
				isCloudComponentAsync = RpcAsyncTypeEnum.isCloudComponentAsyncEnable(asyncType);
				isExportAsync = RpcAsyncTypeEnum.isExportAsyncEnabled(asyncType);
			}
		}

		// Partition routing starts only with partitioning enabled and a non-empty registry
		// address: synchronously without a chain builder, otherwise on its own "rpc-partition"
		// chain thread via PartitionHandler.
		if (ConfigUtils.isPartitionEnabled() && registryAddress != null && !registryAddress.isEmpty()) {
			if (null == chainBuilder) {
				initPartition();
			} else {
				chainBuilder.createChain("rpc-partition")
						.addHandler(new PartitionHandler(this))
						.createNewThread();
			}
		}
		// A failure loading the network-priority CIDR settings is only logged, so startup carries
		// on without them.
		try {
			// 网段优先配置加载初始化
			NetUtils.initCIDRUtilsMap(ConfigUtils.get("rpc.consumer.network.priority"));
		} catch (Exception e) {
			logger.warn("网段优先配置初始化失败。", e);
		}
	}

	/**
	 * Builds the partition Boot from the registry address and credentials, then opens it and
	 * registers it for node-status monitoring.
	 */
	public void initPartition() {

		PartitionContext.setEnable(ConfigUtils.isPartitionEnabled());
		String routerPrefix = ConfigUtils.get("rpc.consumer.router.prefix", "/v1/default");
		// The scan interval defaults to 1800000 ms, which is 30 minutes; a null result is turned
		// into 0 on the next line.
		Long scanInterval = ConfigUtils.get("rpc.consumer.router.scanInterval", Long.class, Long.valueOf(1800000L));
		scanInterval = null == scanInterval ? 0l : scanInterval;

		partitionBoot = Boot
				.newBuilder()
				.setUrl(registryAddress)
				.setUsername(registryUserName)
				.setPassword(registryPassword)
				.setPrefix(routerPrefix)
				.setScanInterval(scanInterval)
				.build();

		// Order matters: the boot must be opened and started before its channel client and watch
		// paths are handed to the status listener. Any failure is logged, and partitionBoot stays
		// assigned, so destroy still closes it.
		try {
			partitionBoot.doOpen();
			partitionBoot.start();
			ZkNodeStatusListener listener = ZkNodeStatusListener.getInstance();
			listener.registerClient(registryAddress,
					partitionBoot.getChannel().getClient());
			listener.startMonitor(registryAddress, partitionBoot.getChannel().getWatchPaths(), WatchTriggerType.PARENT_PATH_CHANGE);
			ScheduledStatMonitorService.getInstance().enableAutoCheck(listener.getTriggerMetaData());
		} catch (Exception e) {
			logger.warn("Failed to start partition boot.", e);
		}
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * The first call with no charset stores the default in the static field, so later calls return
	 * the same value.
	 */
	public static String getTransCharset() {
		if (transCharset == null) {
			transCharset = DEFAULT_TRANS_CHARSET;
		}
		return transCharset;
	}

	/**
	 * Closes the partition boot and shuts down the export pool if either was created; both are
	 * null when their feature was off.
	 */
	public void destroy() throws Exception {
		if (partitionBoot != null) {
			partitionBoot.doClose();
		}
		if (null != exportPool) {
			exportPool.shutdown();
		}
	}

	/**
	 * Three modes. With neither flag set, services export on the calling thread. With
	 * cloud-component async only, the queued bean handlers run on a new thread first and export
	 * follows once they finish. With export async, export itself runs on a separate
	 * "rpc-beans-export" chain thread. A false result from waitAndShutDownApp stops the export.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (!isExportAsync) {
			if (isCloudComponentAsync) {
				rpcProcessChain.createNewThread();
				// the configs are built on the chain thread: export once they all exist
				if (!GlobalSpringHandlerChainCache.waitAndShutDownApp(applicationContext)) return;
			}
			exportServiceConfigs();
			return;
		}
		// Runs the queued ServiceConfigAddHandlers so the ServiceBeans exist before the export
		// chain starts.
		rpcProcessChain.createNewThread();

		if (!GlobalSpringHandlerChainCache.waitAndShutDownApp(applicationContext)) return;
		// 新建一个线程并且等待 @Bean 中的 @CloudComponet、@CloudService 处理完成，启动服务
		chainBuilder.createChain("rpc-beans-export")
				.addHandler(new ServiceExportHandler(this))
				.createNewThread();
	}

	/**
	 * With a pool, ServiceExportTask exports the whole set in parallel; the pool is then shut down
	 * and nulled, so a later call takes the sequential branch. The elapsed time is logged even
	 * when an export throws.
	 */
	public void exportServiceConfigs() {
		StopWatch exportSw = new StopWatch();
		exportSw.start();
		try {
			// 并行暴露服务
			if (null != exportPool) {
				ServiceExportTask exportTask = new ServiceExportTask(serviceConfigs);
				exportPool.invoke(exportTask);
				exportPool.shutdown();
				exportPool = null;
			} else {
				// Only beans deferred until after Spring startup are exported here; the others
				// were exported in export() as they were created.
				for (ServiceConfig<?> serviceConfig : serviceConfigs) {
					if (((ServiceBean<?>) serviceConfig).isRegistryAfterSpring()) {
						serviceConfig.export();
					}
				}
			}
		} finally {
			exportSw.stop();

			logger.warn("All RPC Services exported in " + exportSw.getTotalTimeMillis() + "ms");
		}
	}

	/**
	 * Registers only the deferred beans; the others were registered in export() unless their
	 * export was delayed.
	 */
	public void registerServiceConfigs() {
		for (ServiceConfig config: serviceConfigs) {
			if (((ServiceBean<?>) config).isRegistryAfterSpring()) {
				((ServiceBean<?>) config).register();
			}
		}
	}

	/**
	 * In async mode the bean is returned unchanged and its service config is built later on the
	 * chain thread, which receives this instance.
	 */
	@SuppressWarnings("unchecked")
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (!isMatchServicePackage(bean)) {
			return bean;
		}
		if (isCloudComponentAsync) {
			rpcProcessChain.addHandler(new ServiceConfigAddHandler(bean, beanName, this));
			return bean;
		}
		return addServiceConfig(bean);
	}

	/**
	 * Also called from outside for queued beans. AOP proxies are unwrapped to their target class
	 * so that the implementation's annotations and interfaces are read. Only directly declared
	 * interfaces are checked, and a bean with two annotated interfaces gets two ServiceBeans.
	 */
	public Object addServiceConfig(Object bean) {
		Class<?> clazz = bean.getClass();
		if (clazz.getName().startsWith("com.alibaba.dubbo.common")) {
			return bean;
		}
		if (isProxyBean(bean)) {
			clazz = AopUtils.getTargetClass(bean);
		}
		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (Class<?> c : interfaces) {
				CloudService cloudService = AnnotatedElementUtils
						.findMergedAnnotation(c, CloudService.class);
				if (cloudService != null) {
					// Skipped only when both this bean and the annotation are in single mode; for
					// example, singleMode=true with an annotation singleMode=false is still
					// exported.
					if (!singleMode || !cloudService.singleMode()) {
						export(cloudService, clazz, bean, c);
					}
				}
			}
		}
		return bean;
	}

	/**
	 * Builds and configures one ServiceBean for an interface, records it in serviceConfigs and the
	 * service-level registry, and exports it at once unless it is deferred.
	 */
	private void export(CloudService service, Class<?> clazz, Object bean, Class<?> interfaceClass) throws BeansException {
		if (service != null) {
			// Provider filters come first and the component's filter classes follow, joined by
			// commas; providerFilters {"a","b"} plus filter class x.F give "a,b,x.F".
			StringBuffer filters = new StringBuffer();
			int filterCount = 0;
			if (providerFilters != null) {
				for (String filter : providerFilters) {
					if (filterCount == 0) {
						filters.append(filter);
					} else {
						filters.append(",").append(filter);
					}
					filterCount++;
				}
			}
			CloudComponent cloudComponent = AnnotatedElementUtils
					.findMergedAnnotation(clazz, CloudComponent.class);
			if (cloudComponent != null) {
				Class<?>[] filterClasses = cloudComponent.filters();
				if (filterClasses != null) {
					for (Class<?> filter : filterClasses) {
						if (filterCount == 0) {
							filters.append(filter.getName());
						} else {
							filters.append(",").append(filter.getName());
						}
						filterCount++;
					}
				}
			}

			ServiceBean<Object> serviceConfig = new ServiceBean<Object>(service);
			serviceConfig.setFilters(filters.toString());
			serviceConfig.setOpenApi(service.openApi());
			// Passes "true" or null, so a disabled flag leaves the bean's own setting untouched
			// rather than forcing "false".
			serviceConfig.setValidation(service.validation() ? "true" : null);
			serviceConfig.setValidationNull(service.validationNull() ? "true" : null);
			serviceConfig.setApiUrl(service.apiUrl());
			if (cloudComponent != null && !StringUtils.isEmpty(cloudComponent.uniqueId())) {
				serviceConfig.setUniqueid(cloudComponent.uniqueId());
			}
			if (null == interfaceClass) {
				throw new IllegalStateException("Failed to export remote service class " + clazz.getName() + ", cause: The @Service undefined interfaceClass or interfaceName, and the service class unimplemented any interfaces.");
			}
			serviceConfig.setInterface(interfaceClass);
			// The application group and version apply only when the annotation leaves them empty.
			if (StringUtils.isEmpty(service.group())) {
				serviceConfig.setGroup(ConfigUtils.getAppGroup());
			}
			if (StringUtils.isEmpty(service.version())) {
				serviceConfig.setVersion(ConfigUtils.getAppVersion());
			}
			// Thread-name precedence rises in three steps: the application name, used only when
			// the extension thread pool is enabled; then a non-empty annotation threadName; then a
			// name configured for the interface, which overrides both.
			if (service.application() != null && service.application().length() > 0) {
				serviceConfig.setApplication(new ApplicationConfig(service.application()));
				if (ConfigUtils.isRpcExtThreadPoolEnable()) {
					serviceConfig.setThreadName(service.application());
				}
			}
			if (service.threadName() != null && service.threadName().length() > 0) {
				serviceConfig.setThreadName(service.threadName());
			}
			// 配置覆盖注解
			String configThreadName = getConfigExtThreadName(interfaceClass.getName());
			if (!StringUtils.isBlank(configThreadName)) {
				serviceConfig.setThreadName(configThreadName);
			}
			// A non-empty nameOriginal on @CloudComponent wins over the one on @CloudService.
			String nameOriginal = null;
			if (null != cloudComponent) {
				nameOriginal = cloudComponent.nameOriginal();
			}
			if (StringUtils.isEmpty(nameOriginal)) {
				nameOriginal = service.nameOriginal();
			}
			serviceConfig.setNameOriginal(nameOriginal);
			serviceConfig.setRef(bean);
			// 网关权限配置
			if (ConfigUtils.isRpcAuthEnabled()) {
				CloudAuth cloudAuth = AnnotatedElementUtils.findMergedAnnotation(clazz, CloudAuth.class);
				if (null != cloudAuth) {
					serviceConfig.setAuthClass(true);
					List<String> authMethods = new LinkedList<String>();
					for (Method method: clazz.getDeclaredMethods()) {
						CloudAuthMethodDisable authMthDisabled = method.getAnnotation(CloudAuthMethodDisable.class);
						if (null == authMthDisabled) {
							authMethods.add(method.getName());
						}
					}
					serviceConfig.setAuthMethods(authMethods);
				}
			}

			// Property initialization runs only once a context is known; checked exceptions are
			// rethrown as IllegalStateException so the post-processor contract is kept.
			if (applicationContext != null) {
				serviceConfig.setApplicationContext(applicationContext);
				try {
					serviceConfig.afterPropertiesSet();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			serviceConfigs.add(serviceConfig);
			// Its group, application and version: published by the service-level registration;
			// the application's read-only rules are loaded.
			String application = null == serviceConfig.getApplication() ? ConfigUtils.getAppName() : serviceConfig.getApplication().getName();
			// Published as "group,application,version", e.g. "g1,orders,1.0.0"; the application
			// falls back to the global app name when the bean has none.
			ServiceLevelRegister.addExportedGroupApplicationVersion(serviceConfig.getGroup() + "," + application + "," + serviceConfig.getVersion());
			ReadWriteCache.addApplicationName(application);
			// Beans not deferred are exported here; they are registered too unless their export is
			// delayed.
			if (!serviceConfig.isRegistryAfterSpring()) {
				serviceConfig.export();
				if (!serviceConfig.isDelayExport()) {
					serviceConfig.register();
				}
			}
		}
	}

	/**
	 * Returns null for an interface with no configured thread name, including when the map is
	 * empty.
	 */
	private String getConfigExtThreadName(String interfaceName) {
		initConfigExtThreadMap();
		return CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP.isEmpty() ? null : CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP.get(interfaceName);
	}

	/**
	 * Double-checked lazy load. For each config entry under the prefix, the key is the thread name
	 * and must be non-blank with no dot; its String value is split on commas. Key "poolA" with
	 * value "com.x.A,com.x.B" maps both interfaces to "poolA". A later entry overwrites an
	 * interface already mapped.
	 */
	private void initConfigExtThreadMap() {
		if (null == CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP) {
			synchronized (EXT_THREAD_CONFIG_LOAD_LOCK) {
				if (null == CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP) {
					try {
						Map<String, Object> map = ConfigUtils.getPropertyMapByPrefix("rpc.protocol.interfaces.extthreadpool");
						if (null != map && !map.isEmpty()) {
							Map<String, String> interfaceNameToExtThreadName = new HashMap<>();
							for (Map.Entry<String, Object> entry : map.entrySet()) {
								Object interfaceConfig = entry.getValue();
								if (null == interfaceConfig || !(interfaceConfig instanceof String)) {
									continue;
								}
								String configKey = entry.getKey();
								if (StringUtils.isBlank(configKey) || configKey.contains(".")) {
									continue;
								}
								String[] interfaceNames = CloudConstants.COMMA_SPLIT_PATTERN.split((String) interfaceConfig);
								if (interfaceNames.length == 0) {
									continue;
								}
								for (String name: interfaceNames) {
									if (!StringUtils.isBlank(name)) {
										interfaceNameToExtThreadName.put(name, configKey);
									}
								}
							}
							CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP = interfaceNameToExtThreadName;
						} else {
							CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP = Collections.emptyMap();
						}
					} catch (Exception e) {
						// Any load error leaves an empty map, so loading is not tried again and no
						// thread names get overridden.
						CONFIG_INTERFACE_TO_EXT_THREAD_NAME_MAP = Collections.emptyMap();
					}
				}
			}
		}
	}


	/**
	 * Runs before the bean's init callbacks, so injected references are already in place when
	 * those callbacks use them.
	 */
	@SuppressWarnings("unchecked")
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (!isMatchReferencePackage(bean)) {
			return bean;
		}
		return referCloudReferenceField(bean);
	}

	public Object referCloudReferenceField(Object bean) {
		Class<?> clazz = bean.getClass();
		if (clazz.getName().startsWith("com.alibaba.dubbo.common")) {
			return bean;
		}
		if (isProxyBean(bean)) {
			clazz = AopUtils.getTargetClass(bean);
		}
		// Every field is made accessible before its annotation is checked, so that field.set can
		// write private fields.
		Field[] fields = ClassUtils.getAllFields(clazz);
		for (Field field : fields) {
			try {
				if (!field.isAccessible()) {
					field.setAccessible(true);
				}
				CloudReference cloudReference = AnnotatedElementUtils.findMergedAnnotation(field, CloudReference.class);
				CloudService cloudService = AnnotatedElementUtils.findMergedAnnotation(field.getType(), CloudService.class);
				if (cloudReference != null) {
					String springCloud = cloudReference.springCloud();
					// A value of the form "${key}" is replaced by the config value for key;
					// "${a.b}" resolves through ConfigUtils.get("a.b").
					if (!StringUtils.isEmpty(springCloud) && springCloud.trim().matches("\\$\\{.+\\}")) {
						springCloud = ConfigUtils.get(springCloud.trim().substring(2, springCloud.trim().length() - 1));
					}
					// The field is left alone when its type has no @CloudService or when
					// springCloud resolves to a non-empty value.
					if (cloudService == null || !StringUtils.isEmpty(springCloud)) { //如果springCloud的优先级高
						continue;
					}
					Object value = refer(cloudReference, field.getType(), cloudService);
					if (value != null) {
						field.set(bean, value);
					}
				}
			} catch (Exception e) {
				// Any failure is wrapped with the field and class name, which aborts creation of
				// this bean.
				throw new BeanInitializationException("Failed to init remote service reference at filed " + field.getName() + " in class " + bean.getClass().getName(), e);
			}
		}
		return bean;
	}

	/**
	 * Resolves each reference attribute, where "${key}" means a config lookup, then builds a key
	 * from the non-empty ones and returns the proxy of the cached ReferenceBean for that key,
	 * creating it on first use.
	 */
	private Object refer(CloudReference reference, Class<?> referenceClass, CloudService cloudService) {
		String interfaceName;
		if (referenceClass.isInterface()) {
			interfaceName = referenceClass.getName();
		} else {
			throw new IllegalStateException("The @CloudReference undefined interfaceClass or interfaceName, and the property type " + referenceClass.getName() + " is not a interface.");
		}
		// An empty group or version falls back to the application's; a placeholder that resolves
		// to empty stays empty.
		String group = reference.group();
		if (!StringUtils.isEmpty(group) && group.trim().matches("\\$\\{.+\\}")) {
			group = ConfigUtils.get(group.trim().substring(2, group.trim().length() - 1));
		} else if (StringUtils.isEmpty(group)) {
			group = ConfigUtils.getAppGroup();
		}
		String version = reference.version();
		if (!StringUtils.isEmpty(version) && version.trim().matches("\\$\\{.+\\}")) {
			version = ConfigUtils.get(version.trim().substring(2, version.trim().length() - 1));
		} else if (StringUtils.isEmpty(version)) {
			version = ConfigUtils.getAppVersion();
		}
		// The service name falls back to the one on the interface's @CloudService and is then
		// resolved if it is a placeholder.
		String service = reference.service();
		if (StringUtils.isEmpty(service)) {
			service = cloudService.service();
		}
		if (!StringUtils.isEmpty(service) && service.trim().matches("\\$\\{.+\\}")) {
			service = ConfigUtils.get(service.trim().substring(2, service.trim().length() - 1));
		}
		String charset = reference.charset();
		if (!StringUtils.isEmpty(charset) && charset.trim().matches("\\$\\{.+\\}")) {
			charset = ConfigUtils.get(charset.trim().substring(2, charset.trim().length() - 1));
		} else if (StringUtils.isEmpty(charset) && !StringUtils.isEmpty(service)) {
			charset = ConfigUtils.get("app.reference." + service + ".charset");
		}
		// URL order: placeholder, then "app.reference.<service>.url" along with its
		// semicolon-separated ports, then "app.reference.all.url" whenever the result is still
		// empty.
		String targetUrl = reference.targetUrl();
		String[] clientPorts = null;
		if (!StringUtils.isEmpty(targetUrl) && targetUrl.trim().matches("\\$\\{.+\\}")) {
			targetUrl = ConfigUtils.get(targetUrl.trim().substring(2, targetUrl.trim().length() - 1));
		} else if (StringUtils.isEmpty(targetUrl) && !StringUtils.isEmpty(service)) {
			targetUrl = ConfigUtils.get("app.reference." + service + ".url");
			String cps = ConfigUtils.get("app.reference." + service + ".port");
			if (!StringUtils.isEmpty(cps)) {
				clientPorts = Constants.SEMICOLON_SPLIT_PATTERN.split(cps);
			}
		}
		if (StringUtils.isEmpty(targetUrl)) {
			targetUrl = ConfigUtils.get("app.reference.all.url", "");
		}
		String refapp = reference.refapp();
		if (!StringUtils.isEmpty(refapp) && refapp.trim().matches("\\$\\{.+\\}")) {
			refapp = ConfigUtils.get(refapp.trim().substring(2, refapp.trim().length() - 1));
		}
		String cluster = reference.cluster();
		if (!StringUtils.isEmpty(cluster) && cluster.trim().matches("\\$\\{.+\\}")) {
			cluster = ConfigUtils.get(cluster.trim().substring(2, cluster.trim().length() - 1));
		}
		String uniqueId = reference.uniqueId();
		if (!StringUtils.isEmpty(uniqueId) && uniqueId.trim().matches("\\$\\{.+\\}")) {
			uniqueId = ConfigUtils.get(uniqueId.trim().substring(2, uniqueId.trim().length() - 1));
		}
		String partition = reference.partition();
		int timeout = reference.timeout();
		String loadbalance = reference.loadbalance();
		int actives = reference.actives();
		// Example: "g/com.x.Api:1.0/callType_<callType>/service_pay/timeout_3000". The segments
		// appear in a fixed order and only when set, so any differing attribute yields a separate
		// ReferenceBean.
		String key = group + "/" + interfaceName + ":" + version + "/callType_" + reference.callType();
		//加入consumer url key
		if (!StringUtils.isEmpty(targetUrl)) {
			key = key + "/" + "url" + "_" + targetUrl;
		}
		if (!StringUtils.isEmpty(service)) {
			key = key + "/service_" + service;
		}
		if (!StringUtils.isEmpty(refapp)) {
			key = key + "/refapp_" + refapp;
		}
		if (!StringUtils.isEmpty(cluster)) {
			key = key + "/cluster_" + cluster;
		}
		if (!StringUtils.isEmpty(uniqueId)) {
			key = key + "/uniqueId_" + uniqueId;
		}
		if (!StringUtils.isEmpty(partition)) {
			key = key + "/apppartition_" + partition;
		}
		if (timeout > 0) {
			key = key + "/timeout_" + timeout;
		}
		if (!StringUtils.isEmpty(loadbalance)) {
			key = key + "/loadbalance_" + loadbalance;
		}
		if (actives > 0) {
			key = key + "/actives_" + actives;
		}
		ReferenceBean<?> referenceConfig = (ReferenceBean<?>) referenceConfigs.get(key);
		if (referenceConfig == null) {
			StringBuffer filters = new StringBuffer();
			int filterCount = 0;
			if (consumerFilters != null) {
				for (String filter : consumerFilters) {
					if (filterCount == 0) {
						filters.append(filter);
					} else {
						filters.append(",").append(filter);
					}
					filterCount++;
				}
			}
			Class<?>[] filterClasses = reference.filters();
			if (filterClasses != null) {
				for (Class<?> filter : filterClasses) {
					if (filterCount == 0) {
						filters.append(filter.getName());
					} else {
						filters.append(",").append(filter.getName());
					}
					filterCount++;
				}
			}

			referenceConfig = new ReferenceBean<>(reference);
			// A purely local reference, with no refapp, service or URL and no forced remote,
			// becomes in-JVM when the context holds exactly one bean of the interface type; a
			// lookup error leaves it remote.
			if (!ConfigUtils.isRpcForceRemote() && StringUtils.isEmpty(refapp) && StringUtils.isEmpty(service) && StringUtils.isEmpty(targetUrl)) {
				try {
					String[] names = applicationContext.getBeanNamesForType(referenceClass);
					if (null != names && names.length == 1) {
						referenceConfig.setInjvm(true);
					}
				} catch (Exception e) {

				}
			}
			referenceConfig.setReffilters(filters.toString());
			referenceConfig.setRefKey(key);
			referenceConfig.setInterface(referenceClass);
			referenceConfig.setGroup(group);
			referenceConfig.setVersion(version);
			referenceConfig.setApppartition(partition);
			referenceConfig.setRefapp(refapp);
			referenceConfig.setUniqueid(uniqueId);
			// Future and callback calls are asynchronous, and callback also records the callback
			// class; oneway calls expect no return value.
			if (CallTypeEnum.FUTURE.getCallType().equals(reference.callType()) || CallTypeEnum.CALLBACK.getCallType().equals(reference.callType())) {
				referenceConfig.setAsync(true);
				if (CallTypeEnum.CALLBACK.getCallType().equals(reference.callType())) {
					referenceConfig.setCallbackclass(reference.callbackClass().getName());
				}
			} else if (CallTypeEnum.ONEWAY.getCallType().equals(reference.callType())) {
				referenceConfig.setReturn(false);
			}
			if (!StringUtils.isEmpty(targetUrl)) {
				referenceConfig.setUrl(targetUrl);
			} else {
				referenceConfig.setUrl(null);
			}
			referenceConfig.setClientPorts(clientPorts);
			referenceConfig.setCharset(charset);
			referenceConfig.setService(service);
			referenceConfig.setActives(reference.actives());
			if (applicationContext != null) {
				((ReferenceBean<?>) referenceConfig).setApplicationContext(applicationContext);
				try {
					((ReferenceBean<?>) referenceConfig).afterPropertiesSet();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			// If another thread stored a bean for this key first, putIfAbsent keeps that one and
			// the re-read returns it, so each key maps to one shared instance.
			referenceConfigs.putIfAbsent(key, referenceConfig);
			referenceConfig = (ReferenceBean<?>) referenceConfigs.get(key);
		}
		return referenceConfig.get();
	}

	/**
	 * by refkey get
	 */
	public Object ref(URL url) {
		// Looks up the reference by the URL's "refkey" parameter, which holds the key that refer
		// set with setRefKey.
		return referenceConfigs.get(url.getParameter("refkey")).get();
	}


	private boolean isProxyBean(Object bean) {
		return AopUtils.isAopProxy(bean);
	}

	/**
	 * Matches when a prefix or Ant pattern fits the target class or one of its direct interfaces;
	 * for instance, "com.a" matches "com.a.Impl" by prefix alone.
	 */
	private boolean isMatchServicePackage(Object bean) {
		if (servicePackages == null || servicePackages.length == 0) {
			return true;
		}
		Class<?> clazz = bean.getClass();
		if (clazz.getName().startsWith("com.alibaba.dubbo.common")) {
			return false;
		}
		if (isProxyBean(bean)) {
			clazz = AopUtils.getTargetClass(bean);
		}
		String beanClassName = clazz.getName();
		for (String pkg : servicePackages) {
			//service 路径匹配
			if (beanClassName.startsWith(pkg) || matcher.match(pkg, beanClassName)) {
				return true;
			}
			//接口 路径匹配
			Class<?>[] interfaces = clazz.getInterfaces();
			if (null != interfaces) {
				for (Class c : interfaces) {
					if (c.getName().startsWith(pkg) || matcher.match(pkg, c.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike the service check, only plain prefixes are tried, and only against the bean's class
	 * name.
	 */
	private boolean isMatchReferencePackage(Object bean) {
		if (referencePackages == null || referencePackages.length == 0) {
			return true;
		}
		Class<?> clazz = bean.getClass();
		if (clazz.getName().startsWith("com.alibaba.dubbo.common")) {
			return false;
		}
		if (isProxyBean(bean)) {
			clazz = AopUtils.getTargetClass(bean);
		}
		String beanClassName = clazz.getName();
		for (String pkg : referencePackages) {
			if (beanClassName.startsWith(pkg)) {
				return true;
			}
		}
		return false;
	}

	public int getServiceConfigCount() {
		return serviceConfigs.size();
	}

	/**
	 * Returns the live set, so callers see additions made later by export.
	 */
	public Set<ServiceConfig<?>> getServiceConfig(){
		return serviceConfigs;
	}

	public Map<String, ReferenceConfig<?>> getReferenceConfigs() {
		return referenceConfigs;
	}
}
