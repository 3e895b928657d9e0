/*
 * Holds every handler chain in a static map keyed by chain name. Chains enter only through
 * putChain, which SpringHandlerChainBuilder calls when it creates one. Anyone can look a chain up
 * by name with getChain. At start-up, waitAndShutDownApp blocks on each chain in turn, and stops
 * at the first failure, closing the application when it can.
 */
package com.alibaba.dubbo.config.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Every chain created by {@link SpringHandlerChainBuilder}, by name.
 */
public class GlobalSpringHandlerChainCache {

    private static final Log logger = LogFactory.getLog(GlobalSpringHandlerChainCache.class);

    /**
     * Concurrent map. A second chain under the same name replaces the first.
     */
    private static final Map<String, SpringHandlerChain<?>> CHAINS = new ConcurrentHashMap<>();

    private GlobalSpringHandlerChainCache() {
    }

    static void putChain(String chainName, SpringHandlerChain<?> chain) {
        CHAINS.put(chainName, chain);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static SpringHandlerChain getChain(String chainName) {
        return CHAINS.get(chainName);
    }

    /**
     * Waits for every started chain. When one of them failed, the application is closed and
     * false is returned.
     */
    public static boolean waitAndShutDownApp(ApplicationContext applicationContext) {
        // Visits chains in the map's iteration order. A chain added while this loop runs may or
        // may not be waited for.
        for (SpringHandlerChain<?> chain : CHAINS.values()) {
            try {
                // Blocks until the chain finishes. Any exception counts as failure, including
                // interruption.
                chain.get();
            } catch (Exception e) {
                logger.error("Handler chain " + chain.getChainName() + " failed, the application will be closed", e);
                // Only a configurable context can be closed. Otherwise false is still returned and
                // the application stays up.
                if (applicationContext instanceof ConfigurableApplicationContext) {
                    ((ConfigurableApplicationContext) applicationContext).close();
                }
                return false;
            }
        }
        return true;
    }

    public static boolean waitAndShutDownApp(ConfigurableApplicationContext applicationContext) {
        return waitAndShutDownApp((ApplicationContext) applicationContext);
    }
}
