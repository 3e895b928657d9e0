/*
 * Spring Boot test for tenant mode. Before the context starts, it creates a fresh vhost and grants
 * guest full rights through the RabbitMQ management API on port 15672, then starts a
 * TenantAdminServer that maps token tok9 to that vhost. Binder bt is expected to register once
 * with that server and connect to the vhost. A message published on outT must then land in queue
 * t9.tenant.q inside it. Teardown stops the server and deletes the vhost together with everything
 * in it.
 */
package com.wellebex.jrescloud.mq.amqp;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.stub.tenant.TenantAdminServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Multi-tenant vhost: with mid.tenant.enabled the binders are registered with the tenant admin
 * server (the stand-in) and use the tenant's prefix as their vhost.
 */
@SpringBootTest(classes = AmqpTenantTest.App.class, properties = {
        "app.name=mqtenant", "app.group=g9", "app.version=1.0.0", "app.server.port=8080",
        "mid.tenant.enabled=true", "mid.tenant.token.rmq=tok9",
        "hs.mq.binder.bt.type=rabbit", "hs.mq.binder.bt.host=127.0.0.1", "hs.mq.binder.bt.username=guest",
        "hs.mq.binder.bt.password=guest",
        "hs.mq.bindings.output.outT.binder=bt", "hs.mq.bindings.output.outT.destination=t9.tenant.ex",
        "hs.mq.bindings.output.outT.group=t9.tenant.q"})
class AmqpTenantTest {

    // A random suffix gives each run its own vhost.
    static final String VHOST = "t9vh-" + UUID.randomUUID().toString().substring(0, 8);
    // The token matches mid.tenant.token.rmq, which is how the binder's lookup reaches this vhost.
    static final TenantAdminServer ADMIN = new TenantAdminServer().addTenant("tok9", VHOST);

    @DynamicPropertySource
    static void tenant(DynamicPropertyRegistry registry) throws Exception {
        // The vhost and its permissions must exist before the binder connects during context
        // start-up; the empty string body sends an empty PUT.
        management("PUT", "/api/vhosts/" + VHOST, "");
        management("PUT", "/api/permissions/" + VHOST + "/guest", "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
        // Port 0 lets the server pick a free port; getAddress is read lazily by the registry,
        // after start.
        ADMIN.start(0);
        registry.add("mid.tenant.admin.addresses", ADMIN::getAddress);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ADMIN.stop();
        // Deleting the vhost also removes the exchange and queue the publish created in it.
        management("DELETE", "/api/vhosts/" + VHOST, null);
    }

    @Autowired
    OutputExchange outputExchange;
    @Autowired
    AmqpContext amqpContext;

    @Test
    void bindersUseTheTenantVhost() throws Exception {
        assertThat(amqpContext.getBinder("bt").getVhost()).isEqualTo(VHOST);
        assertThat(ADMIN.getRegistrations()).hasSize(1);

        outputExchange.publish("outT", DefaultMessage.build("#", "in the tenant"));
        assertThat(MqTestSupport.await(() -> {
            try {
                // The management API reports queue stats as JSON; the check passes once the count
                // reads 1, and any request error counts as not yet.
                return management("GET", "/api/queues/" + VHOST + "/t9.tenant.q", null).body().contains("\"messages\":1");
            } catch (Exception e) {
                return false;
            }
        })).isTrue();
    }

    static HttpResponse<String> management(String method, String path, String body) throws Exception {
        // Basic auth header built from the default guest:guest account.
        String auth = Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672" + path))
                .header("Authorization", "Basic " + auth).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // A new client per call, fixed to HTTP/1.1; the response body is read as a string.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
