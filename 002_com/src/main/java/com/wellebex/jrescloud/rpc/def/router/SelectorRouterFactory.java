package com.wellebex.jrescloud.rpc.def.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.CacheableRouterFactory;
import com.alibaba.dubbo.rpc.cluster.Router;

/**
 * Dubbo RouterFactory "selector": one {@link SelectorRouter} per referenced service (keyed by the
 * consumer URL's service key).
 */
public class SelectorRouterFactory extends CacheableRouterFactory {

    public static final String NAME = "selector";

    @Override
    protected Router createRouter(URL url) {
        return new SelectorRouter(url);
    }
}
