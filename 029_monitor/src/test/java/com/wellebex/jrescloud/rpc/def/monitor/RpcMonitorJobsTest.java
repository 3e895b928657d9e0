/*
 * Boots one application on a random web port that exports EchoService over protocol t3 on a free
 * port and also consumes it through Client, whose reference points at that same port. callOnce
 * makes the echo and fail calls that the counters depend on, only once for the whole class. The
 * endpoint tests then poll with await, because the monitor data is collected on 100 ms intervals.
 * The remaining tests call RpcHealthIndicator, MonitorStat and MetricConvertUtils directly,
 * without going over HTTP.
 */
package com.wellebex.jrescloud.rpc.def.monitor;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.exception.BaseBizException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.monitor.prometheus.util.MetricConvertUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.def.monitor.health.RpcHealthIndicator;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.assertj.core.api.InstanceOfAssertFactories;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

/**
 * One application that provides a @CloudService over the dubbo protocol and consumes it
 * through a direct url; the monitor filters count both sides and the actuator endpoints, the
 * health indicator and Prometheus report them.
 */
@AutoConfigureMetrics
@SpringBootTest(classes = RpcMonitorJobsTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
                "app.name=monitor-app", "app.group=g1", "app.version=1.0.0", "app.owner=ops",
                "rpc.monitor.enable=true", "rpc.monitor.collect.interval=100",
                "hs.monitor.prometheus.enable=true", "hs.monitor.prometheus.collect.interval.ms=100",
                "management.endpoints.web.exposure.include=*", "management.endpoint.health.show-details=always",
                "rpc.protocol.name=t3", "rpc.consumer.timeout=5000"})
class RpcMonitorJobsTest {

    // Picked once when the class loads, before the context starts, so ports() can hand the same
    // value to the server port and to the reference url.
    static final int PORT = freePort();

    // Holds hold() on the provider side until the running-threads test has seen the call; a single
    // countDown releases it.
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    // Each function id becomes the functionName key in the monitor data, and the desc of 810001
    // appears as functionDesc.
    @CloudService
    public interface EchoService {
        @CloudFunction(functionId = "810001", desc = "echo")
        String echo(String text);

        /**
         * Its implementation always throws, and the monitor counts this as a business failure
         * keyed by the error code.
         */
        @CloudFunction(functionId = "810002")
        String fail(String code);

        /**
         * Blocks on RELEASE so the call stays visible as a running provider thread.
         */
        @CloudFunction(functionId = "810003")
        String hold(String text);
    }

    public static class EchoServiceImpl implements EchoService {
        @Override
        public String echo(String text) {
            sleep(5);
            return "echo " + text;
        }

        @Override
        public String fail(String code) {
            // The code argument becomes the error code: E42 from callOnce, reported in failureMap
            // and in the Prometheus error code metric.
            throw new BaseBizException(code, "refused " + code);
        }

        @Override
        public String hold(String text) {
            try {
                // Waits at most 10 s and ignores whether the latch opened, so the call returns
                // text either way.
                RELEASE.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
            }
            return text;
        }
    }

    // Plain bean whose @CloudReference field is filled with the remote EchoService reference; the
    // tests call through client.echo.
    public static class Client {
        @CloudReference
        EchoService echo;
    }

    // The provider implementation and the client live in the same context, so each call is counted
    // on both the consumer side and the provider side.
    @SpringBootApplication
    static class App {
        @Bean
        EchoService echoService() {
            return new EchoServiceImpl();
        }

        @Bean
        Client client() {
            return new Client();
        }
    }

    // Runs before the context is refreshed. The export port and the direct reference url both use
    // PORT, and the t3 scheme matches rpc.protocol.name.
    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        registry.add("rpc.protocol.port", () -> PORT);
        registry.add("app.reference.all.url", () -> "t3://127.0.0.1:" + PORT);
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Client client;

    // Static because JUnit creates a new test instance for each method; an instance field would
    // reset, the calls would be repeated and the counts the tests expect would rise.
    static boolean called;

