/*
 * Rule-based canary selector: isCanary always returns true, doCanarySelect keeps the invokers
 * whose rule matches the request's client info, and selectNoRulesInvoker keeps those with no rule.
 */
package com.wellebex.jrescloud.rpc.def.canary;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 配置灰度发布的服务
 */
public class GeneralCanarySelector extends AbstractCanarySelector {

	@Override
	public <T> boolean isCanary(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		return true;
	}

	@Override
	public <T> List<Invoker<T>> doCanarySelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {

		// The result can be empty when no provider's rule matches this request.
		List<Invoker<T>> canaryInvokers = new ArrayList<Invoker<T>>();
		for (Invoker<T> invoker : invokers) {
			if (isCanary(invoker)) {
				canaryInvokers.add(invoker);
			}
		}
		return canaryInvokers;
	}


	@Override
	public <T> List<Invoker<T>> selectNoRulesInvoker(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		// 如果配置了灰度规则，则挑选出来所有无规则的机器
		return this.selectRightInvoker(invokers);
	}
}
