package com.wellebex.jrescloud.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.util.function.BooleanSupplier;

/**
 * Test side of the broker: reads queues directly and waits for conditions.
 */
final class MqTestSupport {

    private MqTestSupport() {
    }

    static Connection connect() throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        f.setPort(5672);
        f.setUsername("guest");
        f.setPassword("guest");
        return f.newConnection();
    }

    /** Waits up to 15 s for a message on the queue and takes it. */
    static GetResponse take(String queue) throws Exception {
        try (Connection c = connect(); Channel ch = c.createChannel()) {
            for (int i = 0; i < 150; i++) {
                GetResponse r = ch.basicGet(queue, true);
                if (r != null) {
                    return r;
                }
                Thread.sleep(100);
            }
        }
        return null;
    }

    static boolean queueExists(String queue) throws Exception {
        try (Connection c = connect()) {
            Channel ch = c.createChannel();
            try {
                ch.queueDeclarePassive(queue);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }

    static boolean exchangeExists(String exchange) throws Exception {
        try (Connection c = connect()) {
            Channel ch = c.createChannel();
            try {
                ch.exchangeDeclarePassive(exchange);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
