/*
 * Collects the identity and network settings of the running application from a RegisterConfig
 * property map. The constructor first runs checkProperties for name, alias, group, version and
 * registry address, then reads server address, ports, charset and optional flags. When
 * server.address is absent, the address comes from getLocalHost, which can fall back to
 * getSocketHost: it connects to a registry entry and reads the local end of that socket. getGsv
 * joins group, exported name and version into one key. Missing values are logged rather than
 * rejected, so most fields may be null after construction.
 */
package com.wellebex.jrescloud.registry.entity;

import com.wellebex.jrescloud.common.boot.CloudConstants;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 暴露服务信息
 */
public class AppConfig {

    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Matches digits only, with no sign or spaces; it gates rpc.http.keepalive, so "30" is kept
     * while "30s" or "-1" are dropped.
     */
    public final static Pattern INT_PATTERN = Pattern.compile("^\\d+$");
    
    /** app.name */
    public static final String APP_NAME = "app.name";

    /** app.alias */
    public static final String APP_ALIAS = "app.alias";

    /** app.group */
    public static final String APP_GROUP = "app.group";

    /** app.version */
    public static final String APP_VERSION = "app.version";

    /** app.registry.address */
    public static final String APP_REGISTRY_ADDRESS = "app.registry.address";

    /** rpc.registry.address */
    public static final String RPC_REGISTRY_ADDRESS = "rpc.registry.address";

    /** server.address */
    public static final String SERVER_ADDRESS = "server.address";

    /** server.port */
    public static final String SERVER_PORT = "server.port";

    /** app.server.port */
    public static final String APP_SERVER_PORT = "app.server.port";

    /** rpc.protocol.charset */
    public static final String RPC_PROTOCOL_CHARSET = "rpc.protocol.charset";

    /** app.partition */
    public static final String APP_PARTITION = "app.partition";

    /** app.extra.name */
    public static final String APP_EXTRA_NAME = "app.extra.name";

    /** rpc.provider.urlLowercase */
    public static final String RPC_PROVIDER_URLLOWERCASE = "rpc.provider.urlLowercase";

    /** rpc.http.keepalive */
    public static final String RPC_HTTP_KEEPALIVE = "rpc.http.keepalive";
    
    /** 服务名称 */
    private String application;

    /** 别名 */
    private String alias;

    /** 分组 */
    private String group;

    /** 版本号 */
    private String version;

    /** 注册中心地址 */
    private String registryAddress;

    /** 服务地址 */
    private String serverAddress;

    /** 服务端口号 */
    private String serverPort;

    /** App服务端口号 */
    private String appServerPort;

    /** 服务端编码 */
    private String protocolCharset;

    /** 分区 */
    private String partition;

    /**
     * When non-empty, replaces application as the name used by getGsv.
     */
    private String extraName;

    /** 大小写 */
    private String urlLowercase;

    /** HTTP心跳 */
    private String keepalive;
    
    /**
     * Every value is cast to String except the two ports, which go through toString so an Integer
     * 8081 or a String "8081" both work; a non-String value under any other key read here throws
     * ClassCastException.
     */
    public AppConfig(RegisterConfig registerConfig) {
        Map<String, Object> properties = registerConfig.getProperties();
        // Must run before the server address is resolved, because getSocketHost reads the
        // registryAddress this call sets.
        checkProperties(properties);
        // Java evaluates the getLocalHost argument before getOrDefault runs, so the host lookup
        // and any fallback connects happen even when server.address is present.
        this.serverAddress = (String)properties.getOrDefault(SERVER_ADDRESS, getLocalHost());
        this.serverPort = properties.getOrDefault(SERVER_PORT, "8080").toString();
        this.appServerPort = properties.getOrDefault(APP_SERVER_PORT, "8080").toString();
        this.protocolCharset = (String)properties.getOrDefault(RPC_PROTOCOL_CHARSET, "UTF-8");
        // partition, extraName and urlLowercase have no default and stay null when absent.
        this.partition = (String)properties.get(APP_PARTITION);
        this.extraName = (String)properties.get(APP_EXTRA_NAME);
        this.urlLowercase = (String)properties.get(RPC_PROVIDER_URLLOWERCASE);
        String keepalive = (String)properties.get(RPC_HTTP_KEEPALIVE);
        // Stored only when it is a non-empty string of digits; otherwise the field stays null.
        if(StringUtils.isNotEmpty(keepalive) && INT_PATTERN.matcher(keepalive).matches()){
            this.keepalive = keepalive;
        }
    }

