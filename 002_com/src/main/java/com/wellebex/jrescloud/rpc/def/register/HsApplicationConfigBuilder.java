/*
 * Fluent builder for HsApplicationConfig. Each setter stores one field and returns the same
 * builder so calls can be chained, and build passes all nine fields to the constructor.
 */
package com.wellebex.jrescloud.rpc.def.register;

public class HsApplicationConfigBuilder {
	private String version;
	private String group;
	private String application;
	private String protocol;
	private String host;
	private String port;
	private String partition;
	private String jresVersion;
	private String pid;

	public HsApplicationConfigBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	public HsApplicationConfigBuilder setGroup(String group) {
		this.group = group;
		return this;
	}

	public HsApplicationConfigBuilder setApplication(String application) {
		this.application = application;
		return this;
	}

	public HsApplicationConfigBuilder setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public HsApplicationConfigBuilder setHost(String host) {
		this.host = host;
		return this;
	}

	public HsApplicationConfigBuilder setPort(String port) {
		this.port = port;
		return this;
	}

	public HsApplicationConfigBuilder setPartition(String partition) {
		this.partition = partition;
		return this;
	}

	public HsApplicationConfigBuilder setJresVersion(String jresVersion) {
		this.jresVersion = jresVersion;
		return this;
	}

	public HsApplicationConfigBuilder setPid(String pid) {
		this.pid = pid;
		return this;
	}

	/**
	 * Unset fields reach the config as null. If protocol, host, port, application, group or
	 * version is among them, the config's toString returns an empty string. Each call creates a
	 * new config from the builder's current values.
	 */
	public HsApplicationConfig build() {
		return new HsApplicationConfig(version, group, application, protocol, host, port, partition, jresVersion, pid);
	}
}
