/*
 * Spring bean definitions and a refresh listener that put the registry-backed rule clients on one
 * shared ZooKeeper connection. zkCurator builds that connection from the registry settings. Each
 * of the three conditional bean methods takes the connection, flags its routing cache as enabled,
 * starts a client under a configured or default prefix, and hands the client's tree cache to
 * ZkNodeStatusListener and ScheduledStatMonitorService for monitoring. The read/write client is
 * not a bean: onApplicationEvent creates it on a context refresh, looks up the same ZkCurator
 * through SpringUtils, and keeps it in a field so later refreshes skip it. Failures inside the
 * start sequences are logged rather than thrown.
 */
package com.wellebex.jrescloud.rpc.def.readwrite;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.router.CanaryCache;
import com.wellebex.jrescloud.rpc.def.router.CanaryClient;
import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterCache;
import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterClient;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectCache;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectClient;
import com.wellebex.jrescloud.rpc.def.stable.ScheduledStatMonitorService;
import com.wellebex.jrescloud.rpc.def.stable.WatchTriggerType;
import com.wellebex.jrescloud.rpc.def.stable.ZkNodeStatusListener;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;

public class ReadWriteAutoConfiguration  implements
        ApplicationListener<ContextRefreshedEvent> {


    private static final Logger log = LoggerFactory
            .getLogger(ReadWriteAutoConfiguration.class);

    private static final String REGISTRY_ADDR = "app.registry.address";

    private static final String REGISTRY_NAME = "rpc.registry.username";

    private static final String REGISTRY_PWD = "rpc.registry.password";

    /**
     * Set only after ReadWriteClient.start returns without an exception, and volatile so a refresh
     * on another thread sees the write. While it is null, each refresh with read/write enabled
     * tries again.
     */
    private volatile ReadWriteClient readWriteClient;

    @Bean
    public ZkCurator zkCurator() {
        // The registry address and credentials are read here for the connection; the other methods
        // read app.registry.address again when they register with ZkNodeStatusListener.
        String registryAddress = ConfigUtils.get(REGISTRY_ADDR);
        String registryUserName = ConfigUtils.get(REGISTRY_NAME);
        String registryPassword = ConfigUtils.get(REGISTRY_PWD);

        // Default session timeout of 300000 ms, used unless a positive timeout is configured.
        int sessionTimeOut = 300 * 1000;

        try {
            int canarySessionTimeout = ConfigUtils.get("rpc.consumer.canary.session.timeout",
                    Integer.class, 0);
            int readWriteSessionTimeout = ConfigUtils.get("rpc.consumer.readwrite.session.timeout",
                    Integer.class, 0);
            // The larger of the two settings wins, because the canary and read/write clients share
            // this one connection. Example: canary 60000 and readwrite 0 gives 60000; both unset
            // (0) keeps 300000.
            int configuredTimeout = Math.max(canarySessionTimeout, readWriteSessionTimeout);
            sessionTimeOut = configuredTimeout > 0 ? configuredTimeout : sessionTimeOut;
        } catch (Exception e) {
            // If either lookup throws, the assignment above is skipped and the 300000 ms default
            // stays, even when the other value was valid.
            log.warn("The canary or readwrite session timeout value is incorrect. Will use default value");
        }
        // Connection timeout 5000 ms, and 3 retries 3000 ms apart. getRetryTime is what
        // onApplicationEvent passes to ReadWriteClient as its reload delay.
        ZkCurator zkCurator = ZkCurator.newBuilder()
                .setConnTimeOut(5000)
                .setSessionTimeOut(sessionTimeOut)
                .setRetries(3)
                .setRetryTime(3000)
                .setUsername(registryUserName)
                .setPwd(registryPassword)
                .setUrl(registryAddress)
                .build();

        return zkCurator;
    }

    @Bean
    @ConditionalOnProperty(value = "rpc.consumer.canary.enable", havingValue = "true")
    public CanaryClient canaryClient(@Autowired ZkCurator zkCurator) {
        // When get returns null, the whole start is skipped; the method falls through to the final
        // warning and returns null.
        CuratorFramework curator = zkCurator.get();
        if (curator != null) {
            log.info("[Canary] Start to initialize CanaryClient...");
            // The cache is flagged enabled before start, so it stays enabled even if start below
            // throws.
            CanaryCache.setEnable(true);
            String configPrefix = ConfigUtils.get("rpc.consumer.canary.prefix");
            // An empty or missing prefix falls back to /v1/default; the functional and redirect
            // clients use the same default.
            configPrefix = StringUtils.isEmpty(configPrefix) ? "/v1/default" : configPrefix;
            CanaryClient canaryClient = new CanaryClient(curator, configPrefix);
            try {
                // An exception from start, registration or monitoring skips the return and falls
                // through to both warnings below.
                canaryClient.start();
                ZkNodeStatusListener listener = ZkNodeStatusListener.getInstance();
                // The curator is registered under the registry address, and the tree cache watch
                // is keyed by that same address.
                listener.registerClient(ConfigUtils.get("app.registry.address"), curator);
                listener.startMonitorTreeCache(ConfigUtils.get("app.registry.address"),
                        canaryClient.getWatchPaths(), WatchTriggerType.TREE_CACHE_CHILD_CHANGE, canaryClient.getTreeCache());
                // Turns on periodic checking with the listener's trigger metadata, after this
                // client's watch has been added to it.
                ScheduledStatMonitorService.getInstance().enableAutoCheck(listener.getTriggerMetaData());
                return canaryClient;
            } catch (Exception e) {
                log.warn("[Canary] 灰度信息初始化失败。", e);
            }
        }
        // Reached both when the curator is null and after a caught start failure, so a failed
        // start logs two warnings.
        log.warn("[Canary] 灰度信息初始化失败。 请检查注册中心zk是否配置正确");
        return null;

    }

    @Bean
    @ConditionalOnProperty(value = "rpc.consumer.router.functional.enable", havingValue = "true")
    public FunctionalRouterClient functionalRouterClient(@Autowired ZkCurator zkCurator) {
        CuratorFramework curator = zkCurator.get();
        if (curator != null) {
            log.info("[Functional Router] Start to initialize FunctionalRouterClient...");
            FunctionalRouterCache.setEnable(true);
            String configPrefix = ConfigUtils.get("rpc.consumer.router.functional.prefix");
            configPrefix = StringUtils.isEmpty(configPrefix) ? "/v1/default" : configPrefix;
            FunctionalRouterClient functionalRouterClient = new FunctionalRouterClient(curator, configPrefix);
            try {
                functionalRouterClient.start();
                ZkNodeStatusListener listener = ZkNodeStatusListener.getInstance();
                listener.registerClient(ConfigUtils.get("app.registry.address"), curator);
                listener.startMonitorTreeCache(ConfigUtils.get("app.registry.address"),
                        functionalRouterClient.getWatchPaths(),
                        WatchTriggerType.TREE_CACHE_CHILD_CHANGE,
                        functionalRouterClient.getTreeCache());
                ScheduledStatMonitorService.getInstance().enableAutoCheck(listener.getTriggerMetaData());
                return functionalRouterClient;
            } catch (Exception e) {
                log.warn("[Functional Router] 指定功能路由信息初始化失败。", e);
            }
        }
        log.warn("[Functional Router] 指定功能路由信息初始化失败。 请检查注册中心zk是否配置正确");
        return null;

    }

    @Bean
    @ConditionalOnProperty(value = "rpc.consumer.router.service.redirect.enable", havingValue = "true")
    public ServiceRedirectClient serviceRedirectClient(@Autowired ZkCurator zkCurator) {
        CuratorFramework curator = zkCurator.get();
        if (curator != null) {
            log.info("[Service Redirect] Start to initialize ServiceRedirectClient...");
            ServiceRedirectCache.setEnable(true);
            String configPrefix = ConfigUtils.get("rpc.consumer.router.service.redirect.prefix");
            configPrefix = StringUtils.isEmpty(configPrefix) ? "/v1/default" : configPrefix;
            ServiceRedirectClient serviceRedirectClient = new ServiceRedirectClient(curator, configPrefix);
            try {
                serviceRedirectClient.start();
                ZkNodeStatusListener listener = ZkNodeStatusListener.getInstance();
                listener.registerClient(ConfigUtils.get("app.registry.address"), curator);
                listener.startMonitorTreeCache(ConfigUtils.get("app.registry.address"),
                        serviceRedirectClient.getWatchPaths(),
                        WatchTriggerType.TREE_CACHE_CHILD_CHANGE,
                        serviceRedirectClient.getTreeCache());
                ScheduledStatMonitorService.getInstance().enableAutoCheck(listener.getTriggerMetaData());
                return serviceRedirectClient;
            } catch (Exception e) {
                log.warn("[Service Redirect] 服务名重定向功能路由信息初始化失败。", e);
            }
        }
        log.warn("[Service Redirect] 服务名重定向功能路由信息初始化失败。 请检查注册中心zk是否配置正确");
        return null;

    }


    /**
     * Runs on every context refresh, and builds and starts a ReadWriteClient once, on the first run
     * where the start succeeds. The
     * client copies ReadWriteCache application names when it is constructed, so names added later
     * are not matched.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        try {
            // When the feature is off, a refresh does no ZooKeeper work. A non-null field means a
            // client has already started.
            if (readWriteClient == null && ConfigUtils.isReadWriteEnabled()) {
                try {
                    // Looked up through SpringUtils, which gives the ZkCurator bean that the
                    // routing clients also receive.
                    ZkCurator zkCurator = SpringUtils.getBean(ZkCurator.class);
                    CuratorFramework curator = zkCurator.get();
                    if (curator != null) {
                        log.info("[ReadWrite] Start to initialize ReadWriteClient!");
                        String prefix = ConfigUtils.get("rpc.provider.readwrite.prefix");
                        // Default rule path /config/readonly/v1/default, used when
                        // rpc.provider.readwrite.prefix is empty or missing.
                        prefix = StringUtils.isEmpty(prefix) ? "/config/readonly/v1/default" : prefix;
                        // The group and version are combined with the ReadWriteCache application
                        // names to form the keys that rule nodes must match. The retry time
                        // becomes the delay before each rule reload.
                        ReadWriteClient client = new ReadWriteClient(curator, prefix, zkCurator.getRetryTime(), ConfigUtils.getAppGroup(), ConfigUtils.getAppVersion());
                        client.start();
                        // Assigned only after start returns, so a start failure leaves the field
                        // null and the next refresh builds a fresh client.
                        readWriteClient = client;
                        ZkNodeStatusListener listener = ZkNodeStatusListener.getInstance();
                        // Registration and monitoring run after the field is set, so an exception
                        // here is logged but the client is not built again.
                        listener.registerClient(ConfigUtils.get("app.registry.address"), curator);
                        listener.startMonitorTreeCache(ConfigUtils.get("app.registry.address"),
                                client.getWatchPaths(), WatchTriggerType.TREE_CACHE_CHILD_CHANGE, client.getTreeCache());
                        ScheduledStatMonitorService.getInstance().enableAutoCheck(listener.getTriggerMetaData());
                        log.info("[ReadWrite] ReadWriteClient initialized!");
                    } else {
                        log.warn("[ReadWrite] Failed to start ReadWriteClient. ZkCurator haven't been initialized.");
                    }
                } catch (Exception e) {
                    // Only the message is logged, not the stack trace.
                    log.warn("[ReadWrite] Failed to start ReadWriteClient. {}", e.getMessage());
                }

            }
        } catch (Exception e) {
        }

    }
}
