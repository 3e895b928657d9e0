/*
 * Immutable holder for one service provider's registration data, which HsApplicationConfigBuilder
 * also creates. Its toString renders the data as a URL-style string. The getters return the fields
 * exactly as given, with no checks.
 */
package com.wellebex.jrescloud.rpc.def.register;

import com.alibaba.dubbo.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义着服务的提供者主要内容
 * 返回值为定制的URL数据格式
 */
public class HsApplicationConfig {
	/**
	 * Per-instance logger, used only by toString to report which required field is missing.
	 */
	private final Logger logger = LoggerFactory.getLogger(HsApplicationConfig.class);
	private String version;
	private String group;
	private String application;
	private String protocol;
	private String host;
	private String port;
	private String partition;
	private String jresVersion;
	private String pid;

	public HsApplicationConfig(String version, String group, String application, String protocol, String host, String port,
	                           String partition, String jresVersion, String pid) {
		this.version = version;
		this.group = group;
		this.application = application;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.partition = partition;
		this.jresVersion = jresVersion;
		this.pid = pid;
	}

	/**
	 * 规则拼装成字符串URL
	 */
	@Override
	public String toString() {
		// Required fields are checked in the order protocol, host, port, application, group,
		// version. The first empty one is logged and the result is an empty string. jresVersion is
		// not checked, so a null value is written as the text null.
		StringBuilder buf = new StringBuilder();
		if (StringUtils.isEmpty(protocol)) {
			logger.error("Export service information error, the protocol variable is null!");
			return "";
		}
		if (StringUtils.isEmpty(host)) {
			logger.error("Export service information error, the host variable is null!");
			return "";
		}
		if (StringUtils.isEmpty(port)) {
			logger.error("Export service information error, the port variable is null!");
			return "";
		}
		if (StringUtils.isEmpty(application)) {
			logger.error("Export service information error, the application variable is null!");
			return "";
		}
		if (StringUtils.isEmpty(group)) {
			logger.error("Export service information error, the group variable is null!");
			return "";
		}
		if (StringUtils.isEmpty(version)) {
			logger.error("Export service information error, the version variable is null!");
			return "";
		}
		buf.append(protocol);
		buf.append("://");
		buf.append(host);
		buf.append(":");
		buf.append(port);
		// Values are appended as given, with no URL encoding.
		buf.append("?");
		buf.append("group=").append(group);
		buf.append("&application=").append(application);
		buf.append("&version=").append(version);
		buf.append("&jrescloud=").append(jresVersion);
		// partition and pid are appended only when non-empty, after the fixed parameters.
		if (!StringUtils.isEmpty(partition)){
			buf.append("&partition=").append(partition);// 隔离域
		}
		if (!StringUtils.isEmpty(pid)){
			buf.append("&pid=").append(pid);
		}
		return buf.toString();
	}

    public String getVersion() {
        return version;
    }

    public String getGroup() {
        return group;
    }

    public String getApplication() {
        return application;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPartition() {
        return partition;
    }

    public String getJresVersion() {
        return jresVersion;
    }

    public String getPid() {
        return pid;
    }
}
