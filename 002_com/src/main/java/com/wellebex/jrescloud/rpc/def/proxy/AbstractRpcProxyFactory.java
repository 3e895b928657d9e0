/*
 * Fills in the attributes of Dubbo ReferenceBean instances and builds subscription URLs for
 * subclasses. Each setter resolves its argument through getPropertyValue, which maps a ${key}
 * placeholder to a configuration property. It then falls back to configured or application
 * defaults when the argument is empty. Expressions of the form group:version:refapp are split into
 * three parts and turned into admin URLs that cover the providers, configurators and routers
 * categories. Service keys shaped like group/interface:version are built and parsed by matching
 * helpers. Asynchronous subscription tasks held in futures are awaited once by
 * waitUntilSubscribeEnded, which then shuts down the executor.
 */
package com.wellebex.jrescloud.rpc.def.proxy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.registry.RegistryService;
import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.constant.CallTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程调用代理工厂
 *
 */
public abstract class AbstractRpcProxyFactory {

	protected static final Logger logger = LoggerFactory.getLogger(RpcProxyFactoryImpl.class);

	/**
	 * Matches a whole trimmed value such as ${app.x}; getPropertyValue strips the first two and
	 * the last character to get the property key.
	 */
	protected static final String PROPERTY_CONFIG_REGEX = "\\$\\{.+\\}";
	protected static final String NULL_VALUE = "null";
	/**
	 * Number of colon-separated parts in a group:version:refapp expression.
	 */
	protected static final int LENGTH = 3;
	protected static final String ALL_CATEGORIES = "providers,configurators,routers";

	protected List<URL> subscribes = Collections.synchronizedList(new ArrayList<>());

	protected Map<String, URL> interfaceSubscribes = new ConcurrentHashMap<>();

	protected Map<String, AtomicBoolean> interfaceSubscribesLock = new ConcurrentHashMap<>();

	protected ExecutorService executorService;

	/**
	 * Pending subscription tasks keyed by a label that appears in warnings;
	 * waitUntilSubscribeEnded blocks on each of them and then sets isAsyncTaskAllDone.
	 */
	protected Map<String, Future<?>> futures;

	protected volatile AtomicBoolean isAsyncTaskAllDone;

	protected RegistryService registryService;

	protected String[] consumerFilters;

	protected String[] providerFilters;

	protected ApplicationConfig application;
	protected RegistryConfig registry;
	protected ProtocolConfig protocol;
	protected ProviderConfig provider;
	protected ConsumerConfig consumer;

