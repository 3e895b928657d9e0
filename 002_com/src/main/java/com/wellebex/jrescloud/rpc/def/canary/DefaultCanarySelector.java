/*
 * No-op canary selector: no request counts as canary, and both selection methods return the given
 * invoker list itself, unfiltered, so routing behaves as if no canary rules existed.
 */
package com.wellebex.jrescloud.rpc.def.canary;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

public class DefaultCanarySelector implements CanarySelector {
	@Override
	public <T> boolean isCanary(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		return false;
	}

	@Override
	public <T> List<Invoker<T>> doCanarySelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		return invokers;
	}

	@Override
	public <T> List<Invoker<T>> selectNoRulesInvoker(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		return invokers;
	}
}
