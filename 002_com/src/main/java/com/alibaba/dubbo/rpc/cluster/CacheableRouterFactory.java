/*
 * Keeps one router per service key and leaves building it to subclasses through createRouter.
 */
package com.alibaba.dubbo.rpc.cluster;

import com.alibaba.dubbo.common.URL;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheableRouterFactory implements RouterFactory {

    private ConcurrentHashMap<String, Router> routerMap = new ConcurrentHashMap<>();

    @Override
    public Router getRouter(URL url) {
        // createRouter runs on every call, but only the first router stored under a service key is
        // kept and returned.
        routerMap.putIfAbsent(url.getServiceKey(), createRouter(url));
        return routerMap.get(url.getServiceKey());
    }

    protected abstract Router createRouter(URL url);
}
