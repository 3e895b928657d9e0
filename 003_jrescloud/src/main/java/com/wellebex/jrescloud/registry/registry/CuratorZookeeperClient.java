/*
 * Adapts a Curator client to the ZookeeperClient interface. The constructor builds and starts one
 * CuratorFramework, forwards its connection-state changes as StateListener codes, waits up to 5000
 * ms for a first connection and registers a shutdown hook that closes it. Node reads and writes go
 * straight to Curator, with checked failures wrapped in IllegalStateException and missing nodes
 * turned into an empty list, null or -1 depending on the method. Child listeners are kept per path
 * and listener, each wrapped in a ChildWatcher that re-arms its one-shot watch on every event
 * until removeChildListener or close stops it. The private stat helper backs checkExists,
 * getSessionId(path) and isPersistent.
 */
package com.wellebex.jrescloud.registry.registry;

import com.wellebex.jrescloud.registry.api.ChildListener;
import com.wellebex.jrescloud.registry.api.StateListener;
import com.wellebex.jrescloud.registry.api.ZookeeperClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZookeeperClient over Curator. Parent nodes are created persistent. The session is closed at JVM
 * exit, so the ephemeral nodes of this client go with the process.
 */
public class CuratorZookeeperClient implements ZookeeperClient {

    private static final Logger logger = LoggerFactory.getLogger(CuratorZookeeperClient.class);

    /**
     * Used twice: as Curator's connection timeout and as the constructor's wait for the first
     * connection.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;

    private final CuratorFramework client;

    /**
     * Copy-on-write, so the connection-state callback can iterate while listeners are added or
     * removed on other threads; adding a listener twice keeps one entry.
     */
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();

    /**
     * Path to (listener to watcher): each path and listener pair has one ChildWatcher, so a
     * repeated addChildListener reuses it and removeChildListener can find it to silence it.
     */
    private final ConcurrentMap<String, ConcurrentMap<ChildListener, ChildWatcher>> childListeners =
            new ConcurrentHashMap<String, ConcurrentMap<ChildListener, ChildWatcher>>();

    /**
     * Volatile because close may run on the shutdown-hook thread while ChildWatcher.process reads
     * it on the thread that delivers watch events.
     */
    private volatile boolean closed = false;

    /**
     * Kept in a field so close can remove this same Thread object from the runtime's hooks.
     */
    private final Thread shutdownHook = new Thread(this::close, "CuratorZookeeperClient-shutdown");

