/*
 * Runs the read-only rules and the registry node of a T3 provider against an in-process ZooKeeper,
 * with a consumer that reaches the provider by a direct url. The static fields are set up once in
 * start() and shared by all three tests, which run in the order of their @Order values. The first
 * test reads the seeded rules. The second rewrites the rule node after the provider has lost its
 * watches. The third reads and disturbs the provider's own service node. stop() closes the
 * contexts before the curator and the server.
 */
package com.wellebex.jrescloud.rpc.def.register;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alibaba.dubbo.common.URL;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.def.readwrite.ZkCurator;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.KillSession;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Governance on a T3 provider with a ZooKeeper registry (TestingServer): the read-only rules of the
 * called function, the provider's service-level node under /service/v1 and the recovery of a
 * lost rule watch. A consumer calls it by a direct url.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GovernanceJobsTest {

    static final String RULES = "/config/readonly/v1/default";
    /**
     * Child of RULES named by the encoded group/application/version triple. It matches the
     * provider's app.group, app.name and app.version set in start(), so the provider reads this
     * node as its own rules.
     */
    static final String RULE = RULES + "/" + URL.encode("g1/rw-app/1.0.0");

    static TestingServer zk;
    static CuratorFramework curator;
    static ConfigurableApplicationContext provider;
    static ConfigurableApplicationContext consumer;
    static RwService rw;

    @BeforeAll
    static void start() throws Exception {
        // The true argument starts the server right away, so its connect string can be used on the
        // next line.
        zk = new TestingServer(true);
        curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        curator.start();
        // Written before the provider starts, so the first rule read already sees function 560001
        // as read-only.
        curator.create().creatingParentsIfNeeded().forPath(RULE, rules(1));
        int port;
        // Binds port 0 to get a free port from the OS and closes the socket at once. The same
        // number becomes the provider's protocol port and the port in the consumer's direct url.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // rpc.rule.autocheck.interval=500 together with the recover switch is what lets the second
        // test see a rule change that no watch reports.
        provider = new SpringApplicationBuilder(Provider.class).web(WebApplicationType.NONE).properties(
                "app.name=rw-app", "app.group=g1", "app.version=1.0.0", "app.partition=p1",
                "app.registry.address=" + zk.getConnectString(), "rpc.protocol.name=t3", "rpc.protocol.port=" + port,
                "rpc.consumer.readwrite.enable=true", "rpc.rule.trigger.recover.enable=true",
                "rpc.rule.autocheck.interval=500").run();
        // The consumer has no registry address. Its rwsvc reference goes straight to the
        // provider's t3 port, keyed by the service name "rwsvc" on RwService.
        consumer = new SpringApplicationBuilder(Consumer.class).web(WebApplicationType.NONE).properties(
                "app.name=rw-consumer", "app.group=g1", "app.version=1.0.0", "rpc.consumer.timeout=5000",
                "app.reference.rwsvc.url=t3://127.0.0.1:" + port).run();
        // Client is imported into the consumer context, so its @CloudReference field holds the
        // remote proxy.
        rw = consumer.getBean(Client.class).rw;
    }

    /** Function 560001 read-only or not; 560002 never. */
    static byte[] rules(int readonly) {
        // Builds the JSON rule array. rules(1) gives
        // [{"function_id":"560001","readonly":1},{"function_id":"560002","readonly":0}], and
        // rules(0) sets both functions to 0.
        return ("[{\"function_id\":\"560001\",\"readonly\":" + readonly + "},{\"function_id\":\"560002\",\"readonly\":0}]")
                .getBytes(StandardCharsets.UTF_8);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null checks let stop() run even when start() failed before a context was built. The
        // consumer is closed before the provider it calls.
        if (consumer != null) {
            consumer.close();
        }
        if (provider != null) {
            provider.close();
        }
        curator.close();
        zk.close();
    }

    @Test
    @Order(1)
    void readWriteSplittingAnswersFromTheRulesOfTheCalledFunction() {
        // Both service methods return the same context flag, so the two different answers can only
        // come from the function ids. 560001 is readonly 1, so the flag is true; 560002 is
        // readonly 0, so it is false.
        assertThat(rw.query()).isTrue();
        assertThat(rw.update()).isFalse();
    }

    @Test
    @Order(2)
    void aRuleChangeMissedByTheWatchesReachesTheListenersByTheStatCheck() throws Exception {
        // the provider's client loses its watches on the rules (as after a missed notification)
        ZooKeeper zooKeeper = provider.getBean(ZkCurator.class).get().getZookeeperClient().getZooKeeper();
        // Removes both the children watch on the parent and the data watch on the rule node, so
        // neither the delete nor the create below notifies the provider.
        zooKeeper.removeAllWatches(RULES, Watcher.WatcherType.Any, true);
        zooKeeper.removeAllWatches(RULE, Watcher.WatcherType.Any, true);
        // Deleting and creating again, instead of setting data, gives the node a new stat. That
        // new stat is what the periodic check compares against.
        curator.delete().forPath(RULE);
        curator.create().forPath(RULE, rules(0));
        // no watch fires; the periodic check sees the stat of the rules path drift and replays it
        await().atMost(Duration.ofSeconds(30)).until(() -> !rw.query());
        assertThat(rw.update()).isFalse();
    }

    @Test
    @Order(3)
    void serviceNodeIsRegisteredAndReplacedUnderANewSession() throws Exception {
        CuratorFramework client = provider.getBean(ZkCurator.class).get();
        // Polls serviceNode() until the provider's node shows up under /service/v1.
        String node = await().atMost(Duration.ofSeconds(20)).until(GovernanceJobsTest::serviceNode, Optional::isPresent).get();
        // The node name is an encoded URL. The provider runs in this JVM, so the decoded name ends
        // with this process's pid.
        assertThat(URL.decode(node)).startsWith("t3://").contains("group=g1&application=rw-app&version=1.0.0")
                .contains("&partition=p1").endsWith("&pid=" + ProcessHandle.current().pid());
        long session = client.getZookeeperClient().getZooKeeper().getSessionId();
        // The node is ephemeral and owned by the provider client's current session.
        assertThat(owner(node)).isEqualTo(session);

        // a node of the same process left by another session (one that has not timed out yet)
        curator.delete().forPath("/service/v1/" + node);
        // Recreated under the test's own curator session. The node keeps the same name but now has
        // a live owner other than the provider.
        curator.create().withMode(CreateMode.EPHEMERAL).forPath("/service/v1/" + node);
        // the client's session is lost: once reconnected, the node is registered again under the
        // new session, the stale one removed
        KillSession.kill(client.getZookeeperClient().getZooKeeper());
        // Waits until the provider has a new session and the node belongs to that session. While
        // the node is absent owner() is null, and Long.equals(null) is false, so the wait
        // continues.
        await().atMost(Duration.ofSeconds(30)).until(() -> {
            long current = client.getZookeeperClient().getZooKeeper().getSessionId();
            return current != session && Long.valueOf(current).equals(owner(node));
        });
        // Exactly one node is left, so the stale copy was not kept alongside the new one.
        assertThat(curator.getChildren().forPath("/service/v1")).containsOnly(node);
    }

    private static Optional<String> serviceNode() throws Exception {
        // Returns empty until the parent exists, so the await keeps polling instead of failing on
        // a missing node.
        if (curator.checkExists().forPath("/service/v1") == null) {
            return Optional.empty();
        }
        List<String> nodes = curator.getChildren().forPath("/service/v1");
        return nodes.stream().filter(n -> URL.decode(n).contains("application=rw-app")).findFirst();
    }

    private static Long owner(String node) throws Exception {
        Stat stat = curator.checkExists().forPath("/service/v1/" + node);
        // Null when the node is absent. The ephemeral owner of a live node is the session id that
        // created it.
        return stat == null ? null : stat.getEphemeralOwner();
    }

    @CloudService(service = "rwsvc")
    public interface RwService {
        @CloudFunction(functionId = "560001")
        boolean query();

        @CloudFunction(functionId = "560002")
        boolean update();
    }

    public static class RwServiceImpl implements RwService {

        @Autowired
        private IRpcContext rpcContext;

        @Override
        public boolean query() {
            // Gives the same answer as query(); only the function id on the interface sets them
            // apart.
            return rpcContext.isReadWriteSplitting();
        }

        @Override
        public boolean update() {
            return rpcContext.isReadWriteSplitting();
        }
    }

    public static class Client {
        @CloudReference
        RwService rw;
    }

    /**
     * Provider exports only RwServiceImpl. ReadWriteOverDubboTest reuses this configuration.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(RwServiceImpl.class)
    static class Provider {
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(Client.class)
    static class Consumer {
    }
}
