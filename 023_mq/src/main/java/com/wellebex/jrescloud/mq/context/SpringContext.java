/*
 * Holds the Spring application context and a few application properties in static fields, so code
 * without injection, such as listener parsing, can reach beans and app metadata. Spring fills the
 * fields through the setters. The static lookups need setApplicationContext to have run first,
 * since until then the context field is null.
 */
package com.wellebex.jrescloud.mq.context;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContext implements ApplicationContextAware {

	private static ApplicationContext	SPRING_CONTEXT;

	public static String				appName;

	public static String				appGroup;

	public static String				appVersion;

	public static String				appPort;

	public static boolean				producerLog;

	static public String getAppInfo() {
		// Joins group, name and version with &, e.g. g&orders&1.0; an unset field appears as the
		// text null.
		return appGroup + '&' + appName + '&' + appVersion;
	}

	public String getAppName() {
		return appName;
	}

	@Value("${app.name}")
	public void setAppName(String appName) {
		SpringContext.appName = appName;
	}

	/**
	 * Defaults to false when the property is absent; the other app properties have no default
	 * value.
	 */
	@Value("${hs.mq.producer.enable:false}")
	public void setProducerLog(boolean flag) {
		SpringContext.producerLog = flag;
	}

	public String getAppGroup() {
		return appGroup;
	}

	@Value("${app.group}")
	public void setAppGroup(String appGroup) {
		SpringContext.appGroup = appGroup;
	}

	public String getAppVersion() {
		return appVersion;
	}

	@Value("${app.version}")
	public void setAppVersion(String appVersion) {
		SpringContext.appVersion = appVersion;
	}

	public String getAppPort() {
		return appPort;
	}

	@Value("${app.server.port}")
	public void setAppPort(String appPort) {
		SpringContext.appPort = appPort;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		SPRING_CONTEXT = context;
	}

	public static <T> Map<String, T> getBeans(Class<T> requiredType) throws BeansException {
		return SPRING_CONTEXT.getBeansOfType(requiredType);
	}

	public static <T> T getBean(String name, Class<T> requiredType) throws BeansException {
		return SPRING_CONTEXT.getBean(name, requiredType);
	}

	public static <T> T getBean(Class<T> requiredType) throws BeansException {
		return SPRING_CONTEXT.getBean(requiredType);
	}

	public static ApplicationContext getContext() {
		return SPRING_CONTEXT;
	}

}
