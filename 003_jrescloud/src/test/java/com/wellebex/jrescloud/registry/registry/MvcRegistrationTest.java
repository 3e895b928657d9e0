/*
 * Runs one Spring Boot web app against an in-process ZooKeeper server and inspects the nodes
 * through a separate Curator reader authenticated with the same digest. The tests share static
 * state and run in a fixed order: the rule listener first, then manual registration and
 * subscription, and last the controllers' provider nodes, because that test closes the registry's
 * ZooKeeper client. Each check polls through waitUntil for up to 10 s instead of asserting at
 * once.
 */
package com.wellebex.jrescloud.registry.registry;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.common.annotation.CloudRestController;
import com.wellebex.jrescloud.registry.api.NotifyListener;
import com.wellebex.jrescloud.registry.entity.RegisterContext;
import com.wellebex.jrescloud.registry.entity.URL;
import com.wellebex.jrescloud.registry.util.RegisterUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registration against an in-process ZooKeeper: the web app's controllers are registered as provider
 * nodes, RegisterUtils registers/subscribes by hand, and a rule listener follows its rule node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MvcRegistrationTest {

    /**
     * The same string is given to the reader and to the app, so both authenticate as the one
     * digest user that the rule node's ACL grants.
     */
    static final String AUTHORITY = "jres:pa:ss";

    /**
     * Static, so it is shared across the ordered test methods and set up and torn down once.
     */
    static TestingServer zk;
    static CuratorFramework reader;
    static ConfigurableApplicationContext app;
    static int port;

    @RestController
    static class HelloController {
        @GetMapping("/hello")
        String hello() {
            return "hello";
        }

        @GetMapping("/bye")
        String bye() {
            return "bye";
        }
    }

    @CloudRestController(group = "g2", version = "2.0")
    static class OtherController {
        @GetMapping("/other")
        String other() {
            return "other";
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({HelloController.class, OtherController.class})
    static class RegistryApp {
    }

    @BeforeAll
    static void start() throws Exception {
        // true starts the server at once, on a port the server picks; getConnectString reports it.
        zk = new TestingServer(true);
        reader = CuratorFrameworkFactory.builder().connectString(zk.getConnectString())
                .retryPolicy(new RetryOneTime(200)).authorization("digest", AUTHORITY.getBytes()).build();
        reader.start();
        // the rule node is readable only with hs.registry.authority, whose password holds a ':'
        List<ACL> acl = List.of(new ACL(ZooDefs.Perms.ALL, new Id("digest",
                DigestAuthenticationProvider.generateDigest(AUTHORITY))));
        // Created before the app starts, so the rule listener finds {"v":1} on its first read,
        // which the first test waits for.
        reader.create().creatingParentsIfNeeded().withACL(acl).forPath(TestRuleListener.ROOT, "{\"v\":1}".getBytes());
        // server.port=0 lets the web server take a free port; the registry address points at the
        // in-process server.
        app = new SpringApplicationBuilder(RegistryApp.class).properties(
                "server.port=0", "app.name=reg-app", "app.group=g", "app.version=1.0",
                "app.registry.address=" + zk.getConnectString(), "hs.registry.authority=" + AUTHORITY).run();
        // Read back because port 0 gave a random port, which the provider URLs must contain.
        port = ((WebServerApplicationContext) app).getWebServer().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // app is null if start failed before run returned.
        if (app != null) {
            app.close();
        }
        reader.close();
        zk.close();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is checked before each sleep, so a condition already true returns with no
        // wait, and a late one fails the assertion.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).as("condition within 10 s").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    private static List<String> providers(Class<?> controller) throws Exception {
        String path = "/registry/" + controller.getName() + "/providers";
        // A missing providers node counts as empty, so polling can begin before anything is
        // registered.
        return reader.checkExists().forPath(path) == null ? List.of() : reader.getChildren().forPath(path);
    }

    @Test
    @Order(3)
    void eachControllerIsOneProviderNodeThatGoesWithTheSession() throws Exception {
        // Runs last because it closes the registry's ZooKeeper client, which would break the other
        // two tests.
        waitUntil(() -> providers(HelloController.class).size() == 1
                && providers(OtherController.class).size() == 1);

        // Node names are encoded URLs. The decoded one must hold the real port, the controller's
        // class name as path, both mappings, group g and the application name.
        String hello = URL.decode(providers(HelloController.class).get(0));
        assertThat(hello).startsWith("http://").contains(":" + port + "/" + HelloController.class.getName() + "?")
                .contains("/hello").contains("/bye").contains("group=g&").contains("application=reg-app");
        String other = URL.decode(providers(OtherController.class).get(0));
        // The annotation's group and version replace the app-wide g and 1.0.
        assertThat(other).contains("apis=/other").contains("group=g2").contains("version=2.0");

        // closing the registry's session (what the client's shutdown hook does at exit) drops the nodes
        ZookeeperRegistry registry = (ZookeeperRegistry) RegisterContext.getBootstrap().getRegistry();
        // Closing it directly ends the session, which removes the hook, so the ephemeral provider
        // nodes go away.
        registry.zkClient.close();
        waitUntil(() -> providers(HelloController.class).isEmpty());
    }

    @Test
    @Order(2)
    void registerUtilsRegistersSubscribesAndUnregistersByHand() throws Exception {
        // Starts from the base URL and sets a path that no controller of the app uses.
        URL url = RegisterUtils.build();
        url.setProtocol("http");
        url.setPath("com.example.Manual");
        url.setApis("/manual");
        // Notifications arrive on another thread while the test polls, so the list must tolerate
        // concurrent add and read.
        List<List<URL>> notified = new CopyOnWriteArrayList<>();
        NotifyListener listener = notified::add;

        // Subscribing first lets the addition be seen. Earlier notifications may be empty, so only
        // the latest one is checked for one entry.
        RegisterUtils.subscribe(url, listener);
        RegisterUtils.registerUrl(url);
        waitUntil(() -> !notified.isEmpty()
                && notified.get(notified.size() - 1).size() == 1);
        assertThat(notified.get(notified.size() - 1).get(0).getApis()).isEqualTo("/manual");

        RegisterUtils.unregisterUrl(url);
        // Unregistering must produce a later notification with no URLs.
        waitUntil(() -> notified.get(notified.size() - 1).isEmpty());
        RegisterUtils.unsubscribe(url, listener);
    }

    @Test
    @Order(1)
    void ruleListenerIsCalledBackAfterItsNodeChanges() throws Exception {
        // Order 1: waits for the listener's first read of the node created in start.
        waitUntil(() -> TestRuleListener.last != null
                && TestRuleListener.last.get("v").asInt() == 1);
        // Changing the node's data must reach the listener, which reads it again.
        reader.setData().forPath(TestRuleListener.ROOT, "{\"v\":2}".getBytes());
        waitUntil(() -> TestRuleListener.last.get("v").asInt() == 2);
    }
}
