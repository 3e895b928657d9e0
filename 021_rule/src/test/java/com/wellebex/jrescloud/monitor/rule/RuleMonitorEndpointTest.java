/*
 * Starts a Spring Boot app on a random port, with an embedded ZooKeeper that holds one canary
 * rule. It then calls the actuator "rules" and "rulesRefresh" endpoints over HTTP. A second test
 * uses ApplicationContextRunner contexts to check which switches create which endpoint bean. The
 * ZooKeeper server is created in a static initializer, so it is running and seeded before the
 * Spring context resolves app.registry.address.
 */
package com.wellebex.jrescloud.monitor.rule;

import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.monitor.rule.endpoint.RuleMonitorEndpoint;
import com.wellebex.jrescloud.monitor.rule.endpoint.RuleRefreshTriggerEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.Environment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Actuator "rules" reports each enabled rule checker (RuleCheckApi SPI), here the canary
 * rules loaded from ZooKeeper and the read/write rules; "rulesRefresh" triggers the watch
 * recovery when rpc.rule.trigger.recover.enable=true.
 */
@SpringBootTest(classes = RuleMonitorEndpointTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
                "spring.autoconfigure.exclude=com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration",
                "management.endpoints.web.exposure.include=rules,rulesRefresh",
                "rpc.monitor.enable=true",
                "rpc.consumer.canary.enable=true",
                "rpc.consumer.readwrite.enable=true",
                "rpc.rule.trigger.recover.enable=true"})
class RuleMonitorEndpointTest {

    // Static and final, so the server is shared by both tests and closed once in stop.
    static final TestingServer ZK;

    static {
        try {
            // The true argument starts the server at once, so the connect string can be used right
            // away.
            ZK = new TestingServer(true);
            // This client exists only to seed the data and is closed at the end of the try block.
            // RetryOneTime(100) retries a failed operation once after 100 ms.
            try (CuratorFramework client = CuratorFrameworkFactory.newClient(ZK.getConnectString(), new RetryOneTime(100))) {
                client.start();
                // creatingParentsIfNeeded builds the whole /config/canary/v1/default/rules path.
                // The rule sits under the child r1.
                client.create().creatingParentsIfNeeded().forPath("/config/canary/v1/default/rules/r1",
                        ("{\"group\":\"g1\",\"service_name\":\"order\",\"version\":\"1.0\",\"addr\":\"10.0.0.9:20880\","
                                + "\"user_field\":\"client_id\",\"white_range\":[\"100-200\"]}").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure becomes an
            // unchecked error and the class fails to load.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void registry(DynamicPropertyRegistry registry) {
        // The supplier is read when the property is resolved, pointing the app at the embedded
        // server.
        registry.add("app.registry.address", ZK::getConnectString);
    }

    @AfterAll
    static void stop() throws Exception {
        ZK.close();
    }

    @SpringBootApplication
    static class Host {
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Environment environment;

    @Test
    @SuppressWarnings("unchecked")
    void rulesListsEachEnabledCheckerAndRefreshTriggersRecovery() {
        Map<String, Object> rules = rest.getForObject("/actuator/rules", Map.class);
        // Only the canary and read/write checkers are enabled by the properties, so these are the
        // only keys.
        assertThat(rules).containsOnlyKeys("canary", "readwrite");
        Map<String, Object> canary = (Map<String, Object>) ((Map<String, Object>) rules.get("canary")).get("rules");
        assertThat(canary).containsOnlyKeys("g1:order:1.0:10.0.0.9:20880");
        assertThat((Map<String, Object>) canary.get("g1:order:1.0:10.0.0.9:20880"))
                .containsEntry("addr", "10.0.0.9:20880").containsEntry("field", "client_id");

        Map<String, Object> refresh = rest.getForObject("/actuator/rulesRefresh", Map.class);
        // A "failed" key would mean a watched path could not be re-checked.
        assertThat(refresh).doesNotContainKey("failed");
        // the watched canary paths are what the manual trigger re-checks
        assertThat((List<Map<String, Object>>) refresh.get("success")).extracting(m -> m.get("path"))
                .contains("/config/canary/v1/default/rules", "/config/canary/v1/default/rules_file");
    }

    @Test
    void endpointsNeedRpcMonitoringAndTheRecoverSwitch() {
        // The runner contexts start with CloudBootstrapConfiguration and other properties. The
        // finally block points ConfigUtils back at this test's environment whether or not the
        // assertions pass.
        try {
            runners();
        } finally {
            ConfigUtils.setEnv(environment);
        }
    }

    private void runners() {
        // With rpc.monitor.enable=false, neither endpoint bean is created.
        new ApplicationContextRunner()
                .withInitializer(new CloudBootstrapConfiguration())
                .withConfiguration(AutoConfigurations.of(RuleMonitorAutoConfiguration.class))
                .withPropertyValues("rpc.monitor.enable=false")
                .run(context -> assertThat(context).doesNotHaveBean(RuleMonitorEndpoint.class)
                        .doesNotHaveBean(RuleRefreshTriggerEndpoint.class));
        // The rule monitor is off and the recover switch is on, so only the trigger endpoint
        // exists.
        new ApplicationContextRunner()
                .withInitializer(new CloudBootstrapConfiguration())
                .withConfiguration(AutoConfigurations.of(RuleMonitorAutoConfiguration.class))
                .withPropertyValues("rpc.monitor.enable=true", "rpc.rule.monitor.enable=false",
                        "rpc.rule.trigger.recover.enable=true")
                .run(context -> {
                    assertThat(context).doesNotHaveBean(RuleMonitorEndpoint.class)
                            .hasSingleBean(RuleRefreshTriggerEndpoint.class);
                    // the switch is read again on each call: monitoring off means nothing is triggered
                    assertThat(context.getBean(RuleRefreshTriggerEndpoint.class).invoke()).isEmpty();
                });
    }
}
