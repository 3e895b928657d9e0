/*
 * Boots a small web application under different command-line properties and checks, by HTTP status
 * alone, which requests the JWT filter lets through. WebApp answers each mapped path with 200, so
 * a 401 can only come from the filter. get sends the token, when one is given, in the X-ST header.
 * Each context closes in try-with-resources before the next one starts.
 */
package com.wellebex.jrescloud.common.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.wellebex.jrescloud.common.jwt.utils.JwtTokenUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The JWT filter in a running web application, configured only through the application's
 * properties (command-line arguments here): its auto-configuration condition reads them through
 * ConfigUtils, which the common layer's bootstrap fills before conditions are evaluated.
 */
class JwtAuthFilterTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    void configurationBootstrapDecidesTheJwtCondition() {
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s1")) {
            assertTrue(ctx.containsBean("jresJwtAuthFilter"));
        }
        // A context without the secret must not see the previous application's properties.
        try (ConfigurableApplicationContext ctx = start()) {
            assertFalse(ctx.containsBean("jresJwtAuthFilter"));
            assertEquals(200, get(ctx, "/api/hello", null));
        }
        // A secret alone is not enough: enable=false keeps the filter bean out even when the
        // secret is set.
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s1", "--hs.auth.jwt.enable=false")) {
            assertFalse(ctx.containsBean("jresJwtAuthFilter"));
        }
    }

    @Test
    void requestsNeedAValidToken() {
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s3cret")) {
            // Fetched after the context has started with secret s3cret; the 200 below shows that
            // the filter accepts it.
            String token = JwtTokenUtils.getToken();
            assertNotNull(token);
            assertEquals(401, get(ctx, "/api/hello", null));
            assertEquals(401, get(ctx, "/api/hello", "not-a-jwt"));
            // A well-formed JWT signed with a different HMAC key is still refused, so the filter
            // checks the signature and not just the format.
            assertEquals(401, get(ctx, "/api/hello", JWT.create().sign(Algorithm.HMAC256("other-secret"))));
            assertEquals(200, get(ctx, "/api/hello", token));
            // favicon and error paths are never checked; monitor paths are skipped by default
            assertEquals(404, get(ctx, "/favicon.ico", null));
            assertEquals(200, get(ctx, "/app/health", null));
        }
    }

    @Test
    void skipKeysSkipWhatTheyName() {
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s3cret",
                "--hs.auth.jwt.skip=/open/** ; /api/pub", "--hs.auth.jwt.extra.monitor=/mon/custom")) {
            assertEquals(200, get(ctx, "/open/a/b", null));
            assertEquals(200, get(ctx, "/api/pub", null));
            assertEquals(200, get(ctx, "/mon/custom", null));
            assertEquals(401, get(ctx, "/api/hello", null));
        }
        // With skip.monitor=false, both the default monitor path and the extra one need a token
        // again.
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s3cret",
                "--hs.auth.jwt.skip.monitor=false", "--hs.auth.jwt.extra.monitor=/mon/custom")) {
            assertEquals(401, get(ctx, "/app/health", null));
            assertEquals(401, get(ctx, "/mon/custom", null));
        }
        // skip.http=true opens the ordinary API path, while the monitor paths stay guarded because
        // their skip is turned off.
        try (ConfigurableApplicationContext ctx = start("--hs.auth.jwt.secret=s3cret",
                "--hs.auth.jwt.skip.http=true", "--hs.auth.jwt.skip.monitor=false")) {
            assertEquals(200, get(ctx, "/api/hello", null));
            assertEquals(401, get(ctx, "/app/health", null));
        }
    }

    private static ConfigurableApplicationContext start(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // Port 0 lets the server pick a free port; get reads the real port back from
        // local.server.port.
        all.add("--server.port=0");
        return new SpringApplicationBuilder(WebApp.class).run(all.toArray(new String[0]));
    }

    private static int get(ConfigurableApplicationContext ctx, String path, String token) {
        String port = ctx.getEnvironment().getProperty("local.server.port");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET();
        if (token != null) {
            request.header("X-ST", token);
        }
        try {
            // The body is discarded because only the status is checked; send failures are wrapped
            // so that the test methods need no throws clause.
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class WebApp {

        @GetMapping({"/api/hello", "/api/pub", "/open/a/b", "/app/health", "/mon/custom"})
        public String hello() {
            return "hello";
        }
    }
}
