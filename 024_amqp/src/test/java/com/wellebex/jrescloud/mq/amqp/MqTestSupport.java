/*
 * Static helpers the AMQP tests use to reach the local RabbitMQ broker themselves, alongside the
 * binder under test. AMQP connections with the guest account read queues and check or delete
 * objects. The management HTTP API on port 15672 lists names, and a polling wait covers
 * asynchronous results. Each helper opens and closes its own connection per call.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * Test side of the broker: reads queues directly and waits for conditions.
 */
final class MqTestSupport {

    private MqTestSupport() {
    }

    /**
     * Fixed local broker on 5672 with the default guest account; the caller must close the
     * returned connection.
     */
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
        // 150 polls 100 ms apart make the 15 s; auto-ack removes the message from the queue, and
        // null comes back when nothing arrived.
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
                // A passive declare throws an IOException when the object is absent; the broker
                // then closes the channel, and closing the connection cleans up.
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

    /** Deletes the queues and exchanges of the default vhost whose names contain the marker. */
    static void deleteAll(String marker) throws Exception {
        HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        String auth = "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
        try (Connection c = connect(); Channel ch = c.createChannel()) {
            for (String kind : new String[]{"queues", "exchanges"}) {
                // %2F is the encoded "/" of the default vhost; columns=name trims each entry to
                // its name.
                HttpRequest list = HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672/api/" + kind + "/%2F?columns=name"))
                        .header("Authorization", auth).build();
                // The body is a JSON array of objects; names containing the marker are deleted
                // over the AMQP channel, queues first, then exchanges.
                for (JsonNode n : new ObjectMapper().readTree(http.send(list, HttpResponse.BodyHandlers.ofString()).body())) {
                    String name = n.get("name").asText();
                    if (name.contains(marker)) {
                        if ("queues".equals(kind)) {
                            ch.queueDelete(name);
                        } else {
                            ch.exchangeDelete(name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls every 100 ms for up to 200 tries, about 20 s. It checks once more after the loop, so a
     * condition that turns true during the final sleep still counts.
     */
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
