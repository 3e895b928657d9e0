/*
 * Boots a web application on a random port with auto-configuration. It has the Redis on 6379 as
 * the default instance, plus a multi instance mu over 6379 and a second server on 6390 that the
 * test starts and stops. The test reads /actuator/health and expects both instances UP in the
 * details of the "redis" component. Spring Boot's built-in Redis indicator is switched off, and
 * details are always shown so the per-instance entries appear.
 */
package com.wellebex.jrescloud.cache.monitor;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Redis health check in /actuator/health: this machine's Redis as the default instance and a
 * multi instance over it and a second server on 6390 (started here), both UP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "hs.cache.default.type=redis", "hs.cache.default.address=127.0.0.1:6379",
        "hs.cache.mu.type=redis", "hs.cache.mu.mode=multi", "hs.cache.mu.address=127.0.0.1:6379,127.0.0.1:6390",
        "management.endpoint.health.show-details=always", "management.health.redis.enabled=false"})
class RedisHealthCheckTest {

    // A minimal configuration for the test to boot from, relying on auto-configuration for
    // everything else.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
    }

    @Autowired
    TestRestTemplate rest;

    private static void exec(String... cmd) throws Exception {
        // The child shares this process's console, and a nonzero exit fails the setup.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void startSecondRedis() throws Exception {
        exec("redis-server", "--port", "6390", "--save", "", "--daemonize", "yes");
        // Gives the forked server on 6390 time to accept connections before the context checks it.
        Thread.sleep(200);
    }

    @AfterAll
    static void stopSecondRedis() throws Exception {
        exec("redis-cli", "-p", "6390", "shutdown", "nosave");
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyRedisInstanceIsUp() {
        Map<String, Object> health = rest.getForObject("/actuator/health", Map.class);
        // Details sit under components.redis.details, one entry per instance named "cache instance
        // <name>".
        Map<String, Object> redis = (Map<String, Object>) ((Map<String, Object>) health.get("components")).get("redis");
        Map<String, Object> details = (Map<String, Object>) redis.get("details");
        assertEquals("UP", details.get("cache instance default"), health.toString());
        assertEquals("UP", details.get("cache instance mu"), health.toString());
    }
}
