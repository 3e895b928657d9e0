/*
 * Extension point whose implementation, named "default", narrows the provider invokers for one
 * invocation, based on the consumer URL.
 */
package com.wellebex.jrescloud.rpc.def.router.service;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

@SPI("default")
public interface ServiceRedirectSelector {

    <T> List<Invoker<T>> doServiceSelect(List<Invoker<T>> invokers,
                                         URL url,
                                         Invocation invocation);
}
