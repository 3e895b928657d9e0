/*
 * Exports invokers into exporterMap under a key of port, path, version and group, then opens one
 * exchange server per host:port address. Every incoming message goes through requestHandler. It
 * finds the exporter by the local port the message arrived on and the message's attachments, calls
 * it, and turns the result into the reply. refer wraps one shared client per provider address in
 * an EventInvoker. destroy closes the clients, then the servers, then the base protocol's invokers
 * and exporters.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.Exchangers;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.ExchangeHandlerAdapter;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.async.DefaultAsyncFuture;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Base of the protocols whose messages are events (T2, T3): services are exported on a Netty 4
 * server that speaks the protocol's codec, and referred through one shared Netty 4 client per
 * provider address. Functions are found by their service definitions.
 */
public abstract class EventProtocol extends AbstractProtocol {

	/**
	 * Keyed by host:port. One server serves every service exported on that address.
	 */
	private final Map<String, ExchangeServer> serverMap = new ConcurrentHashMap<String, ExchangeServer>();
	/**
	 * One client per provider address, replaced once it is closed.
	 */
	private final Map<String, ExchangeClient> clientMap = new ConcurrentHashMap<String, ExchangeClient>();

	private final ExchangeHandler requestHandler = new ExchangeHandlerAdapter() {

		@Override
		public Object reply(ExchangeChannel channel, Object message) throws RemotingException {
			// Registration, management commands and requests that failed to decode come as the
			// reply event the codec already built.
			if (message instanceof IEvent) {
				// The codec's event is sent back unchanged as the reply.
				return message;
			}
			if (!(message instanceof DefaultRpcInvocation)) {
				throw new RemotingException(channel, "Unsupported request " + message + " on " + getName());
			}
			DefaultRpcInvocation inv = (DefaultRpcInvocation) message;
			Result result;
			try {
				// getInvoker throws when no exporter matches. The catch below turns that into an
				// error result, so the caller still receives a response.
				Invoker<?> invoker = getInvoker(channel, inv);
				RpcContext.getContext().setRemoteAddress(channel.getRemoteAddress());
				// Lets the called service read the incoming event through the RpcContext under
				// this key.
				RpcContext.getContext().set("invoke.event", inv.getEvent());
				// An asynchronous function answers later through this future (IRpcContext.getAsyncFuture).
				if (inv.isAsync()) {
					// The future gets the invoker, the invocation and the channel, which is all it
					// needs to answer after this method returns.
					RpcContext.getContext().set(AsyncFuture.class.getName(), new DefaultAsyncFuture(invoker, inv, channel));
				}
				// The codec found the method by its definition; the invokers call it by name.
				inv.setMethodName(inv.getMethod().getName());
				inv.setParameterTypes(inv.getMethod().getParameterTypes());
				result = invoker.invoke(inv);
			} catch (Throwable e) {
				// Any failure, including a failed lookup, becomes an exception result rather than
				// an error on the channel.
				result = new RpcResult(e);
			}
			// The future sends the answer; the codecs write nothing for an empty reply.
			if (inv.isAsync() && !result.hasException()) {
				// Only a successful asynchronous call returns nothing. An asynchronous call that
				// failed is answered at once.
				return null;
			}
			return inv.changeToresponse(result);
		}
	};

	/** The protocol and codec name. */
	protected abstract String getName();

	public Collection<ExchangeServer> getServers() {
		// A read-only live view, so it follows later binds and closes.
		return Collections.unmodifiableCollection(serverMap.values());
	}

	public Collection<Exporter<?>> getExporters() {
		return Collections.unmodifiableCollection(exporterMap.values());
	}

	@Override
	public <T> Exporter<T> export(Invoker<T> invoker) throws RpcException {
		URL url = invoker.getUrl();
		// The service definition is registered before the exporter is stored or the server opened.
		ServiceDefinitionUtil.registerProvider(invoker.getInterface(), url);
		final String key = exportKey(url);
		Exporter<T> exporter = new AbstractExporter<T>(invoker) {
			@Override
			public void unexport() {
				super.unexport();
				// Once removed, later requests for this key fail in getInvoker with "Not found
				// exported service".
				exporterMap.remove(key);
			}
		};
		// A second export with the same key replaces the earlier exporter.
		exporterMap.put(key, exporter);
		// The server opens only after the exporter is stored, so the first request on it can
		// already be dispatched.
		openServer(url);
		return exporter;
	}

