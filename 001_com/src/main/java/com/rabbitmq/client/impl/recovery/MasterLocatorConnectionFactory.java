package com.rabbitmq.client.impl.recovery;

import com.rabbitmq.client.AddressResolver;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MetricsCollector;
import com.rabbitmq.client.NoOpMetricsCollector;
import com.rabbitmq.client.impl.ConnectionParams;
import com.rabbitmq.client.impl.FrameHandlerFactory;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * The connection factory of one binder: its credentials, vhost, handshake timeout, NIO choice and
 * consumer thread pool ({@code maxThreadSize}), and connections that are opened - and reopened on
 * recovery - through {@link MasterLocatorAutorecoveryConnectionFactory}, so that they go to the
 * master node of a mirrored cluster when {@code locateMaster} is set.
 */
public class MasterLocatorConnectionFactory extends ConnectionFactory {

    private final AmqpBinder binder;

    private ExecutorService executor;

    public MasterLocatorConnectionFactory(AmqpBinder binder) {
        this.binder = binder;
        setUsername(binder.getUserName());
        setPassword(binder.getPassword());
        setVirtualHost(binder.getVhost());
        setHandshakeTimeout(binder.getHandshakeTimeout());
        if (binder.isUseNio()) {
            useNio();
        }
        if (binder.getMaxThreadSize() > 0) {
            executor = Executors.newFixedThreadPool(binder.getMaxThreadSize(),
                    new NamedThreadFactory("amqp-consumer-" + binder.getBinderId() + "-", true));
            setSharedExecutor(executor);
        }
    }

    /**
     * The consumer thread pool of this binder's connections, or null when the client's own is used.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public Connection newConnection(ExecutorService executor, AddressResolver addressResolver, String clientProvidedName)
            throws IOException, TimeoutException {
        MetricsCollector metrics = getMetricsCollector() == null ? new NoOpMetricsCollector() : getMetricsCollector();
        ConnectionParams params = params(executor);
        if (clientProvidedName != null) {
            Map<String, Object> properties = new HashMap<>(params.getClientProperties());
            properties.put("connection_name", clientProvidedName);
            params.setClientProperties(properties);
        }
        FrameHandlerFactory frameHandlerFactory = createFrameHandlerFactory();
        MasterLocatorAutorecoveryConnectionFactory locator = new MasterLocatorAutorecoveryConnectionFactory(params,
                frameHandlerFactory, addressResolver, metrics, binder);
        if (!isAutomaticRecoveryEnabled()) {
            return locator.newConnection();
        }
        AutorecoveringConnection conn = new AutorecoveringConnection(params, frameHandlerFactory, addressResolver, metrics);
        // The recovering connection opens its first and every recovered delegate through this
        // factory; the client offers no setter for it.
        try {
            Field cf = AutorecoveringConnection.class.getDeclaredField("cf");
            cf.setAccessible(true);
            cf.set(conn, locator);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("amqp-client without AutorecoveringConnection.cf", e);
        }
        conn.init();
        return conn;
    }
}
