/*
 * Creates Dubbo providers and consumer proxies in code from the application, registry, protocol,
 * provider and consumer settings passed to the constructor. proxyService exports and registers a
 * ServiceBean at once. getProxy and the two generic-call methods build ReferenceBeans on first use
 * and cache them in one shared map, keyed by their arguments, so repeated calls reuse one proxy.
 * destroy unexports every recorded service and destroys every cached reference.
 */
package com.wellebex.jrescloud.rpc.def.proxy;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.config.spring.ServiceBean;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.alibaba.fastjson.JSON;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.parameter.T3InvokeParam;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exports services and builds references by code (no annotations), and makes generic calls by
 * function id. Services exported here are registered at once.
 */
public class RpcProxyFactoryImpl extends AbstractRpcProxyFactory implements IRpcProxyFactory {

	/**
	 * Keyed by each bean's unique service name; a later export with the same name replaces the
	 * entry.
	 */
	private final Map<String, ServiceBean<?>> services = new ConcurrentHashMap<>();

	/**
	 * Shared by getProxy and genericReference; the "generic/" prefix keeps their keys apart.
	 */
	private final Map<String, ReferenceBean<?>> references = new ConcurrentHashMap<>();

	public RpcProxyFactoryImpl(ApplicationConfig application, RegistryConfig registry, ProtocolConfig protocol,
							   ProviderConfig provider, ConsumerConfig consumer, String[] consumerFilters, String[] providerFilters) {
		this.application = application;
		this.registry = registry;
		this.protocol = protocol;
		this.provider = provider;
		this.consumer = consumer;
		this.consumerFilters = consumerFilters;
		this.providerFilters = providerFilters;
	}

	@Override
	public <T> void proxyService(T impl, Class<T> interfaceClass, Class<?>[] filters) {
		CloudService cloudService = interfaceClass.getAnnotation(CloudService.class);
		ServiceBean<T> service = new ServiceBean<>(cloudService);
		service.setInterface(interfaceClass);
		service.setRef(impl);
		service.setApplication(application);
		service.setRegistry(registry);
		service.setProtocol(protocol);
		service.setProvider(provider);
		String group = handleGroup(null == cloudService ? null : cloudService.group());
		if (StringUtils.isNotEmpty(group)) {
			service.setGroup(group);
		}
		String version = handleVersion(null == cloudService ? null : cloudService.version());
		if (StringUtils.isNotEmpty(version)) {
			service.setVersion(version);
		}
		service.setFilters(getProviderFilterListString(filters));
		// The service is published to the registry straight after export, and recorded only after
		// both succeed.
		service.export();
		service.register();
		services.put(service.getUniqueServiceName(), service);
	}

