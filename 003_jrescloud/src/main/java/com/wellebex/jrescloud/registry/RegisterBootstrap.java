/*
 * Drives registration of an application's scanned URLs with a registry. The constructor wraps the
 * given properties in a RegisterConfig. If that config is enabled, start loads an AppConfig, gets
 * a Registry from the factory and scans for URLs grouped by key. It then hands those URLs to a
 * background thread for registration and attaches the rule listeners. The loader, factory and
 * scanner come from ExtensionLoader adaptive extensions and can be replaced through setters before
 * start is called.
 */
package com.wellebex.jrescloud.registry;

import com.wellebex.jrescloud.common.extension.ExtensionLoader;
import com.wellebex.jrescloud.registry.api.AppConfigLoader;
import com.wellebex.jrescloud.registry.api.ContextScanner;
import com.wellebex.jrescloud.registry.api.Registry;
import com.wellebex.jrescloud.registry.api.RegistryFactory;
import com.wellebex.jrescloud.registry.api.RuleListener;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.RegisterContext;
import com.wellebex.jrescloud.registry.entity.URL;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterBootstrap {
    private static final Logger logger = LoggerFactory.getLogger(RegisterBootstrap.class);

    /**
     * The three extensions below and the listener list are fetched from ExtensionLoader when the
     * object is created, before the constructor body runs.
     */
    private AppConfigLoader appConfigLoader = ExtensionLoader.getExtensionLoader(AppConfigLoader.class).getAdaptiveExtension();
    private RegistryFactory registryFactory = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension();
    private ContextScanner contextScanner = ExtensionLoader.getExtensionLoader(ContextScanner.class).getAdaptiveExtension();
    /**
     * Package-private and with no setter, unlike the fields around it; start hands it to the
     * registry after registration has been launched.
     */
    List<RuleListener> listeners = ExtensionLoader.getExtensionLoader(RuleListener.class).getActivateExtension();

    private RegisterConfig registerConfig;
    private AppConfig appConfig;
    private Registry registry;

    public RegisterBootstrap(Map<String, Object> properties) {
        registerConfig = new RegisterConfig(properties);
    }

    public void start() {
        if (registerConfig.isEnable()) {
            // The AppConfig must be loaded first, since both the factory and the scanner take it
            // as an argument.
            appConfig = appConfigLoader.load(registerConfig);
            registry = registryFactory.getRegistry(registerConfig, appConfig);
            Map<String, List<URL>> registerUrlsMap = contextScanner.scan(registerConfig, appConfig);

            // register the scanned urls asynchronously
            if (registerUrlsMap != null && !registerUrlsMap.isEmpty()) {
                // start returns without waiting for this thread, so rule listeners can be attached
                // and the bootstrap published before any URL is registered.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        registry.registerUrl(registerUrlsMap);
                    }
                });
                thread.start();
            }

            registry.addRuleListener(listeners);
            RegisterContext.setBootstrap(this);
        } else {
            // When disabled, appConfig and registry stay null and RegisterContext is not given
            // this bootstrap.
            logger.info("Registry component not open!");
        }
    }

    public AppConfigLoader getAppConfigLoader() {
        return appConfigLoader;
    }

    public void setAppConfigLoader(AppConfigLoader appConfigLoader) {
        this.appConfigLoader = appConfigLoader;
    }

    public RegistryFactory getRegistryFactory() {
        return registryFactory;
    }

    public void setRegistryFactory(RegistryFactory registryFactory) {
        this.registryFactory = registryFactory;
    }

    public ContextScanner getContextScanner() {
        return contextScanner;
    }

    public void setContextScanner(ContextScanner contextScanner) {
        this.contextScanner = contextScanner;
    }

    public RegisterConfig getRegisterConfig() {
        return registerConfig;
    }

    public void setRegisterConfig(RegisterConfig registerConfig) {
        this.registerConfig = registerConfig;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
