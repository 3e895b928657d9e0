/*
 * Wraps a SpringHandlerChain as a single step, so one chain can run inside another and return the
 * nested chain's map.
 */
package com.alibaba.dubbo.config.support.handler;

import com.alibaba.dubbo.config.support.SpringHandler;
import com.alibaba.dubbo.config.support.SpringHandlerChain;

import java.util.Map;

public class DefaultChainHandler<T> extends SpringHandler<Map<String,T>> {

    private SpringHandlerChain<T> destChain;

    public DefaultChainHandler(SpringHandlerChain<T> handler) {
        this.destChain = handler;
    }

    @Override
    protected Map<String, T> process() throws Exception{
        // Blocks until the nested chain's threads finish.
        return destChain.get();
    }
}