	@Override
	public <T> Exporter<T> exportInternal(Invoker<T> invoker) throws RpcException {
		return export(invoker);
	}

	/** These protocols have no registry of their own; the registry protocol registers them. */
	@Override
	public <T> void exportToRegistryCenter(Invoker<T> invoker) throws RpcException {
	}

	@Override
	public <T> Invoker<T> refer(Class<T> type, URL url) throws RpcException {
		ServiceDefinitionUtil.registerConsumer(type, url);
		// If connecting fails, getClient throws RpcException and no invoker is added.
		Invoker<T> invoker = new EventInvoker<T>(type, url, getClient(url));
		invokers.add(invoker);
		return invoker;
	}

	@Override
	public Invoker<?> getInvoker(Channel channel, Invocation inv) throws RemotingException {
		// The local port is part of the key, so the same service exported on two ports is kept
		// apart.
		int port = channel.getLocalAddress().getPort();
		String key = serviceKey(port, inv.getAttachment(Constants.PATH_KEY), inv.getAttachment(Constants.VERSION_KEY),
				inv.getAttachment(Constants.GROUP_KEY));
		Exporter<?> exporter = exporterMap.get(key);
		if (exporter == null) {
			throw new RemotingException(channel, "Not found exported service: " + key + " in " + exporterMap.keySet()
					+ ", may be version or group mismatch, channel: consumer: " + channel.getRemoteAddress()
					+ " --> provider: " + channel.getLocalAddress());
		}
		return exporter.getInvoker();
	}