    private void callOnce() {
        if (called) {
            return;
        }
        called = true;
        // the reference is made before the service is exported: wait for its client to reconnect
        assertThat(await(() -> {
            try {
                return client.echo.echo("a");
            } catch (RpcException e) {
                return null;
            }
        })).isEqualTo("echo a");
        // This second success brings the consumer success count for 810001 to 2.
        assertThat(client.echo.echo("b")).isEqualTo("echo b");
        // Gives one business failure with code E42 for 810002.
        assertThatThrownBy(() -> client.echo.fail("E42")).isInstanceOf(BaseException.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(Object list, String functionName) {
        return ((List<Map<String, Object>>) list).stream().filter(m -> functionName.equals(m.get("functionName")))
                .findFirst().orElse(null);
    }

    // Polls every 100 ms for up to 10 s until the supplier returns non-null. An AssertionError is
    // kept and the call retried, while other exceptions escape. On timeout it rethrows the last
    // AssertionError seen, even if later tries only returned null, or else a plain timed out
    // error.
    private static <T> T await(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 10000;
        AssertionError last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T value = supplier.get();
                if (value != null) {
                    return value;
                }
            } catch (AssertionError e) {
                last = e;
            }
            sleep(100);
        }
        throw last != null ? last : new AssertionError("timed out");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Port 0 makes the OS pick a free port; the socket is closed again before the server binds to
    // it.
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Needs no calls, because providers and consumers are listed from registration, with group,
    // version, parent and application taken from the app.* properties.
    @Test
    @SuppressWarnings("unchecked")
    void rpcListsProvidersAndConsumers() {
        Map<String, Object> rpc = get("/actuator/rpc");
        assertThat((List<Map<String, Object>>) rpc.get("providers")).anySatisfy(p -> assertThat(p)
                .containsEntry("interfaceName", EchoService.class.getName()).containsEntry("group", "g1")
                .containsEntry("version", "1.0.0").containsEntry("parent", "monitor-app")
                .containsEntry("application", "monitor-app"));
        assertThat((List<Map<String, Object>>) rpc.get("consumers")).anySatisfy(c -> assertThat(c)
                .containsEntry("interfaceName", EchoService.class.getName()).containsEntry("group", "g1")
                .containsEntry("parent", "monitor-app"));
    }

    @Test
    void rpcMonitorCountsBothSidesAndFiltersByFunctionIds() {
        callOnce();
        // Waits until the consumer entry of 810001 shows both successful calls, since counts
        // appear only after a collect interval.
        Map<String, Object> echo = await(() -> {
            Map<String, Object> consumer = find(get("/actuator/rpcMonitor").get("consumers"), "810001");
            return consumer != null && Integer.valueOf(2).equals(consumer.get("success")) ? consumer : null;
        });
        assertThat(echo).containsEntry("interfaceName", EchoService.class.getName())
                .containsEntry("functionDesc", "echo").containsEntry("application", "monitor-app");
        // Provider side of the failing call: one failure, counted as business rather than system,
        // with one E42 entry.
        Map<String, Object> failed = await(() -> find(get("/actuator/rpcMonitor").get("providers"), "810002"));
        assertThat(failed).containsEntry("failure", 1).containsEntry("bizFailure", 1).containsEntry("sysFailure", 0)
                .extracting("failureMap").asInstanceOf(InstanceOfAssertFactories.MAP).containsEntry("E42", 1);

        // functionIds narrows both lists: consumers then hold only the 810002 entry, and providers
        // no longer include 810001.
        Map<String, Object> only = get("/actuator/rpcMonitor?functionIds=810002");
        assertThat((List<?>) only.get("consumers")).hasSize(1);
        assertThat(find(only.get("consumers"), "810002")).isNotNull();
        assertThat(find(only.get("providers"), "810001")).isNull();
    }

    @Test
    void intervalEndpointsReportTheCallsOfTheirWindow() {
        callOnce();
        // Type 1 marks the consumer window and type 2 the provider window; each must carry the app
        // metadata and its time range.
        for (String id : new String[] {"rpcMonitorConsumer", "rpcMonitorProvider"}) {
            // Polls until a window comes back whose body lists 810001.
            Map<String, Object> window = await(() -> {
                Map<String, Object> result = get("/actuator/" + id);
                Object body = result.get("body");
                return body != null && find(body, "810001") != null ? result : null;
            });
            assertThat(window).containsEntry("parent", "monitor-app").containsEntry("group", "g1")
                    .containsEntry("owner", "ops").containsKeys("address", "startTime", "endTime");
            assertThat(window.get("type")).isEqualTo(id.endsWith("Consumer") ? 1 : 2);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void healthReportsTheStatusCheckers() {
        // The actuator health tree nests this indicator under components.rpc.
        Map<String, Object> rpc = (Map<String, Object>) ((Map<String, Object>) get("/actuator/health").get("components"))
                .get("rpc");
        assertThat(rpc.get("status")).isEqualTo("UP");
        // only checkers that give details count (here the project's server checker)
        assertThat((Map<String, Object>) ((Map<String, Object>) rpc.get("details")).get("rpcserver"))
                .containsEntry("level", "OK").containsEntry("port", PORT);

        // The monitor health endpoint wraps the same health in a body, with type 0 and the parent
        // name.
        Map<String, Object> health = get("/actuator/rpcMonitorHealth");
        assertThat(health).containsEntry("type", 0).containsEntry("parent", "monitor-app");
        assertThat((Map<String, Object>) health.get("body")).containsKey("rpc").containsEntry("status", "UP");
    }

    public static class FailingChecker implements StatusChecker {
        /**
         * Volatile because check can run on a thread other than the test thread; while the flag is
         * false, check returns null.
         */
        static volatile boolean fail;

        @Override
        public Status check() {
            if (fail) {
                throw new IllegalStateException("broken");
            }
            return null;
        }
    }

    @Test
    void aThrowingCheckerTurnsHealthDown() {
        ExtensionLoader<StatusChecker> loader = ExtensionLoader.getExtensionLoader(StatusChecker.class);
        // The extension loader for StatusChecker is shared by the whole run, so the name is
        // registered only if it is absent.
        if (!loader.hasExtension("failing")) {
            loader.addExtension("failing", FailingChecker.class);
        }
        FailingChecker.fail = true;
        try {
            // A checker that throws must turn the directly built indicator DOWN.
            assertThat(new RpcHealthIndicator().health().getStatus().getCode()).isEqualTo("DOWN");
        } finally {
            // Reset in finally because the extension stays registered for the rest of the run.
            FailingChecker.fail = false;
        }
    }

    @Test
    void snapshotsKeepTheAllTimeTimings() {
        MonitorData data = new MonitorData();
        // A single refreshTime(7) makes 7 both the maximum and the total, and the copy made with
        // true must keep both values.
        data.refreshTime(7);
        MonitorData copy = MonitorStat.copyMonitorDatas(Collections.singletonMap("k", data), true).get("k");
        assertThat(copy.getMaxTime()).isEqualTo(7L);
        assertThat(copy.getTotalTime()).isEqualTo(7L);
    }

    enum Level { LOW }

    // Fixture with a static constant, an enum field and parent/child links, covering the kinds of
    // field the conversion must leave out.
    static class Node {
        static final long SERIAL = 1L;
        long count;
        Level level = Level.LOW;
        Node parent;
        Node child;
    }

    @Test
    void metricConversionSkipsStaticFieldsAndBackReferences() {
        Node parent = new Node();
        parent.count = 1;
        parent.child = new Node();
        parent.child.count = 2;
        // child.parent points back to the root and forms a cycle; the only metrics expected are
        // the two counts, under the prefixes n and n.child.
        parent.child.parent = parent;
        assertThat(MetricConvertUtils.objectToMetrics(parent, new StringBuilder("n")))
                .containsOnly(entry("n.count", 1L), entry("n.child.count", 2L));
    }

    @Test
    @SuppressWarnings("unchecked")
    void clientChannelsAndRunningThreadsAreListed() throws Exception {
        // The calls open at least one client channel, which is listed under protocol t3.
        callOnce();
        Map<String, Object> channels = (Map<String, Object>) get("/actuator/rpcMonitorClientChannel").get("body");
        assertThat(channels).containsEntry("protocol", "t3");
        assertThat((Integer) channels.get("count")).isPositive();

        // Runs on another thread because hold blocks until RELEASE opens.
        CompletableFuture<String> held = CompletableFuture.supplyAsync(() -> client.echo.hold("x"));
        try {
            Map<String, Object> running = await(() -> {
                // The body maps pool names to pools, and each pool's runningThreads are searched
                // for the held call 810003.
                Map<String, Object> body = (Map<String, Object>) get("/actuator/rpcMonitorThread").get("body");
                return body.values().stream()
                        .flatMap(pool -> ((List<Map<String, Object>>) ((Map<String, Object>) pool).get("runningThreads")).stream())
                        .filter(t -> "810003".equals(t.get("functionId"))).findFirst().orElse(null);
            });
            assertThat((String) running.get("threadName")).contains("-thread-");
        } finally {
            // Opens the latch even if the polling failed, so the held call and its provider thread
            // can end.
            RELEASE.countDown();
        }
        // The held call must then complete with its argument within 10 s.
        assertThat(held.get(10, TimeUnit.SECONDS)).isEqualTo("x");
    }

    @Test
    void prometheusShowsTheTimersAndThePullChannels() {
        callOnce();
        // Polls until the scrape contains the provider timer, the endpoint success metric and the
        // queue wait timer, which appear only after a collect interval.
        String text = await(() -> {
            String scrape = rest.getForObject("/actuator/prometheus", String.class);
            return scrape.contains("rpc_monitor_provider_seconds_count") && scrape.contains("rpc_monitor_endpoint_success")
                    && scrape.contains("rpc_monitor_provider_queue_wait_seconds_count")
                    ? scrape : null;
        });
        // The consumer timer of 810001 must count exactly the two echo calls, and the labels must
        // appear in this order with the trailing comma.
        assertThat(text).contains("rpc_monitor_consumer_seconds_count{application=\"monitor-app\",functionDesc=\"echo\","
                + "functionName=\"810001\",interfaceName=\"" + EchoService.class.getName() + "\",} 2.0");
        // The E42 code from callOnce is exported as its own metric, labelled with type consumer.
        assertThat(text).containsPattern("rpc_monitor_endpoint_error_code_failures_E42_numbers\\{.*type=\"consumer\"");
    }
}
