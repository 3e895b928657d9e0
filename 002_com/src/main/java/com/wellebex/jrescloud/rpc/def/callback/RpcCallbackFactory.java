/*
 * Lazily creates and caches one DefaultResponseCallback per ResponseCallback class name, so later
 * lookups of the same name share the same instance.
 */
package com.wellebex.jrescloud.rpc.def.callback;

import com.alibaba.dubbo.remoting.exchange.RpcResponseCallback;
import com.wellebex.jrescloud.rpc.callback.ResponseCallback;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class RpcCallbackFactory {

	private Map<String, RpcResponseCallback> callbacks = new ConcurrentHashMap<String, RpcResponseCallback>();

	private static RpcCallbackFactory INSTANCE = new RpcCallbackFactory();

	public static RpcCallbackFactory getInstance() {
		return INSTANCE;
	}

	public RpcResponseCallback getRpcResponseCallback(String className) {
		RpcResponseCallback callback = callbacks.get(className);
		if (callback == null) {
			// Double-checked: the second lookup inside the lock stops two threads from both
			// creating an instance for the same name.
			synchronized (callbacks) {
				callback = callbacks.get(className);
				if (callback == null) {
					try {
						// Needs an accessible no-arg constructor; a missing class, a failed
						// construction or a wrong type ends in BaseRpcException 2603.
						callback = new DefaultResponseCallback(((ResponseCallback) Class.forName(className).newInstance()));
						callbacks.put(className, callback);
					} catch (Exception e) {
						throw new BaseRpcException(2603, e, "获取异步回调实例失败！");
					}
				}
			}
		}
		return callback;
	}

}