	@Override
	public void destroy() {
		// Clients first, so that the servers need not wait for them to leave.
		for (String key : new ArrayList<String>(clientMap.keySet())) {
			ExchangeClient client = clientMap.remove(key);
			if (client != null) {
				try {
					client.close(getServerShutdownTimeout());
				} catch (Throwable t) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
		for (String key : new ArrayList<String>(serverMap.keySet())) {
			ExchangeServer server = serverMap.remove(key);
			if (server != null) {
				try {
					server.close(getServerShutdownTimeout());
				} catch (Throwable t) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
		super.destroy();
	}

	private String exportKey(URL url) {
		// The array is read as group, version, path, so this key matches the one getInvoker builds
		// from the path, version and group attachments.
		String[] groupVersionPath = ServiceDefinitionUtil.getServiceKey(url);
		return serviceKey(url.getPort(), groupVersionPath[2], groupVersionPath[1], groupVersionPath[0]);
	}

	private void openServer(URL url) {
		String key = url.getAddress();
		// Unlocked check for the common case; the check is repeated under the lock so concurrent
		// exports on one address bind only once.
		if (serverMap.containsKey(key)) {
			return;
		}
		synchronized (serverMap) {
			if (!serverMap.containsKey(key)) {
				// The codecs carry calls and their own events only, not Dubbo's read-only event.
				URL serverUrl = url.addParameter(Constants.CODEC_KEY, getName())
						.addParameterIfAbsent(Constants.CHANNEL_SEND_READONLYEVENT_KEY, Boolean.FALSE.toString())
						.addParameterIfAbsent(Constants.SERVER_KEY, "netty4")
						.addParameterIfAbsent(Constants.HEARTBEAT_KEY, String.valueOf(Constants.DEFAULT_HEARTBEAT));
				try {
					serverMap.put(key, Exchangers.bind(serverUrl, requestHandler));
				} catch (RemotingException e) {
					// On failure nothing is stored, so a later export on the same address tries to
					// bind again.
					throw new RpcException("Fail to start " + getName() + " server(url: " + url + ") " + e.getMessage(), e);
				}
			}
		}
	}

	private ExchangeClient getClient(URL url) {
		String key = url.getAddress();
		ExchangeClient client = clientMap.get(key);
		// A closed client is not reused; the locked block below builds a new one and puts it in
		// the map.
		if (client != null && !client.isClosed()) {
			return client;
		}
		synchronized (clientMap) {
			client = clientMap.get(key);
			if (client == null || client.isClosed()) {
				URL clientUrl = url.addParameter(Constants.CODEC_KEY, getName())
						.addParameterIfAbsent(Constants.CLIENT_KEY, "netty4")
						.addParameterIfAbsent(Constants.HEARTBEAT_KEY, String.valueOf(Constants.DEFAULT_HEARTBEAT));
				try {
					client = Exchangers.connect(clientUrl, requestHandler);
				} catch (RemotingException e) {
					throw new RpcException("Fail to create remoting client for service(" + url + "): " + e.getMessage(), e);
				}
				clientMap.put(key, client);
			}
			return client;
		}
	}

	private static int getServerShutdownTimeout() {
		return com.alibaba.dubbo.common.utils.ConfigUtils.getServerShutdownTimeout();
	}

	/**
	 * Sends a call over the shared client: one-way, asynchronous (the future goes to the RpcContext)
	 * or synchronous.
	 */
	private class EventInvoker<T> extends AbstractInvoker<T> {

		private final ExchangeClient client;

		EventInvoker(Class<T> type, URL url, ExchangeClient client) {
			// AbstractInvoker copies these URL parameters into each invocation's attachments.
			super(type, url, new String[] { Constants.INTERFACE_KEY, Constants.GROUP_KEY, Constants.TOKEN_KEY,
					Constants.TIMEOUT_KEY });
			this.client = client;
		}

		@Override
		protected Result doInvoke(Invocation invocation) throws Throwable {
			RpcInvocation inv = (RpcInvocation) invocation;
			// The provider's getInvoker looks the exporter up by this path attachment.
			inv.setAttachment(Constants.PATH_KEY, getUrl().getPath());
			String methodName = RpcUtils.getMethodName(invocation);
			// IRpcContext.setTimeout, then rpc.consumer.functionIdTimeout, then the URL; the custom
			// timeout is for this call only and is not sent.
			int timeout = com.wellebex.jrescloud.rpc.def.util.RpcUtils.getRpcInvokeTimeoutWithLiveTime(getUrl(), this,
					methodName, invocation);
			// The custom timeout is removed after it is read, so it applies to this call only and
			// does not travel with the request.
			com.wellebex.jrescloud.rpc.def.util.RpcUtils.removeContextCustomTimeout(invocation);
			try {
				if (RpcUtils.isOneway(getUrl(), invocation)) {
					// The sent method parameter, false by default, decides whether send waits for
					// the write to finish.
					client.send(inv, getUrl().getMethodParameter(methodName, Constants.SENT_KEY, false));
					// Clears the future so the caller does not pick up a future left by an earlier
					// call.
					RpcContext.getContext().setFuture(null);
					return new RpcResult();
				}
				ResponseFuture future = client.request(inv, timeout);
				if (RpcUtils.isAsync(getUrl(), invocation)) {
					// The caller gets the result later through the wrapped future; the empty
					// RpcResult only ends this call.
					RpcContext.getContext().setFuture(newFuture(future));
					return new RpcResult();
				}
				RpcContext.getContext().setFuture(null);
				// Blocks up to the timeout. A TimeoutException from the wait is mapped to a
				// timeout RpcException below.
				return (Result) future.get();
			} catch (TimeoutException e) {
				throw new RpcException(RpcException.TIMEOUT_EXCEPTION, "Invoke remote method timeout. method: "
						+ methodName + ", provider: " + getUrl() + ", cause: " + e.getMessage(), e);
			} catch (RemotingException e) {
				throw new RpcException(RpcException.NETWORK_EXCEPTION, "Failed to invoke remote method: " + methodName
						+ ", provider: " + getUrl() + ", cause: " + e.getMessage(), e);
			}
		}

		@Override
		public boolean isAvailable() {
			// An invoker stays available only while its shared client is connected.
			return super.isAvailable() && client.isConnected();
		}
	}

	/** The future handed to an asynchronous caller. */
	protected abstract Future<Object> newFuture(ResponseFuture future);
}
