package com.wellebex.jrescloud.common.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The framework's static view of the application's configuration: the Spring
 * {@link Environment} once {@code CloudBootstrapConfiguration} (an application context
 * initializer) or this class, as a configuration bean, has been handed it; before that, the JVM
 * system properties. The switches behind the named methods are ordinary property keys.
 */
@Configuration(proxyBeanMethods = false)
public class ConfigUtils implements EnvironmentAware {

    private static final DefaultConversionService CONVERSION = new DefaultConversionService();

    private static volatile Environment environment;

    @Override
    public void setEnvironment(Environment env) {
        setEnv(env);
    }

    public static void setEnv(Environment env) {
        environment = env;
    }

    public static String get(String key) {
        Environment env = environment;
        return env != null ? env.getProperty(key) : System.getProperty(key);
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public static <T> T get(String key, Class<T> type) {
        return get(key, type, null);
    }

    /**
     * The value converted to the type; the default when the key is unset or blank.
     */
    public static <T> T get(String key, Class<T> type, T defaultValue) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return CONVERSION.convert(value.trim(), type);
    }

    public static boolean isEnable(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    /**
     * Every property whose name starts with "prefix.", keyed by the rest of the name.
     */
    public static Map<String, Object> getPropertyMapByPrefix(String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        String start = prefix.endsWith(".") ? prefix : prefix + ".";
        Environment env = environment;
        if (env instanceof ConfigurableEnvironment) {
            for (PropertySource<?> source : ((ConfigurableEnvironment) env).getPropertySources()) {
                if (!(source instanceof EnumerablePropertySource)) {
                    continue;
                }
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    if (name.startsWith(start) && name.length() > start.length()) {
                        result.putIfAbsent(name.substring(start.length()), env.getProperty(name));
                    }
                }
            }
        } else {
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith(start) && name.length() > start.length()) {
                    result.put(name.substring(start.length()), System.getProperty(name));
                }
            }
        }
        return result;
    }

    public static String getAppName() {
        return get("app.name");
    }

    public static String getAppGroup() {
        return get("app.group");
    }

    public static String getAppVersion() {
        return get("app.version");
    }

    public static String getAppOwner() {
        return get("app.owner");
    }

    /**
     * This process's id (written into each registered HTTP provider URL).
     */
    public static long getPid() {
        return ProcessHandle.current().pid();
    }

    /**
     * The port the web server bound (local.server.port, set once it runs), else server.port,
     * else 8080.
     */
    public static String getServerPort() {
        return get("local.server.port", get("server.port", "8080"));
    }

    public static String getProtocolPort() {
        return get("rpc.protocol.port");
    }

    public static String getServletContextPath() {
        return get("server.servlet.context-path", "/");
    }

    public static String getServerClientUniqueKey() {
        return get("rpc.consumer.client.uniqueKey");
    }

    public static int getExportBatchMaxThreads() {
        return get("rpc.start.async.export.threads", Integer.class, Runtime.getRuntime().availableProcessors());
    }

    public static long getRuleAutoCheckInterval() {
        return get("rpc.rule.autocheck.interval", Long.class, 60000L);
    }

    public static boolean isPartitionEnabled() {
        return isEnable("rpc.consumer.router.enable", false);
    }

    public static boolean isReadWriteEnabled() {
        return isEnable("rpc.consumer.readwrite.enable", false);
    }

    public static boolean isCanaryEnabled() {
        return isEnable("rpc.consumer.canary.enable", false);
    }

    public static boolean isRpcForceRemote() {
        return isEnable("rpc.consumer.force.remote", false);
    }

    public static boolean isRpcMonitorEnable() {
        return isEnable("rpc.monitor.enable", false);
    }

    public static boolean isRuleMonitorEnabled() {
        return isEnable("rpc.rule.monitor.enable", true);
    }

    public static boolean isRuleAutoCheckEnabled() {
        return isEnable("rpc.rule.autocheck.enable", true);
    }

    public static boolean isRuleTriggerRecoverEnabled() {
        return isEnable("rpc.rule.trigger.recover.enable", false);
    }

    public static boolean isRpcAuthEnabled() {
        return isEnable("rpc.auth.enable", false);
    }

    public static boolean isRpcExtThreadPoolEnable() {
        return isEnable("rpc.protocol.extthreadpool.enable", false);
    }

    public static boolean isDefaultValidation() {
        return isEnable("rpc.validation.enable", true);
    }

    public static boolean isRpcValidationExceptionLogAsBiz() {
        return isEnable("rpc.validation.exception.logAsBiz", false);
    }

    public static boolean isCamelCaseEnabled() {
        return isEnable("rpc.protocol.camelcase", false);
    }

    public static boolean isProviderT2PackTypeDs() {
        return "ds".equalsIgnoreCase(get("rpc.provider.t2.packType"));
    }

    public static boolean isBodyCharsetEnable() {
        return isEnable("rpc.protocol.body.charset.enable", false);
    }

    public static Boolean isTraceLog() {
        return isEnable("rpc.trace.log", false);
    }

    public static boolean isAllowedRpcTraceDebug() {
        return isEnable("rpc.trace.debug.enable", false);
    }

    public static boolean isPrometheusEnabled() {
        return isEnable("hs.monitor.prometheus.enable", false);
    }
}