    /**
     * Resolves this machine's address in up to three steps: the JDK local host lookup, then the
     * local address used to reach a registry, then NetUtils.getLocalHost. Each later step runs
     * only while NetUtils.isInvalidLocalHost still rejects the current value. If the JDK lookup
     * throws, host is null going into that check. A failure in the last step is logged at debug
     * and the earlier value is returned.
     */
    private String getLocalHost() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("获取本地ip失败", e);
            }
        }
        if(NetUtils.isInvalidLocalHost(host)) {
            host = getSocketHost(host);
            try {
                if (NetUtils.isInvalidLocalHost(host)) {
                    host = NetUtils.getLocalHost();
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("如果取出来的ip不符合app.host的条件,遍历本地网卡,取出一个合理的ip失败",
                        e);
                }
            }
        }
        return host;
    }

    private String getSocketHost(String host) {
        if (StringUtils.isEmpty(registryAddress)) {
            return host;
        }
        String[] addresses = CloudConstants.COMMA_SPLIT_PATTERN.split(registryAddress);
        for (String address : addresses) {
            if (!StringUtils.isEmpty(address)) {
                String[] hostAndPort = address.split(":");
                if (null != hostAndPort && hostAndPort.length == 2) {
                    try {
                        Socket socket = new Socket();
                        try {
                            SocketAddress addr = new InetSocketAddress(hostAndPort[0],
                                Integer.parseInt(hostAndPort[1]));
                            socket.connect(addr, 1000);
                            return socket.getLocalAddress().getHostAddress();
                        } finally {
                            try {
                                // Runs in finally on success and failure alike; an error while
                                // closing is only logged at debug, so it cannot replace the
                                // address being returned.
                                socket.close();
                            } catch (Throwable e) {
                                logger.debug(e.getMessage(), e);
                            }
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
            }
        }
        return host;
    }

    /**
     * Missing app.name, app.group, app.version or registry address log a warning and a missing
     * app.alias logs at info; nothing is rejected here.
     */
    private void checkProperties(Map<String, Object> properties) {

        this.application = (String)properties.get(APP_NAME);
        if(StringUtils.isEmpty(application)){
            logger.warn(APP_NAME + " is not setted.");
        }

        this.alias = (String)properties.get(APP_ALIAS);
        if(StringUtils.isEmpty(alias)){
            logger.info(APP_ALIAS + " is not setted.");
        }

        this.group = (String)properties.get(APP_GROUP);
        if(StringUtils.isEmpty(group)){
            logger.warn(APP_GROUP + " is not setted.");
        }

        this.version = (String)properties.get(APP_VERSION);
        if(StringUtils.isEmpty(version)){
            logger.warn(APP_VERSION + " is not setted.");
        }

        // app.registry.address wins; rpc.registry.address is consulted only when the first is null
        // or empty.
        this.registryAddress = (String)properties.get(APP_REGISTRY_ADDRESS);
        if(StringUtils.isEmpty(registryAddress)){
            this.registryAddress = (String)properties.get(RPC_REGISTRY_ADDRESS);
            if (StringUtils.isEmpty(registryAddress)) {
                logger.warn(APP_REGISTRY_ADDRESS + " and " + RPC_REGISTRY_ADDRESS + " is not setted.");
            }
        }
    }

    /**
     * Builds group/name/version, preferring extraName over application. Example: group "g1",
     * application "order", extraName unset, version "1.0" gives "g1/order/1.0"; with group and
     * version null it gives "/order/". Throws IllegalArgumentException only when both names are
     * empty; a null group or version just becomes an empty segment.
     */
    public String getGsv(){
        String exportApplicationName = StringUtils.isNotEmpty(extraName) ? extraName : application;
        if (StringUtils.isEmpty(exportApplicationName)) {
            throw new IllegalArgumentException("The required app.name and app.extra.name are neither set in MVC Register Component!");
        }

        StringBuilder gsv = new StringBuilder();
        gsv.append(null == group ? "" : group).append("/");
        gsv.append(exportApplicationName).append("/");
        gsv.append(null == version ? "" : version);

        return gsv.toString();
    }

    public String getApplication() {
        return this.application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRegistryAddress() {
        return this.registryAddress;
    }

    public void setRegistryAddress(String registryAddress) {
        this.registryAddress = registryAddress;
    }

    /**
     * Holds server.address or the address found by getLocalHost at construction; the setter
     * replaces it without any lookup.
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerPort() {
        return this.serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getAppServerPort() {
        return appServerPort;
    }

    public void setAppServerPort(String appServerPort) {
        this.appServerPort = appServerPort;
    }

    public String getProtocolCharset() {
        return this.protocolCharset;
    }

    public void setProtocolCharset(String protocolCharset) {
        this.protocolCharset = protocolCharset;
    }

    public String getPartition() {
        return this.partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getExtraName() {
        return extraName;
    }

    public void setExtraName(String extraName) {
        this.extraName = extraName;
    }

    public String getUrlLowercase() {
        return this.urlLowercase;
    }

    public void setUrlLowercase(String urlLowercase) {
        this.urlLowercase = urlLowercase;
    }

    /**
     * Null unless rpc.http.keepalive was all digits at construction; the setter below does not
     * repeat that check.
     */
    public String getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(String keepalive) {
        this.keepalive = keepalive;
    }

}
