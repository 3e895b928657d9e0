package com.alibaba.dubbo.config.support;

import com.wellebex.jrescloud.common.util.ConfigUtils;

/**
 * Creates the named handler chains and tells whether start-up work runs on chain threads
 * ({@code rpc.start.async.enable}) and whether a chain's start waits for it
 * ({@code rpc.start.async.sync.<chainName>}).
 */
public class SpringHandlerChainBuilder {

    private static final SpringHandlerChainBuilder INSTANCE = new SpringHandlerChainBuilder();

    private SpringHandlerChainBuilder() {
    }

    public static SpringHandlerChainBuilder getInstance() {
        return INSTANCE;
    }

    public SpringHandlerChain<Object> createChain(String chainName) {
        SpringHandlerChain<Object> chain = new SpringHandlerChain<>(chainName);
        GlobalSpringHandlerChainCache.putChain(chainName, chain);
        return chain;
    }

    public boolean isAsyncEnable() {
        return ConfigUtils.get("rpc.start.async.enable", Boolean.class, false);
    }

    public boolean isChainSync(String chainName) {
        return ConfigUtils.get("rpc.start.async.sync." + chainName, Boolean.class, false);
    }
}