    /**
     * @param address   connect string, e.g. "127.0.0.1:2181"
     * @param authority "user:password" for digest auth, or empty for none
     */
    public CuratorZookeeperClient(String address, String authority) {
        // RetryNTimes(1, 1000): a failed operation is retried once, after 1000 ms.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(address)
                .retryPolicy(new RetryNTimes(1, 1000))
                .connectionTimeoutMs(CONNECTION_TIMEOUT_MS);
        // A null or empty authority adds no auth info, so only nodes open to everyone can be read.
        if (authority != null && !authority.isEmpty()) {
            builder = builder.authorization("digest", authority.getBytes(StandardCharsets.UTF_8));
        }
        client = builder.build();
        // Only LOST, CONNECTED and RECONNECTED are forwarded; every other Curator state, such as
        // SUSPENDED, returns early and reaches no listener.
        client.getConnectionStateListenable().addListener((c, state) -> {
            int mapped;
            if (state == ConnectionState.LOST) {
                mapped = StateListener.DISCONNECTED;
            } else if (state == ConnectionState.CONNECTED) {
                mapped = StateListener.CONNECTED;
            } else if (state == ConnectionState.RECONNECTED) {
                mapped = StateListener.RECONNECTED;
            } else {
                return;
            }
            for (StateListener listener : stateListeners) {
                listener.stateChanged(mapped);
            }
        });
        // Must come before blockUntilConnected, since nothing connects until the client is
        // started.
        client.start();
        try {
            // A timeout is only logged: the object is still built, and Curator keeps trying in the
            // background.
            if (!client.blockUntilConnected(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                logger.warn("ZooKeeper {} not connected yet; the client keeps retrying.", address);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; construction then goes on without a
            // connection.
            Thread.currentThread().interrupt();
        }
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    @Override
    public void create(String path, boolean ephemeral) {
        create(path, null, ephemeral);
    }

    /**
     * An existing persistent node is left as it is; an existing ephemeral node (e.g. one of an
     * earlier session not yet expired) is replaced, so the new node belongs to this session.
     */
    @Override
    public void create(String path, String content, boolean ephemeral) {
        // Null content is stored as zero-length data, never as a null payload.
        byte[] data = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
        CreateMode mode = ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT;
        try {
            // An existing persistent node returns early. If another client creates it between this
            // check and the create, the NodeExistsException below is ignored for the persistent
            // case too.
            if (!ephemeral && checkExists(path)) {
                return;
            }
            try {
                client.create().creatingParentsIfNeeded().withMode(mode).forPath(path, data);
            } catch (KeeperException.NodeExistsException e) {
                // An ephemeral clash deletes and re-creates the node. delete ignores
                // NoNodeException, so the node vanishing in between is harmless, but a second
                // clash on the re-create is wrapped by the outer catch.
                if (ephemeral) {
                    delete(path);
                    client.create().creatingParentsIfNeeded().withMode(mode).forPath(path, data);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String path) {
        try {
            // No version is given, so any version of the node is deleted. A node that still has
            // children fails and is wrapped below.
            client.delete().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A missing node has no children: the result is then empty.
     */
    @Override
    public List<String> getChildren(String path) {
        try {
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Watches the children of path until the listener is removed; returns the current children,
     * or null when the node does not exist.
     */
    @Override
    public List<String> addChildListener(String path, ChildListener listener) {
        // The watcher is recorded before the read, so the entry stays in the map even when the
        // node is missing and null is returned.
        ConcurrentMap<ChildListener, ChildWatcher> watchers = childListeners.computeIfAbsent(path,
                k -> new ConcurrentHashMap<ChildListener, ChildWatcher>());
        ChildWatcher watcher = watchers.computeIfAbsent(listener, ChildWatcher::new);
        try {
            // Sets a one-shot watch; ChildWatcher.process re-arms it after every event.
            return client.getChildren().usingWatcher(watcher).forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void removeChildListener(String path, ChildListener listener) {
        ConcurrentMap<ChildListener, ChildWatcher> watchers = childListeners.get(path);
        if (watchers != null) {
            // An unknown path or listener is a no-op.
            ChildWatcher watcher = watchers.remove(listener);
            if (watcher != null) {
                // This only clears the listener. The pending ZooKeeper watch still fires once, and
                // process then returns without reading or re-arming, which ends the chain.
                watcher.unwatch();
            }
        }
    }

    @Override
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public boolean isConnected() {
        return client.getZookeeperClient().isConnected();
    }

    @Override
    public void close() {
        // Repeated calls return here, for example when the hook runs close after an explicit close
        // whose hook removal was refused.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // removeShutdownHook throws IllegalStateException once shutdown has begun, which
            // includes close running from the hook itself.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
            // the JVM is already shutting down
        }
        // Closing ends the ZooKeeper session, so the server removes this client's ephemeral nodes.
        client.close();
    }

    @Override
    public boolean checkExists(String path) {
        return stat(path) != null;
    }

    @Override
    public long getSessionId() {
        try {
            // This is the id of the current ZooKeeper handle; after session expiry and
            // reconnection it differs from earlier values.
            return client.getZookeeperClient().getZooKeeper().getSessionId();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The session owning the ephemeral node at path, 0 for a persistent node, -1 when there is no
     * node.
     */
    @Override
    public long getSessionId(String path) {
        Stat stat = stat(path);
        // Comparing the result with getSessionId() shows whether the ephemeral node at path
        // belongs to this client's session.
        return stat == null ? -1L : stat.getEphemeralOwner();
    }

    @Override
    public boolean isPersistent(String path) {
        Stat stat = stat(path);
        // A missing node gives false, the same as an ephemeral one.
        return stat != null && stat.getEphemeralOwner() == 0L;
    }

    /**
     * The CuratorFramework, as the rule listeners expect.
     */
    @Override
    public Object getClientInstance() {
        return client;
    }

    private Stat stat(String path) {
        try {
            // Returns null for a missing node; every Curator failure is wrapped.
            return client.checkExists().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * One-shot ZooKeeper watch that re-registers itself and reports the new children.
     */
    private class ChildWatcher implements CuratorWatcher {

        /**
         * Volatile, so an unwatch on a caller thread is seen by the event thread on its next
         * event.
         */
        private volatile ChildListener listener;

        ChildWatcher(ChildListener listener) {
            this.listener = listener;
        }

        void unwatch() {
            this.listener = null;
        }

        @Override
        public void process(WatchedEvent event) throws Exception {
            // Read once into a local, so a concurrent unwatch between the check and the callback
            // cannot leave a null listener being called.
            ChildListener current = listener;
            // None events report connection state, not a change to the node, so they are skipped.
            // After close, nothing is read or re-armed.
            if (current == null || event.getType() == Watcher.Event.EventType.None || closed) {
                return;
            }
            List<String> children;
            try {
                // Reading with this watcher re-arms the watch, so each change leads to the next
                // event. Changes made between the event and this read show up in the list
                // returned.
                children = client.getChildren().usingWatcher(this).forPath(event.getPath());
            } catch (KeeperException.NoNodeException e) {
                // If the watched node was deleted, the listener gets an empty list and no watch is
                // set again.
                children = Collections.emptyList();
            }
            current.childChanged(event.getPath(), children);
        }
    }
}
