/*
 * Static entry points that fetch the current RegisterBootstrap from RegisterContext and forward
 * the call to its Registry. Every method checks both for null and silently does nothing, or
 * returns null in build, when either is missing. Calls made before the bootstrap is running are
 * therefore lost rather than queued.
 */
package com.wellebex.jrescloud.registry.util;

import com.wellebex.jrescloud.registry.RegisterBootstrap;
import com.wellebex.jrescloud.registry.api.NotifyListener;
import com.wellebex.jrescloud.registry.api.Registry;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.RegisterContext;
import com.wellebex.jrescloud.registry.entity.URL;

public class RegisterUtils {

    /**
     * Builds the base provider URL from the bootstrap's register and app configs; it carries host,
     * port and application fields but no API paths.
     */
    public static URL build() {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (bootstrap != null) {
            RegisterConfig registerConfig = bootstrap.getRegisterConfig();
            AppConfig appConfig = bootstrap.getAppConfig();
            return URLBuilder.build(registerConfig, appConfig);
        }
        return null;
    }

    /**
     * Forwards to Registry.register, whereas registerUrl forwards to Registry.registerUrl.
     */
    @Deprecated
    public static void register(URL url) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (bootstrap != null) {
            Registry registry = bootstrap.getRegistry();
            if (registry != null) {
                registry.register(url);
            }
        }
    }

    /**
     * Has the same guards as register, written as an early return, but calls Registry.registerUrl.
     */
    public static void registerUrl(URL url) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (null == bootstrap) {
            return;
        }
        Registry registry = bootstrap.getRegistry();
        if (registry != null) {
            registry.registerUrl(url);
        }
    }

    @Deprecated
    public static void unregister(URL url) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (bootstrap != null) {
            Registry registry = bootstrap.getRegistry();
            if (registry != null) {
                registry.unregister(url);
            }
        }
    }

    /**
     * Mirrors registerUrl, calling Registry.unregisterUrl.
     */
    public static void unregisterUrl(URL url) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (null == bootstrap) {
            return;
        }
        Registry registry = bootstrap.getRegistry();
        if (registry != null) {
            registry.unregisterUrl(url);
        }
    }

    /**
     * The listener reaches the registry only if a bootstrap and a registry already exist;
     * otherwise the subscription is dropped with no error.
     */
    public static void subscribe(URL url, NotifyListener listener) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (bootstrap != null) {
            Registry registry = bootstrap.getRegistry();
            if (registry != null) {
                registry.subscribe(url, listener);
            }
        }
    }

    /**
     * Passes the URL and listener unchanged to Registry.unsubscribe, under the same guards as
     * subscribe.
     */
    public static void unsubscribe(URL url, NotifyListener listener) {
        RegisterBootstrap bootstrap = RegisterContext.getBootstrap();
        if (bootstrap != null) {
            Registry registry = bootstrap.getRegistry();
            if (registry != null) {
                registry.unsubscribe(url, listener);
            }
        }
    }
}
