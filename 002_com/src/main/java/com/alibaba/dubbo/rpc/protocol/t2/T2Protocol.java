/*
 * Supplies EventProtocol with the T2 name, the default port 20882 and a future adapter. Framing
 * and bodies come from T2Codec, whose NAME this class reuses.
 */
package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.protocol.EventProtocol;

import java.util.concurrent.Future;

/**
 * The T2 protocol: events carrying datasets over Netty 4 ({@link T2Codec}).
 */
public class T2Protocol extends EventProtocol {

	public static final String NAME = T2Codec.NAME;
	public static final int DEFAULT_PORT = 20882;

	private static T2Protocol INSTANCE;

	public T2Protocol() {
		// Each construction overwrites the static INSTANCE, so getT2Protocol returns the last
		// instance built.
		INSTANCE = this;
	}

	public static T2Protocol getT2Protocol() {
		if (INSTANCE == null) {
			// With no instance yet, asks the extension loader for the Protocol named "t2" so that
			// one is constructed. If no T2Protocol gets built, null is returned.
			ExtensionLoader.getExtensionLoader(Protocol.class).getExtension(NAME); // load
		}
		return INSTANCE;
	}

	@Override
	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	protected Future<Object> newFuture(ResponseFuture future) {
		// Each exchange-layer ResponseFuture is wrapped in a FutureAdapter.
		return new FutureAdapter<Object>(future);
	}
}
