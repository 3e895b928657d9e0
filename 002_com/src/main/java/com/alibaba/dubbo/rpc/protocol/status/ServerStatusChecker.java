/*
 * Reports to the status framework whether the RPC server ports are bound. getServers takes the
 * first non-empty server collection from the dubbo, T2 and T3 protocols, in that order. check
 * returns UNKNOWN when there is none, ERROR at the first unbound server, and OK otherwise. Its
 * message lists each server's address and client count.
 */
package com.alibaba.dubbo.rpc.protocol.status;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.alibaba.dubbo.rpc.protocol.t2.T2Protocol;
import com.alibaba.dubbo.rpc.protocol.t3.T3Protocol;
import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * service bind port is alive
 */
@Activate
public class ServerStatusChecker implements StatusChecker {

	@Override
	public Status check() {
		Collection<ExchangeServer> servers = getServers();
		if (servers == null || servers.size() == 0) {
			return new Status(Status.Level.UNKNOWN);
		}
		Status.Level level = Status.Level.OK;
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		StringBuilder buf = new StringBuilder();
		// Each bound server appends address(clients:n) to the text, separated by commas, e.g.
		// addr1(clients:3),addr2(clients:0); the details map is overwritten for each server, so it
		// ends with the last server's values.
		for (ExchangeServer server : servers) {
			if (!server.isBound()) {
				// An unbound server replaces the text with just its own address and stops the
				// loop, so earlier servers drop out of the message.
				level = Status.Level.ERROR;
				details.put("level", level);
				InetSocketAddress address = server.getLocalAddress();
				buf.setLength(0);
				buf.append(address);
				details.put("port", address.getPort());
				break;
			} else {
				details.put("level", level);
			}
			if (buf.length() > 0) {
				buf.append(",");
			}
			InetSocketAddress address = server.getLocalAddress();
			int clients = server.getChannels().size();
			buf.append(address);
			buf.append("(clients:");
			buf.append(clients);
			buf.append(")");
			details.put("port", address.getPort());
			details.put("clients", clients);
			details.put("accept", getServerAccepts(server.getUrl()));
		}
		return new Status(level, buf.toString(), details);
	}

	/**
	 * Reads the accepts URL parameter; when it is missing or not a number, parseInt throws and the
	 * configured rpc.protocol.accepts value is used, 1000 if unset.
	 */
	private int getServerAccepts(URL url) {
		try {
			return Integer.parseInt(url.getParameter("accepts"));
		} catch (Exception e) {
			return ConfigUtils.get("rpc.protocol.accepts", Integer.class,
					Integer.valueOf(1000));
		}
	}

	/**
	 * Only one protocol's servers are reported: once a protocol has servers, the later ones are
	 * not consulted; returns null when all three are empty.
	 */
	private Collection<ExchangeServer> getServers() {
		Collection<ExchangeServer> servers = DubboProtocol.getDubboProtocol().getServers();
		if (!CollectionUtils.isEmpty(servers)) {
			return servers;
		}
		servers = T2Protocol.getT2Protocol().getServers();
		if (!CollectionUtils.isEmpty(servers)) {
			return servers;
		}
		servers = T3Protocol.getT3Protocol().getServers();
		if (!CollectionUtils.isEmpty(servers)) {
			return servers;
		}
		return null;
	}

}
