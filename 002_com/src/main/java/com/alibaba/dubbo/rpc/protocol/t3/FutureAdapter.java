/*
 * Wraps a remoting ResponseFuture for T3 calls and adds nothing to the shared adapter base.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.protocol.AbstractFutureAdapter;

public class FutureAdapter<V> extends AbstractFutureAdapter<V> {
	public FutureAdapter(ResponseFuture future) {
		super(future);
	}
}
