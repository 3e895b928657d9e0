/*
 * Runs the tenant service from auto-configuration, without a web server, against a
 * TenantAdminServer started fresh on a free port for each test, and checks what reaches that
 * server. start passes the admin addresses, tokens for rds and rmq, and the app identity fields.
 * config builds the MiddlewareConfig whose midType picks the token. Registration is checked on
 * success, on token refusal and with only an unreachable address, and closing the context must
 * unregister.
 */
package com.wellebex.jrescloud.middleware.tenant;

import com.wellebex.jrescloud.middleware.tenant.api.IMultiTenantCommonService;
import com.wellebex.jrescloud.middleware.tenant.domain.InvalidTenantTokenException;
import com.wellebex.jrescloud.middleware.tenant.domain.MiddlewareConfig;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;
import com.wellebex.jrescloud.middleware.tenant.domain.UnreachableTenantServiceException;
import com.wellebex.jrescloud.stub.tenant.TenantAdminServer;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The tenant service from 017's auto-configuration against the tenant admin stand-in.
 */
class TenantRegistrationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
    }

    /**
     * Created anew for each test method; only tok-rds is known to the admin, and it maps to tenant
     * shop.
     */
    private final TenantAdminServer admin = new TenantAdminServer().addTenant("tok-rds", "shop");

    @BeforeEach
    void startAdmin() throws Exception {
        // Port 0 picks a free port; getAddress gives the URL to pass to start.
        admin.start(0);
    }

    @AfterEach
    void stopAdmin() {
        admin.stop();
    }

    private ConfigurableApplicationContext start(String addresses) {
        // rmq's token is unknown to the admin and kfk has none, which the refusal test relies on;
        // server.address and server.port are still reported as ip and port even though no server
        // starts.
        return new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--mid.tenant.enabled=true",
                "--mid.tenant.admin.addresses=" + addresses,
                "--mid.tenant.token.rds=tok-rds",
                "--mid.tenant.token.rmq=tok-unknown",
                "--app.alias=shop-app", "--app.group=g", "--app.name=svc", "--app.version=1.0",
                "--server.address=127.0.0.1", "--server.port=8081");
    }

    private static MiddlewareConfig config(String midType) {
        MiddlewareConfig config = new MiddlewareConfig();
        config.setConnectString("127.0.0.1:6379");
        config.setMode("single");
        // midType is the suffix looked up under mid.tenant.token, so rds finds tok-rds.
        config.setMidType(midType);
        return config;
    }

    @Test
    void registersThroughFirstLiveAddressAndUnregistersOnClose() throws Exception {
        // the first address is down: the ruok probe skips it
        ConfigurableApplicationContext ctx = start("http://127.0.0.1:1," + admin.getAddress());
        TenantInfo info = ctx.getBean(IMultiTenantCommonService.class).register(config("rds"));

        assertThat(info.getTenantPrefix()).isEqualTo("shop");
        assertThat(info.getCompType()).isEqualTo("rds");
        assertThat(admin.getRegistrations()).hasSize(1);
        Map<String, Object> request = admin.getRegistrations().get(0);
        // appName comes from app.alias, gsv joins group, name and version with slashes, and the
        // port arrives as the string 8081.
        assertThat(request).containsEntry("tenantToken", "tok-rds").containsEntry("appName", "shop-app")
                .containsEntry("gsv", "g/svc/1.0").containsEntry("ip", "127.0.0.1").containsEntry("port", "8081");
        assertThat((Map<String, Object>) request.get("config")).containsEntry("connectString", "127.0.0.1:6379");

        ctx.close();
        // Closing the context sends one unregister, which also removes the registration from the
        // admin's list.
        assertThat(admin.getUnregisterCount()).isEqualTo(1);
        assertThat(admin.getRegistrations()).isEmpty();
    }

    @Test
    void refusesUnknownOrMissingTokenAndReportsUnreachableServer() {
        try (ConfigurableApplicationContext ctx = start(admin.getAddress())) {
            IMultiTenantCommonService service = ctx.getBean(IMultiTenantCommonService.class);
            // token configured but not known to the admin server
            assertThatThrownBy(() -> service.register(config("rmq"))).isInstanceOf(InvalidTenantTokenException.class);
            // no token configured for this middleware
            assertThatThrownBy(() -> service.register(config("kfk"))).isInstanceOf(InvalidTenantTokenException.class)
                    .hasMessageContaining("kfk");
            // Neither refusal left a registration behind.
            assertThat(admin.getRegistrations()).isEmpty();
        }
        try (ConfigurableApplicationContext ctx = start("http://127.0.0.1:1")) {
            // With no live address at all, the failure is UnreachableTenantServiceException, not a
            // token error.
            assertThatThrownBy(() -> ctx.getBean(IMultiTenantCommonService.class).register(config("rds")))
                    .isInstanceOf(UnreachableTenantServiceException.class);
        }
    }
}
