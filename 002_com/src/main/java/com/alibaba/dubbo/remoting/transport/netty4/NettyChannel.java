/*
 * Wraps each Netty 4 channel in one Dubbo channel, kept in process-wide static maps.
 * getOrAddChannel creates the wrapper and caches it while the Netty channel is active.
 * removeChannelIfDisconnected drops an inactive channel from all three maps, so it no longer
 * appears in name lookups or the client listing. send writes through Netty and, when asked, waits
 * for the write to finish. Attributes live on the wrapper and are cleared on close.
 */
package com.alibaba.dubbo.remoting.transport.netty4;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.transport.AbstractChannel;
import com.alibaba.dubbo.remoting.transport.netty.ClientChannelMonitorData;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * The Dubbo channel over a Netty 4 channel, used by the Netty 4 server and client (the project's
 * version of this class: public, with the registries of the T3 peers). Besides the Netty channel
 * to Dubbo channel map, it keeps the channels of the CRES/IAR peers by their identity name (they
 * are sent events by name) and every registered client channel (shown by the monitor).
 */
public final class NettyChannel extends AbstractChannel {

    private static final Logger logger = LoggerFactory.getLogger(NettyChannel.class);

    /**
     * Only wrappers of active channels are stored here. Entries leave only through
     * removeChannelIfDisconnected.
     */
    private static final ConcurrentMap<Channel, NettyChannel> CHANNELS = new ConcurrentHashMap<>();

    private static final ConcurrentMap<String, NettyChannel> NAMED_CHANNELS = new ConcurrentHashMap<>();

    /**
     * Serves as a concurrent set of client channels. The value holds the flag given to
     * addClientNettyChannel.
     */
    private static final ConcurrentMap<NettyChannel, Boolean> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    private final Channel channel;

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private NettyChannel(Channel channel, URL url, ChannelHandler handler) {
        super(url, handler);
        if (channel == null) {
            throw new IllegalArgumentException("netty channel == null;");
        }
        this.channel = channel;
    }

    static NettyChannel getOrAddChannel(Channel ch, URL url, ChannelHandler handler) {
        if (ch == null) {
            return null;
        }
        // Fast path: an already cached wrapper is returned without building a new one.
        NettyChannel existing = CHANNELS.get(ch);
        if (existing != null) {
            return existing;
        }
        NettyChannel created = new NettyChannel(ch, url, handler);
        // An inactive channel gets a wrapper that is never cached, so each call for it builds a
        // new object. For an active channel, putIfAbsent lets a wrapper cached by a racing thread
        // win, and this one is dropped.
        if (ch.isActive()) {
            existing = CHANNELS.putIfAbsent(ch, created);
        }
        return existing != null ? existing : created;
    }

    static void removeChannelIfDisconnected(Channel ch) {
        // Only a channel Netty reports as inactive is removed; for an open channel the call does
        // nothing.
        if (ch != null && !ch.isActive()) {
            NettyChannel removed = CHANNELS.remove(ch);
            if (removed != null) {
                CLIENT_CHANNELS.remove(removed);
                // The name entry is found by its value, because the wrapper does not keep its
                // name. Equality follows the Netty channel.
                NAMED_CHANNELS.values().remove(removed);
            }
        }
    }

    /** Keeps the channel of a peer under its identity name (the last registration wins). */
    public static void addNettyChannel(String identityName, NettyChannel channel) {
        if (identityName != null && channel != null) {
            // A null name or channel is ignored without error.
            NAMED_CHANNELS.put(identityName, channel);
        }
    }

    public static com.alibaba.dubbo.remoting.Channel getNettyChannel(String name) {
        return name == null ? null : NAMED_CHANNELS.get(name);
    }

    public static Set<String> getAllCresConnectionNames() {
        // Returns a copy, so the caller's set does not change with later registrations or
        // removals.
        return new HashSet<>(NAMED_CHANNELS.keySet());
    }

    /** Records a registered client channel; {@code isFengyunClient} marks the monitoring clients. */
    public static void addClientNettyChannel(NettyChannel channel, boolean isFengyunClient) {
        if (channel != null) {
            CLIENT_CHANNELS.put(channel, isFengyunClient);
        }
    }

    /** The connected client channels: remote address and the name the client registered with. */
    public static Collection<ClientChannelMonitorData> getAllClientNettyChannelName() {
        List<ClientChannelMonitorData> result = new ArrayList<>();
        for (NettyChannel channel : CLIENT_CHANNELS.keySet()) {
            // Channels that have dropped but are not yet removed are skipped.
            if (!channel.isConnected()) {
                continue;
            }
            InetSocketAddress remote = channel.getRemoteAddress();
            Object name = channel.getAttribute("channel.source");
            result.add(new ClientChannelMonitorData(remote == null ? null : remote.getAddress().getHostAddress() + ":" + remote.getPort(),
                    name == null ? null : name.toString()));
        }
        return result;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) channel.localAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) channel.remoteAddress();
    }

    @Override
    public boolean isConnected() {
        // Both conditions must hold: Dubbo has not closed the wrapper, and Netty reports the
        // channel active.
        return !isClosed() && channel.isActive();
    }

    @Override
    public void send(Object message, boolean sent) throws RemotingException {
        // AbstractChannel.send rejects a closed channel before anything is written.
        super.send(message, sent);
        boolean success = true;
        int timeout = 0;
        try {
            ChannelFuture future = channel.writeAndFlush(message);
            // The send waits only when sent is true, for at most the URL timeout; a non-positive
            // setting falls back to the default. With timeout=3000, the call blocks at most 3 s,
            // and success is false if the write has not finished by then.
            if (sent) {
                timeout = getUrl().getPositiveParameter(Constants.TIMEOUT_KEY, Constants.DEFAULT_TIMEOUT);
                success = future.await(timeout, TimeUnit.MILLISECONDS);
            }
            // A write that has already failed is rethrown here, and the catch below wraps it in a
            // RemotingException.
            Throwable cause = future.cause();
            if (cause != null) {
                throw cause;
            }
        } catch (Throwable e) {
            throw new RemotingException(this, "Failed to send message " + message + " to " + getRemoteAddress() + ", cause: " + e.getMessage(), e);
        }
        // The timeout is checked outside the try, so this exception is not wrapped a second time.
        if (!success) {
            throw new RemotingException(this, "Failed to send message " + message + " to " + getRemoteAddress()
                    + " in timeout(" + timeout + "ms) limit");
        }
    }

    @Override
    public void close() {
        // Each step has its own try, so a failure in one step is logged and the remaining steps
        // still run.
        try {
            super.close();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        try {
            removeChannelIfDisconnected(channel);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        attributes.clear();
        try {
            channel.close();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        // ConcurrentHashMap holds no null values, so setting null removes the key instead.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    @Override
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    @Override
    public int hashCode() {
        // Identity follows the Netty channel, so two wrappers of the same Netty channel hash alike
        // and match as map keys.
        return channel.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof NettyChannel && channel.equals(((NettyChannel) obj).channel));
    }

    @Override
    public String toString() {
        return "NettyChannel [channel=" + channel + "]";
    }
}
