/*
 * Adaptive CanarySelector that Dubbo's ExtensionLoader can hand out in place of a fixed
 * implementation. Each call picks a concrete extension through getSelector and forwards all its
 * arguments to it.
 */
package com.wellebex.jrescloud.rpc.def.canary;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.rpc.def.router.CanaryCache;

import java.util.List;

@Adaptive
public class AdaptiveCanarySelector implements CanarySelector {

	@Override
	public <T> boolean isCanary(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		CanarySelector canarySelector = getSelector(invokers);
		return canarySelector.isCanary(invokers, url, invocation);
	}

	private <T> CanarySelector getSelector(List<Invoker<T>> invokers) {
		ExtensionLoader<CanarySelector> loader = ExtensionLoader.getExtensionLoader(CanarySelector.class);
		// Invokers that are not InvokerDelegete lack the provider URL the rule lookup needs, so
		// they go to the default extension; the first element stands for the whole list.
		if (invokers != null && invokers.size() > 0){
			if(!(invokers.get(0) instanceof InvokerDelegete)){
				return loader.getExtension("default");
			}
		}
		// A null or empty list skips the type check above and is decided by CanaryCache alone.
		if(CanaryCache.enable()){
			return loader.getExtension("general");
		}else{
			return loader.getExtension("default");
		}

	}

	@Override
	public <T> List<Invoker<T>> doCanarySelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		CanarySelector canarySelector = getSelector(invokers);
		return canarySelector.doCanarySelect(invokers, url, invocation);
	}

	@Override
	public <T> List<Invoker<T>> selectNoRulesInvoker(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		CanarySelector canarySelector = getSelector(invokers);
		return canarySelector.selectNoRulesInvoker(invokers, url, invocation);
	}

}
