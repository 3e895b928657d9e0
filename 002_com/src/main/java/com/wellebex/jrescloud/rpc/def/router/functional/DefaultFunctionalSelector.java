/*
 * Pass-through selector that returns the very list it was given, null included, so no provider is
 * filtered out.
 */
package com.wellebex.jrescloud.rpc.def.router.functional;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

/**
 * 不做过滤，原样返回全部invoker
 */
public class DefaultFunctionalSelector implements FunctionalSelector {

    @Override
    public <T> List<Invoker<T>> doFunctionalSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        return invokers;
    }
}
