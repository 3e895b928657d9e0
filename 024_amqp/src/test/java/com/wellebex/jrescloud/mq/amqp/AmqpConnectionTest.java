package com.wellebex.jrescloud.mq.amqp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.exception.BaseMqException;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Binder connections: the master-locating factory (two addresses, locateMaster, asking the
 * management API on port+10000) and the SSL settings.
 */
@SpringBootTest(classes = AmqpConnectionTest.App.class, properties = {
        "app.name=mqconn", "app.group=g9", "app.version=1.0.0", "app.server.port=8080",
        "hs.mq.binder.bm.type=rabbit", "hs.mq.binder.bm.host=127.0.0.1,localhost", "hs.mq.binder.bm.port=5672",
        "hs.mq.binder.bm.username=guest", "hs.mq.binder.bm.password=guest", "hs.mq.binder.bm.locateMaster=true",
        "hs.mq.binder.bm.maxThreadSize=2",
        "hs.mq.binder.bs.type=rabbit", "hs.mq.binder.bs.host=127.0.0.1", "hs.mq.binder.bs.username=guest",
        "hs.mq.binder.bs.password=guest", "hs.mq.binder.bs.useSSL=true",
        "hs.mq.binder.bs.keyStorePassphrase=changeit", "hs.mq.binder.bs.trustStorePassphrase=changeit",
        "hs.mq.binder.bs.trustStoreType=PKCS12",
        "hs.mq.binder.bx.type=rabbit", "hs.mq.binder.bx.host=127.0.0.1", "hs.mq.binder.bx.username=guest",
        "hs.mq.binder.bx.password=guest", "hs.mq.binder.bx.useSSL=true", "hs.mq.binder.bx.keyStore=classpath:none.p12",
        "hs.mq.binder.bx.keyStorePassphrase=changeit", "hs.mq.binder.bx.trustStorePassphrase=changeit"})
class AmqpConnectionTest {

    // Assigned in the static block so the path exists before @DynamicPropertySource reads it at
    // context start.
    static final Path STORE;

    static {
        try {
            STORE = Files.createTempFile("t9-store", ".p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null stream and password creates an empty key store.
            ks.load(null, null);
            try (OutputStream out = new FileOutputStream(STORE.toFile())) {
                // The store is written with the same passphrase the bs properties give for both
                // stores.
                ks.store(out, "changeit".toCharArray());
            }
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure is wrapped.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void stores(DynamicPropertyRegistry registry) {
        // Suppliers are read when the context starts; bs then uses the one file as both key store
        // and trust store.
        registry.add("hs.mq.binder.bs.keyStore", STORE::toString);
        registry.add("hs.mq.binder.bs.trustStore", STORE::toString);
    }

    @Test
    void masterLocatingConnectionOpensAndRecoversThroughTheLocator() throws Exception {
        Connection conn = AmqpContext.getConn("bm");
        // The auto-recovering type shows recovery is on for this connection.
        assertThat(conn).isInstanceOf(AutorecoveringConnection.class);
        assertThat(conn.isOpen()).isTrue();
        // The name joins app.group, app.name, app.version and the binder id with '&': g9, mqconn,
        // 1.0.0, bm.
        assertThat(conn.getClientProvidedName()).isEqualTo("g9&mqconn&1.0.0&bm");

        // the broker drops the connection; recovery reopens it through the same factory
        String name = URLEncoder.encode(managementConnectionName(conn), StandardCharsets.UTF_8).replace("+", "%20");
        // URLEncoder writes spaces as '+', which a URL path does not read as a space, so they are
        // swapped for %20 first; the DELETE answers 204.
        HttpResponse<String> closed = management("DELETE", "/api/connections/" + name);
        assertThat(closed.statusCode()).isEqualTo(204);
        // await polls until the broker-side close reaches the client.
        assertThat(MqTestSupport.await(() -> !conn.isOpen())).isTrue();
        Thread.sleep(5500);
        assertThat(MqTestSupport.await(conn::isOpen)).isTrue();
        // Opening a channel proves the recovered connection is usable, not just marked open.
        assertThat(conn.createChannel().isOpen()).isTrue();
    }

    @Test
    void sslSettingsAreAppliedFromTheStores() {
        // a TLS handshake against the plain port fails: the SSL context from the stores is in use
        assertThatThrownBy(() -> AmqpContext.getConn("bs")).isInstanceOf(BaseMqException.class)
                .hasMessageContaining("bs");
        // For bx the root cause is the key store file not being found.
        assertThatThrownBy(() -> AmqpContext.getConn("bx")).isInstanceOf(BaseMqException.class)
                .hasRootCauseInstanceOf(java.io.FileNotFoundException.class);
    }

    private static String managementConnectionName(Connection conn) throws Exception {
        // Asks up to 100 times, 200 ms apart (about 20 seconds), because the management listing
        // may not yet include the connection.
        for (int i = 0; i < 100; i++) {
            for (JsonNode c : new ObjectMapper().readTree(management("GET", "/api/connections").body())) {
                // Matches the client-provided name against client_properties.connection_name and
                // returns the management API's own connection name, which the DELETE path needs.
                if (conn.getClientProvidedName().equals(c.path("client_properties").path("connection_name").asText())) {
                    return c.get("name").asText();
                }
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("connection not listed by the management API");
    }

    private static HttpResponse<String> management(String method, String path) throws Exception {
        // Basic authentication with the same broker account the binder properties use.
        String auth = Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672" + path))
                .header("Authorization", "Basic " + auth).method(method, HttpRequest.BodyPublishers.noBody()).build();
        // A new client on each call, held to HTTP/1.1; both GET and DELETE send no body.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    // An empty configuration: the binders and AmqpContext come from auto-configuration and the
    // hs.mq.binder properties.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
