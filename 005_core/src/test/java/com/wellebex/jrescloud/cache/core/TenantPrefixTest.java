/*
 * Starts a tenant admin server on a free port that maps the token tok-rds to tenant "shop". It
 * then boots the application without a web server, with tenancy on and that token set for rds. The
 * test checks that the default Redis was registered with the admin server, and that a key is
 * stored as "shop:" + "app-" + key yet read back through the service by its bare name.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.stub.tenant.TenantAdminServer;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

/** The tenant key prefix: TenantFactory registers the default Redis with the tenant admin stand-in. */
class TenantPrefixTest {

    @Test
    @SuppressWarnings("unchecked")
    void tenantPrefixWrapsTheConfiguredPrefix() throws Exception {
        TenantAdminServer admin = new TenantAdminServer().addTenant("tok-rds", "shop");
        // Port 0 lets the system choose a free port. getAddress() then passes the real one to the
        // application.
        admin.start(0);
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(CacheTestApp.class)
                .web(WebApplicationType.NONE).run(
                        "--hs.cache.default.type=redis", "--hs.cache.default.address=127.0.0.1:6379",
                        "--hs.cache.prefix=app", "--mid.tenant.enabled=true",
                        "--mid.tenant.admin.addresses=" + admin.getAddress(), "--mid.tenant.token.rds=tok-rds",
                        "--app.alias=cache-app", "--app.group=g", "--app.name=svc", "--app.version=1.0",
                        "--server.address=127.0.0.1", "--server.port=8081");
             Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // The first registration's config must describe the default Redis as type "rds" at its
            // address.
            Map<String, Object> config = (Map<String, Object>) admin.getRegistrations().get(0).get("config");
            assertEquals("127.0.0.1:6379", config.get("connectString"));
            assertEquals("rds", config.get("midType"));
            ICacheService svc = ctx.getBean(ICacheService.class);
            String k = "tenant:" + System.nanoTime();
            svc.put(k, "v");
            // The tenant name and ":" go in front of the configured "app-" prefix.
            assertEquals("v", jedis.get("shop:app-" + k));
            assertEquals("v", svc.get(k, String.class));
            svc.evict(k);
        } finally {
            // Stops the admin server even when an assertion fails. The context and Jedis
            // connection are closed first by try-with-resources.
            admin.stop();
        }
    }
}
