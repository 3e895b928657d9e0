/*
 * Supplies EventProtocol with the T3 name, the default port 20883 and a future adapter. Framing
 * and bodies come from T3Codec, whose NAME this class reuses.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.protocol.EventProtocol;

import java.util.concurrent.Future;

/**
 * The T3 protocol: T3 events with JSON bodies over Netty 4 ({@link T3Codec}).
 */
public class T3Protocol extends EventProtocol {

	public static final String NAME = T3Codec.NAME;
	public static final int DEFAULT_PORT = 20883;

	private static T3Protocol INSTANCE;

	public T3Protocol() {
		// Each construction overwrites the static INSTANCE, so getT3Protocol returns the last
		// instance built.
		INSTANCE = this;
	}

	public static T3Protocol getT3Protocol() {
		if (INSTANCE == null) {
			// With no instance yet, asks the extension loader for the Protocol named "t3" so that
			// one is constructed. If no T3Protocol gets built, null is returned.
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
