/*
 * Actuator endpoint rpcMonitorClientChannel that reports the Netty client channels this process
 * holds. invoke builds the common envelope of node address and application identity, and getResult
 * fills the body from NettyChannel's static collection of client channel data, read afresh on each
 * call.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.remoting.transport.netty.ClientChannelMonitorData;
import com.alibaba.dubbo.remoting.transport.netty4.NettyChannel;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "rpcMonitorClientChannel")
public class MonitorClientChannelEndpoint {
    private ProtocolConfig protocolConfig;

    public MonitorClientChannelEndpoint(ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    @ReadOperation
    public Map<String, Object> invoke() {
        // LinkedHashMap keeps the envelope keys in insertion order when serialized.
        Map<String, Object> result = new LinkedHashMap<>();
        String localAddress = NetUtils.getLocalHost() + ":" + protocolConfig.getPort();
        result.put("address", localAddress);
        result.put("parent",ConfigUtils.getAppName());
        result.put("group", ConfigUtils.getAppGroup());
        result.put("version",ConfigUtils.getAppVersion());
        result.put("owner", ConfigUtils.getAppOwner());
        result.put("type", MonitorStat.TYPE_STAT_PROVIDER);
        result.put("body",getResult(localAddress));
        return result;
    }

    /**
     * count is the size of the same collection placed under clientChannels, so an empty collection
     * gives count 0 and an empty list; the body is a HashMap, so its key order is not fixed.
     */
    public Map<String, Object> getResult(String localAddress){
        Collection<ClientChannelMonitorData> channels = NettyChannel.getAllClientNettyChannelName();

        Map<String, Object> result = new HashMap<>();
        result.put("localAddress", localAddress);
        result.put("protocol", protocolConfig.getName());
        result.put("count", channels.size());
        result.put("clientChannels", channels);
        return result;
    }
}
