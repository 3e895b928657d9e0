/*
 * Pass-through ServiceRedirectSelector that returns the same list instance, null included, when
 * redirection is off or does not apply.
 */
package com.wellebex.jrescloud.rpc.def.router.service;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

public class DefaultServiceRedirectSelector implements ServiceRedirectSelector{
    @Override
    public <T> List<Invoker<T>> doServiceSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        return invokers;
    }
}
