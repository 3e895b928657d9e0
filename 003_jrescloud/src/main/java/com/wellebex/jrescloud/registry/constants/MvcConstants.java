/*
 * Collects property key strings and a few literal values. The keys fall into application settings,
 * an hs.mvc family, an hs.registry family and hs.registry.iplimit settings with their defaults.
 * The remaining entries are values rather than keys: slash separators, a package prefix to skip,
 * monitor endpoint class names, a listener name and an IP limit label.
 */
package com.wellebex.jrescloud.registry.constants;

import java.util.Arrays;
import java.util.List;

public class MvcConstants {

    // Configurations
    public static final String APP_NAME = "app.name";
    public static final String APP_ALIAS = "app.alias";
    public static final String APP_GROUP = "app.group";
    public static final String APP_VERSION = "app.version";
    /**
     * Two separate registry address keys exist, one under app and one under rpc.
     */
    public static final String APP_REGISTRY_ADDRESS = "app.registry.address";
    public static final String RPC_REGISTRY_ADDRESS = "rpc.registry.address";
    public static final String SERVER_ADDRESS = "server.address";
    public static final String SERVER_PORT = "server.port";
    /**
     * Distinct from server.port two lines above; both keys are defined.
     */
    public static final String APP_SERVER_PORT = "app.server.port";
    public static final String RPC_PROTOCOL_CHARSET = "rpc.protocol.charset";
    public static final String APP_PARTITION = "app.partition";
    public static final String APP_EXTRA_NAME = "app.extra.name";
    public static final String RPC_PROVIDER_URLLOWERCASE = "rpc.provider.urlLowercase";
    public static final String RPC_HTTP_KEEPALIVE = "rpc.http.keepalive";

    // Defaults
    public static final String SPLITTER = "/";

    // mvc path configuration
    public static final String HS_MVC_CONDITION = "hs.mvc.condition";
    public static final String HS_MVC_ENABLE = "hs.mvc.enable";
    /**
     * Its suffix matches the loader key in AppConfigLoader's Adaptive annotation, just as the
     * suffix of HS_MVC_REGISTRY matches the registry key in RegistryFactory's annotation.
     */
    public static final String HS_MVC_LOADER = "hs.mvc.loader";
    public static final String HS_MVC_SCANNER = "hs.mvc.scanner";
    public static final String HS_MVC_SCAN_PACKAGE = "hs.mvc.scanpackage";
    public static final String HS_MVC_REGISTRY = "hs.mvc.registry";
    public static final String HS_MVC_AUTHORITY = "hs.mvc.authority";
    /**
     * basePath keeps a capital P while scanpackage is all lower case, so the exact spelling
     * matters wherever keys are compared case-sensitively.
     */
    public static final String HS_MVC_BASE_PATH = "hs.mvc.basePath";
    public static final String HS_MVC_PERSISTENCE = "hs.mvc.persistence";
    public static final String HS_MVC_PATTERN = "hs.mvc.pattern";

    // registry configuration
    public static final String HS_REGISTRY_PORT = "hs.registry.port";
    /**
     * Each hs.mvc suffix has a same-named counterpart in this hs.registry family, which also adds
     * port and context.
     */
    public static final String HS_REGISTRY_CONTEXT = "hs.registry.context";
    public static final String HS_REGISTRY_CONDITION = "hs.registry.condition";
    public static final String HS_REGISTRY_ENABLE = "hs.registry.enable";
    public static final String HS_REGISTRY_LOADER = "hs.registry.loader";
    public static final String HS_REGISTRY_SCANNER = "hs.registry.scanner";
    public static final String HS_REGISTRY_SCAN_PACKAGE = "hs.registry.scanpackage";
    public static final String HS_REGISTRY_REGISTRY = "hs.registry.registry";
    public static final String HS_REGISTRY_AUTHORITY = "hs.registry.authority";
    public static final String HS_REGISTRY_BASE_PATH = "hs.registry.basePath";
    public static final String HS_REGISTRY_PERSISTENCE = "hs.registry.persistence";
    public static final String HS_REGISTRY_PATTERN = "hs.registry.pattern";

    public static final String SKIP_SCAN_PACKAGE_PREFIX = "org.springframework.boot.autoconfigure.web";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException, while set still replaces an entry.
     */
    public static final List<String> MONITOR_END_POINTS = Arrays.asList(
            "com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorConsumerEndpoint",
            "com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorEndpoint",
            "com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorHealthEndpoint",
            "com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorProviderEndpoint");

    /**
     * Same value as SPLITTER.
     */
    public static final String SLASH = "/";

    public static final String LISTENER_NAME = "webContainerInitListener";

    public static final String IP_LIMIT = "IPLimit";

    public static final String IP_LIMIT_ENABLE_CONFIG = "hs.registry.iplimit.enable";
    public static final String IP_LIMIT_SCAN_INTERVAL = "hs.registry.iplimit.scan.interval";
    public static final String IP_LIMIT_APP_NAME_MATCH_ENABLE_CONFIG = "hs.registry.iplimit.appname.match.enable";
    /**
     * A boxed Integer holding 3000, which lies outside the -128 to 127 range that Integer caches,
     * so == against another Integer 3000 compares references rather than values.
     */
    public static final Integer IP_LIMIT_DEFAULT_SCAN_INTERVAL = 3000;

    public static final String IP_LIMIT_PREFIX = "hs.registry.iplimit.prefix";
    /**
     * Literal default node path for the IP_LIMIT_PREFIX key.
     */
    public static final String IP_LIMIT_DEFAULT_PREFIX = "/config/ipenablerules/v1/default";

    public static final String IP_LIMIT_WHITE_LIST = "hs.registry.iplimit.white.ip.list";

    public static final String IP_LIMIT_IGNORE_CONTEXT_PATH = "hs.registry.iplimit.contextpath.ignore";

}
