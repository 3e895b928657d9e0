/*
 * Checks rule-based routing of real consumer calls against providers registered in an in-process
 * ZooKeeper. start() seeds four kinds of rules: canary, functional, service redirect and
 * partition. It then starts three providers and a consumer that enables each router, and waits
 * until the partition rules are readable. All tests share this static setup. The sharding value is
 * per-thread context, so each test sets it before a call and clearCurrentSharding() resets it
 * after every test. Most tests repeat their calls four times, so a call that could reach another
 * provider has several chances to show it.
 */
package com.wellebex.jrescloud.rpc.def.router;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.partition.support.PartitionUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcContext;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Rule-driven routing of real consumer calls. The providers "alpha" (partition p1), "beta"
 * (partition p2) and "gamma" export the services on this host, registered in ZooKeeper; the
 * consumer's rules come from ZooKeeper too; they are kept by application, so each job's service
 * runs under applications of its own. Every service answers with the provider's name and
 * partition.
 */
class RoutingJobsTest {

    static TestingServer zk;
    static ConfigurableApplicationContext[] providers;
    static ConfigurableApplicationContext consumer;
    static Client client;
    static IRpcContext rpcContext;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        // The canary and functional rules name this host's address, which matches where every
        // provider here runs.
        String ip = NetUtils.getLocalHost();
        // This curator only seeds persistent nodes and is closed right after; the contexts use
        // their own clients.
        try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            curator.start();
            // canary: users 100-199 and the listed 9001 go to the canary provider gamma
            put(curator, "/config/canary/v1/default/rules/r1", "{\"group\":\"g1\",\"service_name\":\"gamma\","
                    + "\"version\":\"1.0.0\",\"addr\":\"" + ip + "\",\"user_field\":\"custId\","
                    + "\"white_range\":[\"100-199\"],\"user_list_file\":[\"vip\"]}");
            // Newline-separated user list. 9001 is one of its entries, which is why the canary
            // test routes it to gamma.
            put(curator, "/config/canary/v1/default/rules_file/vip", "9001\n9002");
            // functional: the functions of file f1 go to "func" in partition p2 (beta)
            put(curator, "/config/divide_func/v1/default/rules/r1", "{\"group\":\"g1\",\"service_name\":\"func\","
                    + "\"version\":\"1.0.0\",\"partition\":\"p2\",\"addr\":\"" + ip + "\",\"functions_file\":[\"f1\"]}");
            // Entries are separated by \r\n. 530001 matches listed() exactly, and 5399* matches
            // wildcard()'s 539901. other()'s 530002 matches neither.
            put(curator, "/config/divide_func/v1/default/rules_file/f1", "530001\r\n5399*");
            // service redirect: function 540001 of alpha is served by beta
            put(curator, "/config/service_split/v1/default/r1", "{\"group\":\"g1\",\"service_name\":\"alpha\","
                    + "\"version\":\"1.0.0\",\"dst_service_name\":\"beta\",\"functions\":[\"540001\"]}");
            // partition (010_common Boot rules): custId a,b -> p1, c -> p2, x refused
            put(curator, "/config/location/v1/default/rules/part", "{\"service_name\":\"part\",\"group\":\"g1\","
                    + "\"location_type\":\"db\",\"config\":{\"column\":\"custId\",\"enum_rules\":{\"a,b\":\"p1\",\"c\":\"p2\"},"
                    + "\"forbidden_enum_rules\":[\"x\"]}}");
        }
        // alpha exports all four services, beta all but the canary service, and gamma only the
        // canary service. Partitions come from app.partition; gamma has none.
        providers = new ConfigurableApplicationContext[]{
                start(Alpha.class, "app.name=alpha", "app.partition=p1"),
                start(Beta.class, "app.name=beta", "app.partition=p2"),
                start(Gamma.class, "app.name=gamma")};
        // Each router is switched on separately. force.remote keeps calls going over the network
        // even when a service could be found locally.
        consumer = start(Consumer.class, "app.name=routing-consumer", "rpc.consumer.force.remote=true",
                "rpc.consumer.canary.enable=true",
                "rpc.consumer.router.functional.enable=true",
                "rpc.consumer.router.service.redirect.enable=true",
                "rpc.consumer.router.enable=true");
        client = consumer.getBean(Client.class);
        rpcContext = consumer.getBean(IRpcContext.class);
        // Blocks until the partition rule resolves custId c to p2. This way no test runs before
        // the location rules are loaded.
        await().atMost(Duration.ofSeconds(20)).until(() -> "p2".equals(PartitionUtils.getPartition("part", "g1", "custId", "c")));
    }

    private static void put(CuratorFramework curator, String path, String data) throws Exception {
        curator.create().creatingParentsIfNeeded().forPath(path, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each context gets its own free port. The shared group, version, timeout and registry
     * properties are set first, and the caller's properties are added after them.
     */
    private static ConfigurableApplicationContext start(Class<?> app, String... properties) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE)
                .properties("app.group=g1", "app.version=1.0.0", "rpc.consumer.timeout=3000",
                        "app.registry.address=" + zk.getConnectString(), "rpc.protocol.port=" + port)
                .properties(properties).run();
    }

    @AfterEach
    void clearSharding() {
        // Sharding lives in the calling thread's context. Clearing it keeps one test's custId from
        // leaking into the next.
        rpcContext.clearCurrentSharding();
    }

    @AfterAll
    static void stop() throws Exception {
        if (consumer != null) {
            consumer.close();
        }
        for (ConfigurableApplicationContext context : providers) {
            context.close();
        }
        zk.close();
    }

    @Test
    void canaryUsersReachTheCanaryProviderOnly() {
        for (int i = 0; i < 4; i++) {
            // custId 150 lies in the white range 100-199, so the call goes to gamma. gamma has no
            // partition, so the answer is "gamma:".
            rpcContext.setCurrentSharding("{\"custId\":\"150\"}");
            assertThat(client.canary.app()).isEqualTo("gamma:");
            rpcContext.setCurrentSharding("{\"custId\":\"9001\"}");
            assertThat(client.canary.app()).isEqualTo("gamma:");
            // outside the white range and list, or no user field at all: the provider without rule
            rpcContext.setCurrentSharding("{\"custId\":\"250\"}");
            // 250 is outside the range and not in the vip list, so the call goes to the provider
            // without a canary rule, alpha.
            assertThat(client.canary.app()).isEqualTo("alpha:p1");
            rpcContext.clearCurrentSharding();
            assertThat(client.canary.app()).isEqualTo("alpha:p1");
        }
    }

    @Test
    void aFailedRuleReadKeepsTheRulesAndEndsThePass() throws Exception {
        // A separate client whose curator is closed after start(). This makes the next rule read
        // in RouterTask fail.
        CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        CanaryClient canary = new CanaryClient(curator, null);
        canary.start();
        // Copied so the check below compares against the rules as they were before the failed
        // pass.
        Map<String, CanaryRule> rules = new HashMap<>(CanaryCache.getRules());
        assertThat(rules).isNotEmpty();
        curator.close();
        // Runs one resolution pass directly. After the failure the cached rules must be unchanged
        // and the state back to STATE_FREE, so later passes can still run.
        canary.new RouterTask().run();
        assertThat(CanaryCache.getRules()).isEqualTo(rules);
        assertThat(canary.state).isEqualTo(AbstractZkClient.STATE_FREE);
    }

    @Test
    void functionsOfARuleGoToItsProviderOthersToProvidersWithoutRule() {
        for (int i = 0; i < 4; i++) {
            // listed() and wildcard() match file f1, whose rule points at func in partition p2, so
            // they reach beta. other() matches no entry and goes to alpha, which has no such rule.
            assertThat(client.func.listed()).isEqualTo("beta:p2");
            assertThat(client.func.wildcard()).isEqualTo("beta:p2");
            assertThat(client.func.other()).isEqualTo("alpha:p1");
        }
    }

    @Test
    void redirectedFunctionReachesTheTargetServiceOthersStay() {
        for (int i = 0; i < 4; i++) {
            // Only 540001 is listed in the redirect rule, so redirected() moves from alpha to beta
            // while kept() stays on alpha.
            assertThat(client.redirect.redirected()).isEqualTo("beta:p2");
            assertThat(client.redirect.kept()).isEqualTo("alpha:p1");
        }
    }

    @Test
    void shardingValueSelectsThePartitionAndForbiddenValuesAreRefused() {
        for (int i = 0; i < 4; i++) {
            // The enum rules send a and b to p1 (alpha) and c to p2 (beta).
            rpcContext.setCurrentSharding("{\"custId\":\"a\"}");
            assertThat(client.part.app()).isEqualTo("alpha:p1");
            rpcContext.setCurrentSharding("{\"custId\":\"c\"}");
            assertThat(client.part.app()).isEqualTo("beta:p2");
        }
        // x is in forbidden_enum_rules, so the call is refused with an RpcException carrying error
        // code "2615".
        rpcContext.setCurrentSharding("{\"custId\":\"x\"}");
        assertThatThrownBy(() -> client.part.app()).isInstanceOf(RpcException.class)
                .satisfies(e -> assertThat(((RpcException) e).getErrorCode()).isEqualTo("2615"));
        // routing switched off for the calls of this thread: any provider
        rpcContext.closeCurrentSharding();
        assertThat(client.part.app()).isIn("alpha:p1", "beta:p2");
        rpcContext.reopenCurrentSharding();
    }

    @CloudService
    public interface CanaryService {
        @CloudFunction(functionId = "520001")
        String app();
    }

    /** Application "func" on alpha (partition p1) and beta (partition p2). */
    @CloudService(application = "func")
    public interface FuncService {
        @CloudFunction(functionId = "530001")
        String listed();

        @CloudFunction(functionId = "539901")
        String wildcard();

        @CloudFunction(functionId = "530002")
        String other();
    }

    /** Exported under each provider's own application. */
    @CloudService
    public interface RedirectService {
        @CloudFunction(functionId = "540001")
        String redirected();

        @CloudFunction(functionId = "540002")
        String kept();
    }

    /** Application "part" on alpha (partition p1) and beta (partition p2). */
    @CloudService(application = "part")
    public interface PartService {
        @CloudFunction(functionId = "550001")
        String app();
    }

    public abstract static class Named {
        /**
         * The partition defaults to empty, so a provider without app.partition answers "name:", as
         * gamma does.
         */
        @Value("${app.name}:${app.partition:}")
        String app;

        public String app() {
            return app;
        }
    }

    public static class CanaryImpl extends Named implements CanaryService {
    }

    public static class PartImpl extends Named implements PartService {
    }

    public static class FuncImpl extends Named implements FuncService {
        public String listed() {
            return app;
        }

        public String wildcard() {
            return app;
        }

        public String other() {
            return app;
        }
    }

    public static class RedirectImpl extends Named implements RedirectService {
        public String redirected() {
            return app;
        }

        public String kept() {
            return app;
        }
    }

    public static class Client {
        @CloudReference
        CanaryService canary;
        @CloudReference
        FuncService func;
        @CloudReference
        RedirectService redirect;
        @CloudReference
        PartService part;
    }

    /**
     * alpha hosts every implementation, including the canary one that gamma shares.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import({CanaryImpl.class, FuncImpl.class, RedirectImpl.class, PartImpl.class})
    static class Alpha {
    }

    /**
     * beta has no CanaryImpl, so canary calls can only reach alpha or gamma.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import({FuncImpl.class, RedirectImpl.class, PartImpl.class})
    static class Beta {
    }

    /**
     * gamma serves only the canary service, which is the target of the canary rule.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(CanaryImpl.class)
    static class Gamma {
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(Client.class)
    static class Consumer {
    }
}
