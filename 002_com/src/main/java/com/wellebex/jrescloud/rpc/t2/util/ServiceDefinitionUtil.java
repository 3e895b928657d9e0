package com.wellebex.jrescloud.rpc.t2.util;

import com.alibaba.dubbo.common.URL;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudFunctionParam;
import com.wellebex.jrescloud.rpc.def.remoting.PassThroughObj;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service definitions built from the {@link CloudFunction} methods of the service interfaces.
 * The T2/T3 protocols register the interfaces they export (provider definitions, looked up by the
 * function id of an incoming request) and refer (consumer definitions, looked up by the function id
 * of a response).
 */
public class ServiceDefinitionUtil {

	/** Turns on the compress flag (attribute 43) of outgoing T3 events. */
	public static final String T2_COMPRESS_KEY = "rpc.protocol.t2.compress";

	private static final Map<String, ServiceDefinition> PROVIDER_DEFINITIONS = new ConcurrentHashMap<String, ServiceDefinition>();
	private static final Map<String, ServiceDefinition> CONSUMER_DEFINITIONS = new ConcurrentHashMap<String, ServiceDefinition>();
	private static final Map<String, ServiceDefinition> METHOD_DEFINITIONS = new ConcurrentHashMap<String, ServiceDefinition>();

	/** The provider definition serving functionId (and serviceId, when both sides name one). */
	public static ServiceDefinition getServiceDefinition(String serviceId, String functionId) {
		return find(PROVIDER_DEFINITIONS, serviceId, functionId);
	}

	/** The consumer definition of a referred function, used to read its response. */
	public static ServiceDefinition getConsumerServiceDefinition(String serviceId, String functionId) {
		return find(CONSUMER_DEFINITIONS, serviceId, functionId);
	}

	/** The definition of an interface method; the function id is empty without @CloudFunction. */
	public static ServiceDefinition getServiceDefinition(Method method, String uniqueId) {
		if (method == null) {
			return null;
		}
		String key = method.toGenericString() + "#" + (uniqueId == null ? "" : uniqueId);
		ServiceDefinition def = METHOD_DEFINITIONS.get(key);
		if (def == null) {
			def = build(method, null);
			METHOD_DEFINITIONS.put(key, def);
		}
		return def;
	}

	public static Boolean getT2Compress() {
		return ConfigUtils.get(T2_COMPRESS_KEY, Boolean.class, Boolean.FALSE);
	}

	/**
	 * Registers the functions of an exported interface. Group and version fall back to the
	 * application's, as the invocation does when it reads them back.
	 */
	public static void registerProvider(Class<?> serviceInterface, URL url) {
		for (Method method : serviceInterface.getMethods()) {
			ServiceDefinition def = build(method, url);
			if (!StringUtils.isEmpty(def.getFunctionId())) {
				PROVIDER_DEFINITIONS.put(def.getFunctionId(), def);
			}
		}
	}

	/** Registers the functions of a referred interface. */
	public static void registerConsumer(Class<?> serviceInterface, URL url) {
		for (Method method : serviceInterface.getMethods()) {
			ServiceDefinition def = build(method, url);
			if (!StringUtils.isEmpty(def.getFunctionId())) {
				CONSUMER_DEFINITIONS.put(def.getFunctionId(), def);
			}
		}
	}

	/** The group, version and path under which a provider definition's service is exported. */
	public static String[] getServiceKey(URL url) {
		return new String[] { groupOf(url), versionOf(url), url.getPath() };
	}

	private static ServiceDefinition find(Map<String, ServiceDefinition> definitions, String serviceId,
			String functionId) {
		if (functionId == null) {
			return null;
		}
		ServiceDefinition def = definitions.get(functionId);
		if (def != null && !StringUtils.isEmpty(serviceId) && !StringUtils.isEmpty(def.getServiceId())
				&& !serviceId.equals(def.getServiceId())) {
			return null;
		}
		return def;
	}

	private static ServiceDefinition build(Method method, URL url) {
		ServiceDefinition def = new ServiceDefinition();
		CloudFunction function = method.getAnnotation(CloudFunction.class);
		if (function != null) {
			def.setFunctionId(!StringUtils.isEmpty(function.functionId()) ? function.functionId().trim()
					: StringUtils.isEmpty(function.value()) ? null : function.value().trim());
			def.setDesc(function.desc());
			def.setAsync(function.async());
		}
		def.setServiceMethod(method);
		if (url != null) {
			def.setGroup(groupOf(url));
			def.setVersion(versionOf(url));
			def.setPath(url.getPath());
		}
		List<Parameter> params = new ArrayList<Parameter>();
		java.lang.reflect.Parameter[] declared = method.getParameters();
		for (int i = 0; i < declared.length; i++) {
			CloudFunctionParam named = declared[i].getAnnotation(CloudFunctionParam.class);
			String name = named != null && !StringUtils.isEmpty(named.value()) ? named.value() : declared[i].getName();
			params.add(new Parameter(name, declared[i].getType(), declared[i].getParameterizedType()));
		}
		def.setRequest(new Parameter("request", params));
		List<Parameter> results = void.class.equals(method.getReturnType()) ? Collections.<Parameter>emptyList()
				: Collections.singletonList(new Parameter("result", method.getReturnType(), method.getGenericReturnType()));
		def.setResponse(new Parameter("response", results));
		def.setPassThrough(PassThroughObj.class.equals(method.getReturnType())
				|| (declared.length == 1 && PassThroughObj.class.equals(declared[0].getType())));
		def.setResultDTO(IRpcResultDTO.class.isAssignableFrom(method.getReturnType()));
		return def;
	}

	private static String groupOf(URL url) {
		String group = url.getParameter("group");
		return StringUtils.isEmpty(group) ? ConfigUtils.getAppGroup() : group;
	}

	private static String versionOf(URL url) {
		String version = url.getParameter("version");
		return StringUtils.isEmpty(version) ? ConfigUtils.getAppVersion() : version;
	}
}
