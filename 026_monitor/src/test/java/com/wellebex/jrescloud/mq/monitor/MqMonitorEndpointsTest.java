/*
 * Starts a Spring Boot 1.5 application by hand with the AMQP binder, a random HTTP port and a 200
 * ms monitor collection interval. It publishes three messages on out26, which route with key k26
 * to the queue of input in26, and waits until the listener has counted all three. It then reads
 * the totals and interval endpoints as JSON and checks the publish and consume counts. The queue
 * and exchange are deleted in a finally block whether or not the checks pass.
 */
package com.wellebex.jrescloud.mq.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.wellebex.jrescloud.mq.annotation.EnableBinding;
import com.wellebex.jrescloud.mq.annotation.MessageBinding;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.message.DefaultMessage;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A Spring Boot 1.5 host with the AMQP binder (024): it publishes and consumes on this machine's
 * RabbitMQ, and the Boot 1 endpoints show the counts over HTTP.
 */
class MqMonitorEndpointsTest {

    /**
     * Static so the listener bean and the test share one counter; it counts every call in the JVM.
     */
    static final AtomicInteger RECEIVED = new AtomicInteger();

    @EnableBinding
    public static class Listeners {
        @MessageBinding("in26")
        public void on(String body) {
            RECEIVED.incrementAndGet();
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import(Listeners.class)
    static class App {
    }

    @Test
    void aBoot1HostShowsTheCountsOfItsTrafficOnBothEndpoints() throws Exception {
        // fixed names: the binder's retry and dead-letter queues are declared once and kept
        String ex = "t26.ex", queue = "t26.q";
        // server.port=0 picks a free port; the context closes at the end of the try, which stops
        // the consumers before the finally block deletes the queue.
        try (ConfigurableApplicationContext ctx = SpringApplication.run(App.class, "--server.port=0",
                "--management.security.enabled=false", "--hs.mq.monitor.collect.interval=200",
                "--app.name=t26", "--app.group=g", "--app.version=1", "--app.server.port=8080",
                "--hs.mq.binder.b1.type=rabbit", "--hs.mq.binder.b1.host=127.0.0.1", "--hs.mq.binder.b1.port=5672",
                "--hs.mq.binder.b1.username=guest", "--hs.mq.binder.b1.password=guest",
                "--hs.mq.bindings.output.out26.binder=b1", "--hs.mq.bindings.output.out26.destination=" + ex,
                "--hs.mq.bindings.output.out26.routingKey=k26",
                "--hs.mq.bindings.input.in26.binder=b1", "--hs.mq.bindings.input.in26.destination=" + ex,
                "--hs.mq.bindings.input.in26.group=" + queue, "--hs.mq.bindings.input.in26.routingKey=k26")) {
            // Spring Boot publishes the chosen port as local.server.port.
            String base = "http://127.0.0.1:" + ctx.getEnvironment().getProperty("local.server.port");
            OutputExchange out = ctx.getBean(OutputExchange.class);
            for (int i = 0; i < 3; i++) {
                out.publish("out26", DefaultMessage.build("k26", "m" + i));
            }
            // Stops polling once three messages have arrived, or after 15 s.
            for (int i = 0; i < 150 && RECEIVED.get() < 3; i++) {
                Thread.sleep(100);
            }
            assertEquals(3, RECEIVED.get());
            // Gives the 200 ms collector time to take in the last counts before the endpoints are
            // read.
            Thread.sleep(500);

            JsonNode totals = new ObjectMapper().readTree(new URL(base + "/amqpMonitor"));
            // With one output and one input configured, their entries are the first ones in each
            // array.
            assertEquals("out26", totals.at("/publishers/0/instanceId").asText());
            assertEquals(3, totals.at("/publishers/0/success").asLong());
            assertEquals(3, totals.at("/consumers/0/success").asLong());
            // The interval endpoint keys its entries by instance id rather than listing them in an
            // array.
            JsonNode interval = new ObjectMapper().readTree(new URL(base + "/amqpIntervalMonitor"));
            assertTrue(interval.at("/publishers").has("out26"));
            assertTrue(interval.at("/consumers").has("in26"));
        } finally {
            // A default ConnectionFactory connects to localhost:5672 with the guest account.
            ConnectionFactory f = new ConnectionFactory();
            try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
                ch.queueDelete(queue);
                ch.exchangeDelete(ex);
            }
        }
    }
}