	protected void setReferenceIsInjvm(ReferenceBean<?> reference) {
		if (ConfigUtils.isRpcForceRemote()) {
			return;
		}
		// Local wiring is considered only when no refapp, service or direct URL points the
		// reference elsewhere, and only when exactly one bean of the interface type exists; a
		// lookup failure is logged at debug level and leaves the reference unchanged.
		if (StringUtils.isEmpty(reference.getRefapp()) && StringUtils.isEmpty(reference.getService())
				&& StringUtils.isEmpty(reference.getUrl())) {
			try {
				String[] names = SpringUtils.getBeanNamesForType(reference.getInterfaceClass());
				if (null != names && names.length == 1) {
					reference.setInjvm(true);
				}
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Configured global consumer filters come first, then the given filter classes, as one
	 * comma-separated string.
	 */
	protected void setReferenceConsumerFilters(ReferenceBean<?> reference, Class<?>[] filters) {
		reference.setReffilters(handleFilters(this.consumerFilters, filters));
	}

	protected String getProviderFilterListString(Class<?>[] filters) {
		return handleFilters(this.providerFilters, filters);
	}

	protected void setReferencePartition(ReferenceBean<?> reference, String partition) {
		if (StringUtils.isEmpty(partition)) {
			return;
		}

		reference.setApppartition(partition);

		return;
	}

	/**
	 * Returns the resolved id, or null when it is empty after placeholder resolution, so callers
	 * can tell whether an id was applied.
	 */
	protected String setReferenceUniqueId(ReferenceBean<?> reference, String uniqueId) {
		uniqueId = getPropertyValue(uniqueId);
		if (StringUtils.isEmpty(uniqueId)) {
			return null;
		}
		reference.setUniqueid(uniqueId);
		return uniqueId;
	}

	protected void setReferenceRefapp(ReferenceBean<?> reference, String refapp) {
		refapp = getPropertyValue(refapp);
		if (StringUtils.isEmpty(refapp)) {
			return;
		}

		reference.setRefapp(refapp);
		return;
	}

	protected void setReferenceTimeout(ReferenceBean<?> reference, Integer timeout) {
		// A positive explicit timeout wins; zero, negative or null falls back to the consumer
		// default, and without that the reference keeps its own value.
		if (null != timeout && timeout > 0) {
			reference.setTimeout(timeout);
		} else if (null != this.consumer && null != this.consumer.getTimeout()) {
			reference.setTimeout(this.consumer.getTimeout());
		} else {
			return;
		}
	}

	protected void setReferenceVersion(ReferenceBean<?> reference, String version) {
		version = handleVersion(version);
		if (StringUtils.isNotEmpty(version)) {
			reference.setVersion(version);
		}
	}

	protected void setReferenceGroup(ReferenceBean<?> reference, String group) {
		group = handleGroup(group);
		if (StringUtils.isNotEmpty(group)) {
			reference.setGroup(group);
		}
	}

	/**
	 * An explicit or placeholder charset wins; otherwise the app.reference.<service>.charset
	 * property is used when a service name is given.
	 */
	protected void setReferenceCharset(ReferenceBean<?> reference, String service, String charset) {
		charset = getPropertyValue(charset);
		if (StringUtils.isNotEmpty(charset)) {
			reference.setCharset(charset);
			return;
		}

		if (StringUtils.isNotEmpty(service)) {
			reference.setCharset(ConfigUtils.get("app.reference." + service + ".charset"));
		}

		return;
	}

	/**
	 * 设置服务直连地址（服务提供者全地址）
	 *
	 * @param reference
	 */
	protected void setReferenceAllUrl(ReferenceBean<?> reference) {
		// Passing nulls skips the explicit and per-service URLs, so only app.reference.all.url can
		// apply.
		setReferenceTargetUrl(reference, null, null);
	}

	/**
	 * 设置服务直连地址（服务提供者全地址）
	 *
	 * @param reference
	 */

	protected void setReferenceTargetUrl(ReferenceBean<?> reference, String service, String targetUrl) {
		// The priority order is the explicit target, then app.reference.<service>.url, then
		// app.reference.all.url. Setting any of them also marks the current thread's RpcContext
		// with rpcProxyInvokeDirectUrlFlag.
		targetUrl = getPropertyValue(targetUrl);
		// 接口配置最高
		if (StringUtils.isNotEmpty(targetUrl)) {
			reference.setUrl(targetUrl);
			RpcContext.getContext().set("rpcProxyInvokeDirectUrlFlag", "true");
			return;
		}

		// 再按配置顺序判定
		String globalUrl = null;
		if (StringUtils.isNotEmpty(service)) {
			globalUrl = ConfigUtils.get("app.reference." + service + ".url");
		}
		if (StringUtils.isEmpty(globalUrl)) {
			globalUrl = ConfigUtils.get("app.reference.all.url", "");
		}

		if (!StringUtils.isEmpty(globalUrl)) {
			reference.setUrl(globalUrl);
			RpcContext.getContext().set("rpcProxyInvokeDirectUrlFlag", "true");
		}

		return;
	}

	protected void setReferenceCallBackClass(ReferenceBean<?> reference, Class<?> callbackClass) {
		// 设置异步回调处理，如果用户没有设置就使用缺省的
		if (null == callbackClass) {
			reference.setCallType(CallTypeEnum.FUTURE.getCallType());
		} else {
			reference.setCallbackclass(callbackClass.getName());
			reference.setCallType(CallTypeEnum.CALLBACK.getCallType());
		}
		// The reference is always made asynchronous; without a callback class, results are
		// delivered as futures.
		reference.setAsync(true);
	}

	/**
	 * 将输入转换为属性值
	 * 
	 * @param value 配置值
	 * @return 对应的配置
	 */
	protected String getPropertyValue(String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		String trimmed = value.trim();
		// Only a fully wrapped value is resolved: "${a.b}" gives the value of property a.b, while
		// "x${a.b}" is returned unchanged and untrimmed.
		if (trimmed.matches(PROPERTY_CONFIG_REGEX)) {
			return ConfigUtils.get(trimmed.substring(2, trimmed.length() - 1));
		}

		return value;
	}

	/**
	 * 对版本号进行处理
	 * 
	 * @param version 版本号
	 * @return 处理结果
	 */
	protected String handleVersion(String version) {
		version = getPropertyValue(version);
		// An empty value falls back to the application version; the literal "null" in any case
		// yields null, so setReferenceVersion leaves the version unset.
		if (StringUtils.isEmpty(version)) {
			return ConfigUtils.getAppVersion();
		}
		if (NULL_VALUE.equalsIgnoreCase(version)) {
			return null;
		}

		return version;
	}

	protected String handleGroup(String group) {
		group = getPropertyValue(group);
		// Follows the same rules as handleVersion, with the application group as the default.
		if (StringUtils.isEmpty(group)) {
			return ConfigUtils.getAppGroup();
		}
		if (NULL_VALUE.equalsIgnoreCase(group)) {
			return null;
		}
		return group;
	}

	/**
	 * Example: global filters ["a","b"] and the class com.X give "a,b,com.X"; with neither input,
	 * the result is an empty string.
	 */
	private String handleFilters(String[] globalFilter, Class<?>[] filters) {
		StringBuffer filtersLists = new StringBuffer();
		int filterCount = 0;
		if (null != globalFilter) {
			for (String filter : globalFilter) {
				if (0 == filterCount) {
					filtersLists.append(filter);
				} else {
					filtersLists.append(",").append(filter);
				}
				filterCount++;
			}
		}

		if (filters != null) {
			for (Class<?> filter : filters) {
				if (0 == filterCount) {
					filtersLists.append(filter.getName());
				} else {
					filtersLists.append(",").append(filter.getName());
				}
				filterCount++;
			}
		}
		return filtersLists.toString();
	}

	/**
	 * 获取有效的RefApp配置
	 *
	 * @param expression 配置表达式, group:version:refapp
	 * @return 有效的RefApp
	 */
	protected String getEffectiveExpressionRefApp(String expression) {
		if (StringUtils.isEmpty(expression)) {
			return null;
		}
		String[] parts = expression.split(":");
		// "g:1.0:app" gives "app"; a "*" refapp or any part count other than three gives null.
		String refApp = parts.length == LENGTH ? parts[2] : null;
		return "*".equals(refApp) ? null : refApp;
	}

	/**
	 * 获取有效的表达式配置
	 *
	 * @param invokeExpression 配置表达式, group:version:refapp，多个以,分割
	 * @return 有效的表达式
	 */
	protected String getEffectiveExpressionConfig(String invokeExpression) {
		if (StringUtils.isEmpty(invokeExpression)) {
			return null;
		}
		// Returns the first entry with exactly three parts, untrimmed. Each malformed non-blank
		// entry before it logs a warning that shows the whole input.
		String[] expressions = invokeExpression.split(",");
		for (String expression : expressions) {
			if (null == expression || expression.trim().isEmpty()) {
				continue;
			}
			String[] parts = expression.trim().split(":");
			if (parts.length == LENGTH) {
				return expression;
			}
			logger.warn("Incorrect service subscription expression, invokeExpression = {}", invokeExpression);
		}

		return null;
	}

	/**
	 * 构建服务订阅URL
	 *
	 * @param expression 表达式
	 * @return 有效的URL，null 表示表达式非法
	 */
	protected URL buildURL(String expression) {
		if (null == expression || expression.trim().isEmpty()) {
			return null;
		}
		// String.split drops trailing empty parts, so "g:1.0:" yields two parts and is rejected
		// here.
		String[] parts = expression.split(":");
		if (parts.length != LENGTH) {
			logger.warn("Incorrect service subscription expression, invokeExpression = {}", expression);
			return null;
		}

		// A wildcard interface subscribes to every service that matches the group, version and
		// refapp.
		return buildURL("*", parts[0], parts[1], parts[2]);
	}

	/**
	 * 构建订阅URL
	 *
	 * @param interfaceName 接口名
	 * @param group         分组
	 * @param version       版本
	 * @param refapp        被调用应用
	 * @return URL
	 */
	protected URL buildURL(String interfaceName, String group, String version, String refapp) {
		// The protocol, local host and port 0 only identify this consumer to the registry; the
		// parameters carry the filter.
		URL url = new URL("admin", NetUtils.getLocalHost(), 0, "");
		url = url.addParameter("interface", interfaceName);
		url = url.addParameter("group", group);
		url = url.addParameter("version", version);
		// Refapp is optional, so an empty one leaves the URL unrestricted by application.
		if (StringUtils.isNotEmpty(refapp)) {
			url = url.addParameter("refapp", refapp);
		}
		url = url.addParameter("category", ALL_CATEGORIES);
		url = url.addParameter("classifier", "*");
		return url;
	}

	protected synchronized void waitUntilSubscribeEnded() {
		// Synchronized so that concurrent callers wait for the first one; after it finishes,
		// isAsyncTaskAllDone makes later calls return at once.
		if (null == futures || futures.isEmpty() || isAsyncTaskAllDone.get()) {
			return;
		}
		futures.entrySet().stream().forEach(future -> {
			try {
				// Each failure or interruption is logged and skipped, so one broken subscription
				// does not stop waiting for the rest.
				future.getValue().get();
			} catch (Exception e) {
				logger.warn("Exception during get subscribe " + future.getKey() + " result. " + e.getMessage());
			}
		});
		isAsyncTaskAllDone.set(true);
		if (null != executorService) {
			// The executor is shut down only after every future has been awaited; no new
			// subscription tasks can be submitted afterwards.
			executorService.shutdown();
		}
	}

	/**
	 * The message is the concatenated method info, the warning text, and then entries like "svc"
	 * is split to [a,b], appended without a separator between entries.
	 */
	protected void logSplitServiceWarn(Map<String, Set<String>> splitService, String... methodInfo) {
		if (!logger.isWarnEnabled()) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (String mInfo : methodInfo) {
			builder.append(mInfo);
		}
		builder.append(" get providers has split services, the method will only return original providers."
				+ " please pay attention to use the result. ");
		splitService.entrySet().stream().forEach(entry -> {
			builder.append("\"").append(entry.getKey()).append("\"").append(" is split to [")
					.append(entry.getValue().stream().collect(Collectors.joining(",")))
					.append("]");
		});

		logger.warn(builder.toString());
	}

	protected boolean isSplitService(URL url) {
		// Split services are recognised solely by the presence of a realInterface URL parameter.
		return url.hasParameter("realInterface");
	}

	/**
	 * Example: ("Svc","1.0","g") gives "g/Svc:1.0"; an empty group or version drops its separator,
	 * giving "Svc".
	 */
	protected String getServiceKey(String service, String version, String group) {
		StringBuilder buf = new StringBuilder();
		if (group != null && group.length() > 0) {
			buf.append(group).append("/");
		}
		buf.append(service);
		if (version != null && version.length() > 0) {
			buf.append(":").append(version);
		}
		return buf.toString();
	}

	/**
	 * Reverses getServiceKey: "g/Svc:1.0" gives "Svc". The text before the first slash and after
	 * the last colon is removed.
	 */
	protected String getInterface(String serviceKey) {
		if (serviceKey == null || serviceKey.length() <= 0) {
			return serviceKey;
		}
		int i = serviceKey.indexOf('/');
		if (i >= 0) {
			serviceKey = serviceKey.substring(i + 1);
		}
		i = serviceKey.lastIndexOf(':');
		if (i >= 0) {
			serviceKey = serviceKey.substring(0, i);
		}
		return serviceKey;
	}

	protected String getGroup(String serviceKey) {

		if (serviceKey != null && serviceKey.length() > 0) {
			int i = serviceKey.indexOf('/');
			if (i >= 0) {
				// "g/Svc:1.0" gives "g"; a key without a slash has no group and yields null.
				return serviceKey.substring(0, i);
			}
		}
		return null;
	}

	protected String getVersion(String serviceKey) {
		if (serviceKey != null && serviceKey.length() > 0) {
			// Takes the text after the last colon, so "g/Svc:1.0" gives "1.0" and "Svc" gives
			// null.
			int i = serviceKey.lastIndexOf(':');
			if (i >= 0) {
				return serviceKey.substring(i + 1);
			}
		}
		return null;
	}

}
