package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.rpc.protocol.TimeoutAndAsyncCases;

/** The per-call timeout and the provider's AsyncFuture over T3. */
class T3TimeoutAndAsyncTest extends TimeoutAndAsyncCases {

	@Override
	protected String protocol() {
		return "t3";
	}
}
