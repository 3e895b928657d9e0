package com.alibaba.dubbo.rpc.support;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.protocol.InvokerWrapper;

/**
 * An invoker of one provider as the consumer sees it: the URL it is called with (merged with the
 * consumer's settings) and the URL the provider registered, which the routing selectors read.
 */
public class InvokerDelegete<T> extends InvokerWrapper<T> {

	private final URL providerUrl;

	public InvokerDelegete(Invoker<T> invoker, URL url, URL providerUrl) {
		super(invoker, url);
		this.providerUrl = providerUrl;
	}

	public URL getProviderUrl() {
		return providerUrl;
	}
}
