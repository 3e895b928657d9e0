package com.wellebex.jrescloud.rpc.def.router.functional;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

/**
 * "default" is the extension used when no name is given. Implementations return the given list, or
 * a new, possibly empty, filtered list.
 */
@SPI("default")
public interface FunctionalSelector {

    /**
     * this function will choice the matching function id based on input invokers
     *
     * @param invokers   the invokers waiting for choice
     * @param url        the consumer url
     * @return the matched invokers
     */
    <T> List<Invoker<T>> doFunctionalSelect(List<Invoker<T>> invokers, URL url, Invocation invocation);

}
