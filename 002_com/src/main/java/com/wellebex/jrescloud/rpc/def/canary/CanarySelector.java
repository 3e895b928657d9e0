/*
 * Dubbo extension point for canary routing, defaulting to the extension named default: it answers
 * whether a request is canary-routed, narrows invokers to canary ones, and narrows them to those
 * without rules.
 */
package com.wellebex.jrescloud.rpc.def.canary;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

@SPI("default")
public interface CanarySelector {

	<T> boolean isCanary(List<Invoker<T>> invokers, URL url, Invocation invocation);

	<T> List<Invoker<T>> doCanarySelect(List<Invoker<T>> invokers, URL url, Invocation invocation);

	<T> List<Invoker<T>> selectNoRulesInvoker(List<Invoker<T>> invokers, URL url, Invocation invocation);

}