	/**
	 * A proxy of a remote service. Empty group and version fall back to the application's;
	 * a "${key}" value is read from the configuration; an empty target url means the registry
	 * (or {@code app.reference.all.url}). With a callback class the calls are asynchronous and
	 * their results go to that {@link com.wellebex.jrescloud.rpc.callback.ResponseCallback}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getProxy(Class<T> interfaceClass, String group, String version, String refapp, String targetUrl,
						  Integer timeout, Class<?> callbackClass, Class<?>[] filters) {
		// Every argument except filters is part of the key, with nulls written as "null". Two
		// calls that differ only in filters therefore share the reference built by the first.
		String key = interfaceClass.getName() + "/" + group + "/" + version + "/" + refapp + "/" + targetUrl + "/"
				+ timeout + "/" + (null == callbackClass ? "" : callbackClass.getName());
		// computeIfAbsent builds at most one ReferenceBean per key, even when first calls overlap.
		ReferenceBean<?> reference = references.computeIfAbsent(key, k -> {
			ReferenceBean<T> ref = new ReferenceBean<>();
			ref.setInterface(interfaceClass);
			ref.setApplication(application);
			ref.setRegistry(registry);
			ref.setConsumer(consumer);
			setReferenceGroup(ref, group);
			setReferenceVersion(ref, version);
			setReferenceRefapp(ref, refapp);
			setReferenceTargetUrl(ref, null, targetUrl);
			setReferenceTimeout(ref, timeout);
			setReferenceConsumerFilters(ref, filters);
			if (null != callbackClass) {
				setReferenceCallBackClass(ref, callbackClass);
			}
			setReferenceIsInjvm(ref);
			return ref;
		});
		return (T) reference.get();
	}

	@Override
	public IDataset genericInvokeT2(String targetUrl, String service, String group, String version, String functionId,
									IDataset request) {
		// Passes no interface name, so the reference is made under GenericService's name, and
		// passes no timeout.
		GenericService generic = genericReference(null, service, group, version, targetUrl, null);
		// The function id serves as the method name, and the single argument is declared as
		// IDataset.
		return (IDataset) generic.$invoke(functionId, new String[]{IDataset.class.getName()}, new Object[]{request});
	}

	/**
	 * Calls the function (the method named by the function id) with the body; the result is
	 * returned as JSON.
	 */
	@Override
	public String genericInvokeT3(T3InvokeParam param) {
		GenericService generic = genericReference(param.getInterfaceName(), param.getService(), param.getGroup(),
				param.getVersion(), param.getTargetUrl(), param.getTimeout());
		if (null != param.getAttachments()) {
			// Placed in the current thread's RpcContext so they are sent with the $invoke below.
			com.alibaba.dubbo.rpc.RpcContext.getContext().getAttachments().putAll(param.getAttachments());
		}
		Object body = param.getBody();
		String[] types;
		Object[] args;
		// A null body makes a call with no arguments.
		if (null == body) {
			types = new String[0];
			args = new Object[0];
		} else {
			types = new String[]{parameterType(param.getInterfaceName(), param.getFunctionId(), body)};
			args = new Object[]{body};
		}
		Object result = generic.$invoke(param.getFunctionId(), types, args);
		// Null and String results are returned unchanged; anything else is serialized, so a map
		// {a=1} becomes {"a":1}.
		return null == result || result instanceof String ? (String) result : JSON.toJSONString(result);
	}

	private static String parameterType(String interfaceName, String functionId, Object body) {
		try {
			// The class is loaded without being initialized. The first public method named by the
			// function id with one parameter gives the declared type. If loading fails or no such
			// method exists, the body's runtime class is used, for example java.util.HashMap for a
			// map body.
			Class<?> type = Class.forName(interfaceName, false, Thread.currentThread().getContextClassLoader());
			for (Method method : type.getMethods()) {
				if (method.getName().equals(functionId) && method.getParameterCount() == 1) {
					return method.getParameterTypes()[0].getName();
				}
			}
		} catch (Exception e) {
			logger.debug("Interface {} is not on the classpath: {}", interfaceName, e.getMessage());
		}
		return body.getClass().getName();
	}

	private GenericService genericReference(String interfaceName, String service, String group, String version,
											String targetUrl, Integer timeout) {
		String key = "generic/" + interfaceName + "/" + service + "/" + group + "/" + version + "/" + targetUrl + "/" + timeout;
		ReferenceBean<?> reference = references.computeIfAbsent(key, k -> {
			ReferenceBean<GenericService> ref = new ReferenceBean<>();
			// An empty interface name gives a pure generic reference under GenericService's name.
			ref.setInterface(StringUtils.isEmpty(interfaceName) ? GenericService.class.getName() : interfaceName);
			ref.setGeneric(true);
			ref.setApplication(application);
			ref.setRegistry(registry);
			ref.setConsumer(consumer);
			ref.setService(service);
			setReferenceGroup(ref, group);
			setReferenceVersion(ref, version);
			setReferenceTargetUrl(ref, service, targetUrl);
			setReferenceTimeout(ref, timeout);
			return ref;
		});
		return (GenericService) reference.get();
	}

	public void destroy() {
		// Entries stay in both maps after destroy.
		services.values().forEach(ServiceBean::unexport);
		references.values().forEach(ReferenceBean::destroy);
	}
}
