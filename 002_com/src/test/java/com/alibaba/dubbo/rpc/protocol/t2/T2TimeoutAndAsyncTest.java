package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.rpc.protocol.TimeoutAndAsyncCases;

/** The per-call timeout and the provider's AsyncFuture over T2. */
class T2TimeoutAndAsyncTest extends TimeoutAndAsyncCases {

	@Override
	protected String protocol() {
		return "t2";
	}
}
