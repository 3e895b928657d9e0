/*
 * Turns the request mappings of one named Spring MVC handler-mapping bean into URLs to register,
 * grouped by the controller's class name. scan takes the ApplicationContext from the
 * "hs.registry.context" property. If isScan passes, it reads the handler methods of the bean that
 * getInstanceId names. createOrAppend then drops Spring Boot web and monitor-endpoint classes,
 * keeps classes under the configured scan packages and folds each class's mappings into one URL.
 * Subclasses choose the bean name and may stop the scan with isScan.
 */
package com.wellebex.jrescloud.registry.scanner;

import com.wellebex.jrescloud.registry.api.ContextScanner;
import com.wellebex.jrescloud.registry.constants.MvcConstants;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.URL;
import com.wellebex.jrescloud.registry.util.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public abstract class AbstractSpringContextScanner implements ContextScanner
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractSpringContextScanner.class);

	@Override
	public Map<String, List<URL>> scan(RegisterConfig registerConfig, AppConfig appConfig)
	{
		Map<String, List<URL>> registerUrlsMap = new HashMap<String, List<URL>>();
		// A missing context or an isScan of false gives an empty map, not null.
		ApplicationContext context = (ApplicationContext) registerConfig.getProperty("hs.registry.context");
		if (context != null && isScan(context))
		{
			Map<Object, HandlerMethod> resultMap = getRequestMappingHandlerMapping(context);
			for (Map.Entry<Object, HandlerMethod> entry : resultMap.entrySet())
			{
				// Casting the key assumes the bean maps by RequestMappingInfo.
				RequestMappingInfo requestMappingInfo = (RequestMappingInfo) entry.getKey();
				HandlerMethod handlerMethod = entry.getValue();
				createOrAppend(registerUrlsMap, registerConfig, appConfig, requestMappingInfo, handlerMethod);
			}
		}
		return registerUrlsMap;
	}

	protected boolean isScan(ApplicationContext context)
	{
		return true;
	}

	private Map<Object, HandlerMethod> getRequestMappingHandlerMapping(ApplicationContext context)
	{
		Map<Object, HandlerMethod> resultMap = new HashMap<Object, HandlerMethod>();
		Map<String, AbstractHandlerMethodMapping> impls = context.getBeansOfType(AbstractHandlerMethodMapping.class);
		if (impls != null && impls.size() > 0)
		{
			// Only the bean with this exact name is used; other handler mappings in the context
			// are ignored.
			AbstractHandlerMethodMapping<?> impl = impls.get(getInstanceId());
			if (impl != null)
			{
				resultMap.putAll(impl.getHandlerMethods());
			}
		}
		return resultMap;
	}

	/**
	 * 是否需要跳过扫描
	 * @param interfaceName 扫描的类
	 * @return 是否跳过
	 */
	private boolean isSkipScan(String interfaceName)
	{
		if (interfaceName.startsWith("org.springframework.boot.autoconfigure.web"))
		{
			return true;
		}
		if (MvcConstants.MONITOR_END_POINTS.contains(interfaceName))
		{
			return true;
		}
		return false;
	}

	private void createOrAppend(Map<String, List<URL>> registerUrlsMap, RegisterConfig registerConfig, AppConfig appConfig,
						  RequestMappingInfo requestMappingInfo, HandlerMethod handlerMethod)
	{
		String interfaceName = handlerMethod.getBeanType().getName();
		if (isSkipScan(interfaceName))
		{
			return;
		}
		boolean isTarget = false;
		String[] scanPackages = registerConfig.getScanPackages();
		// The match is by plain prefix, so "com.x" also matches "com.xyz.Foo". When no packages
		// are configured, every class not skipped is kept.
		if (scanPackages != null && scanPackages.length > 0)
		{
			for (String scanPackage : scanPackages)
			{
				if (interfaceName.startsWith(scanPackage))
				{
					isTarget = true;
					break;
				}
			}
		}
		else
		{
			isTarget = true;
		}
		if (isTarget)
		{
			List<URL> urls = registerUrlsMap.get(interfaceName);
			if (urls == null)
			{
				urls = new ArrayList<URL>();
				registerUrlsMap.put(interfaceName, urls);
			}
			// Each class holds at most one URL. For a controller with two mapped methods, the
			// first builds the URL and the second is appended to it.
			if (urls.isEmpty())
			{
				URL url = URLBuilder.build(registerConfig, appConfig, requestMappingInfo, handlerMethod);
				urls.add(url);
			}
			else
			{
				URL url = urls.get(0);
				URLBuilder.append(url, requestMappingInfo, handlerMethod);
			}
		}
	}

	/**
	 * 获取bean实例id
	 * @return 实例id
	 */
	protected abstract String getInstanceId();

}
