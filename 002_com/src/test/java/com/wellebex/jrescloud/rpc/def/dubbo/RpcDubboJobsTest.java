/*
 * Runs one provider and one consumer context against a shared ZooKeeper TestingServer for the
 * whole class. Each test drives calls through the consumer's Client references or its
 * IRpcProxyFactory and checks results, exceptions, captured log lines or the EVENTS lists. The
 * contexts, the Client bean and the consumer's IRpcContext are static and shared, so context set
 * on rpcContext before a call affects that call, and tests clear it where isolation matters. The
 * provider starts first, because its port feeds the consumer's direct url property.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.fastjson.JSON;
import com.alibaba.dubbo.rpc.RpcException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;
import com.wellebex.jrescloud.rpc.parameter.T3InvokeParam;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import javax.validation.Validation;

/**
 * The RPC jobs over the dubbo protocol: a provider and a consumer application (two contexts)
 * with a ZooKeeper registry (TestingServer) and a direct url.
 */
class RpcDubboJobsTest {

    static TestingServer zk;
    static int port;
    /**
     * Left null if startup fails before assignment; stop checks for that before closing.
     */
    static ConfigurableApplicationContext provider;
    static ConfigurableApplicationContext consumer;
    static Consumers.Client client;
    static IRpcContext rpcContext;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        port = RpcContexts.freePort();
        // Wrapper is named as the result wrapper here; rpc.trace.log is set on both sides, and the
        // span test reads the lines of both.
        provider = RpcContexts.start(Providers.class, "app.name=provider",
                "app.registry.address=" + zk.getConnectString(),
                "rpc.protocol.port=" + port,
                "rpc.provider.resultWrapFilter=" + Providers.Wrapper.class.getName(),
                "rpc.trace.log=true");
        // test.direct.service resolves the trimmed " ${test.direct.service} " reference to
        // "greeting", and app.reference.greeting.url points it straight at the provider's port;
        // the consumer takes its own free port so the two contexts do not clash.
        consumer = RpcContexts.start(Consumers.class, "app.name=consumer",
                "app.registry.address=" + zk.getConnectString(),
                "rpc.protocol.port=" + RpcContexts.freePort(),
                "rpc.consumer.force.remote=true",
                "rpc.consumer.retries=0", // a timed-out call is not tried again with the URL timeout
                "test.direct.service=greeting",
                "app.reference.greeting.url=dubbo://127.0.0.1:" + port,
                "rpc.trace.log=true");
        client = consumer.getBean(Consumers.Client.class);
        rpcContext = consumer.getBean(IRpcContext.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Each context is closed only if it was created.
        if (consumer != null) {
            consumer.close();
        }
        if (provider != null) {
            provider.close();
        }
        zk.close();
    }

    @Test
    void exportedByAnnotationRegisteredAndConsumed() throws Exception {
        try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            curator.start();
            // The provider url is URL-encoded: "%3A" is ':' and "%3D" is '=', so this checks
            // ":<port>" and "group=g1" on the single registered provider.
            assertThat(curator.getChildren().forPath("/dubbo/" + GreetingService.class.getName() + "/providers"))
                    .singleElement().asString().contains("%3A" + port).contains("group%3Dg1");
        }
        assertThat(client.greeting.greet("rpc")).isEqualTo("hello rpc");
        // a direct url from app.reference.<service>.url, the service read from "${...}"
        assertThat(client.direct.greet("direct")).isEqualTo("hello direct");
    }

    /** The lines that the named logger writes while the call runs and for the second after it. */
    static List<String> logged(String logger, Runnable call) {
        List<String> lines = new CopyOnWriteArrayList<>();
        // Name "capture", no filter, no layout, and ignoreExceptions true; only the formatted
        // message text is kept.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        // Started before attaching, so log4j accepts events for it.
        capture.start();
        // Cast to the log4j-core Logger, which allows an appender to be added directly.
        Logger captured = (Logger) LogManager.getLogger(logger);
        captured.addAppender(capture);
        try {
            call.run();
            // The condition is always true, so this simply waits for the poll delay to let late
            // lines arrive.
            await().pollDelay(Duration.ofSeconds(1)).until(() -> true);
        } finally {
            // Detached even if the call throws, so later tests do not feed this list.
            captured.removeAppender(capture);
        }
        return lines;
    }

    /** The provider writes its span (SR/SS, 033's JSON output) under the consumer's trace id. */
    @Test
    void providerSpansAreWrittenUnderTheConsumersTraceId() {
        // Parses each line as JSON and groups entry 3 of its "info" array by entry 0.
        Map<String, List<String>> modulesByTraceId = logged("com.wellebex.jrescloud.common.log.trace.Trace",
                () -> client.greeting.greet("t")).stream().map(line -> JSON.parseObject(line).getJSONArray("info"))
                .collect(Collectors.groupingBy(info -> info.getString(0), Collectors.mapping(info -> info.getString(3), Collectors.toList())));
        // anySatisfy tolerates other groups captured in the same window; one group must hold
        // exactly the four span kinds.
        assertThat(modulesByTraceId.values()).anySatisfy(modules -> assertThat(modules).containsExactlyInAnyOrder("SR", "SS", "CS", "CR"));
    }

    @Test
    void businessExceptionKeepsCodeAndMessage() {
        // The failing call is asserted inside the capture, so the expected exception does not
        // escape logged.
        List<String> bizerr = logged("com.wellebex.jrescloud.common.log.bizerr.Bizerr",
                () -> assertThatThrownBy(() -> client.greeting.fail("E101")));
        // the provider (ExceptionFilter) and the consumer (ExceptionConsumerFilter) write the business error log
        assertThat(bizerr).hasSize(2).allMatch(line -> line.contains("E101") && line.contains("bad request E101")
                && line.contains(GreetingService.class.getName() + ".fail"));

        // A second call checks that the exception itself keeps code "E100" and message "bad
        // request E100".
        assertThatThrownBy(() -> client.greeting.fail("E100"))
                .isInstanceOf(BaseException.class)
                .satisfies(e -> {
                    assertThat(((BaseException) e).getErrorCode()).isEqualTo("E100");
                    assertThat(((BaseException) e).getErrorMessage()).isEqualTo("bad request E100");
                });
        // an undeclared exception of a class the consumer may lack travels as its text
        assertThatThrownBy(() -> client.greeting.failForeign("not here"))
                .isExactlyInstanceOf(RuntimeException.class)
                .hasMessageContaining("NotImplementedException").hasMessageContaining("not here");
    }

    @Test
    void stockDubboRaisesTheProjectsRpcException() {
        // no provider in group "none": the stock cluster invoker throws RpcException, which must
        // be the project's copy (a BaseRpcException), not the stock class
        IRpcProxyFactory factory = consumer.getBean(IRpcProxyFactory.class);
        // Group "none" has no provider registered, while the provider runs in group g1.
        GreetingService missing = factory.getProxy(GreetingService.class, "none", null, null, null, null, null, null);
        assertThatThrownBy(() -> missing.greet("x"))
                .isInstanceOf(RpcException.class).isInstanceOf(BaseRpcException.class);
        // Checks where the class was loaded from: its code-source location must not contain
        // "dubbo".
        assertThat(RpcException.class.getProtectionDomain().getCodeSource().getLocation().toString())
                .doesNotContain("dubbo");
    }

    @Test
    void futureCallbackAndOneWayCalls() throws Exception {
        // A future-type reference returns null at once; the value arrives through the future that
        // rpcContext exposes after the call.
        assertThat(client.future.slow(50)).isNull();
        Future<?> future = rpcContext.getFuture();
        assertThat(future.get()).isEqualTo("slept 50");

        assertThat(client.callback.greet("cb")).isNull();
        await().atMost(Duration.ofSeconds(5)).until(() -> Consumers.EVENTS.contains("success:greet:hello cb"));
        // The return value is ignored; the failure reaches RecordingCallback with the provider's
        // message "bad request E7".
        client.callback.fail("E7");
        await().atMost(Duration.ofSeconds(5)).until(() -> Consumers.EVENTS.contains("failure:fail:bad request E7"));

        client.oneway.notifyOneWay("ping");
        // Polled because a one-way call returns before the provider runs it.
        await().atMost(Duration.ofSeconds(5)).until(() -> Providers.EVENTS.contains("oneway:ping"));
    }

    @Test
    void futureWaitsAGetTimeoutBeyondIntMillis() throws Exception {
        // 3000 ms exceeds the 1500 ms sleep, so the call finishes within its timeout.
        rpcContext.setTimeout(3000);
        assertThat(client.future.slow(1500)).isNull();
        // 30 days in ms exceed an int; the wait must not fall back to the 1 s default
        assertThat(rpcContext.getFuture().get(30, TimeUnit.DAYS)).isEqualTo("slept 1500");
    }

    @Test
    void callContextCarriesBaggageTagsTimeoutAndTraceFlags() {
        // Each setting below applies to the next call made through this context.
        rpcContext.putRequestBaggage("user", "u1");
        rpcContext.setTag("gray");
        rpcContext.setTimeout(2500);
        rpcContext.setTraceFlag("2");
        rpcContext.set("bodyinfo.locale", "en_US");
        Map<String, String> seen = client.greeting.context("user");
        assertThat(seen).containsEntry("baggage", "u1").containsEntry("tag", "gray")
                .containsEntry("timeout", null).containsEntry("traceFlag", "2").containsEntry("locale", "en_US")
                .containsEntry("functionId", GreetingService.class.getName() + ".context");
        // trace ids are propagated to the provider's trace context (032_trace)
        assertThat(seen.get("traceId")).isNotEmpty();
        assertThat(rpcContext.getResponseBaggage("answer")).isEqualTo("42");
        // Request baggage with a "trace." key is refused with a BaseRpcException.
        assertThatThrownBy(() -> rpcContext.putRequestBaggage("trace.x", "v")).isInstanceOf(BaseRpcException.class);
        // Clears the baggage, tag, timeout and flags so they do not leak into other tests that
        // share this static context.
        rpcContext.clearContext();
    }

    /**
     * The custom timeout (not sent, above), then rpc.consumer.functionIdTimeout, then the URL. Stock
     * DubboInvoker raises the timeout with its own code, which RpcException reads as a timeout.
     */
    @Test
    void callContextAndFunctionTimeoutsBoundTheWait() {
        // A 600 ms sleep finishes within the consumer's 3000 ms default, so this call succeeds.
        assertThat(client.greeting.slow(600)).isEqualTo("slept 600");
        // A 200 ms bound on a 600 ms sleep makes the next call time out.
        rpcContext.setTimeout(200);
        assertThatThrownBy(() -> client.greeting.slow(600)).isInstanceOf(RpcException.class)
                .matches(e -> ((RpcException) e).isTimeout()).hasMessageContaining("timeout: 200 ms");
        // The format is "interface name.method|milliseconds"; 300 ms is below the 600 ms sleep,
        // and the message shows 300, so the earlier 200 ms covered only that one call.
        System.setProperty("rpc.consumer.functionIdTimeout", GreetingService.class.getName() + ".slow|300");
        try {
            assertThatThrownBy(() -> client.greeting.slow(600)).isInstanceOf(RpcException.class)
                    .hasCauseInstanceOf(TimeoutException.class).hasMessageContaining("timeout: 300 ms");
        } finally {
            // Removed even on failure, so later slow calls fall back to the URL timeout.
            System.clearProperty("rpc.consumer.functionIdTimeout");
        }
    }

    @Test
    void userFiltersAndResultWrapperRunInTheCall() {
        // Both lists are static and shared with other tests, so they are emptied before exact
        // checks.
        Consumers.EVENTS.clear();
        Providers.EVENTS.clear();
        assertThat(client.filtered.greet("f")).isEqualTo("hello f");
        assertThat(Consumers.EVENTS).containsExactly(
                "consumer-before:" + GreetingService.class.getName() + ".greet", "consumer-after:hello f");
        // a slow call that timed out in another test may still end on the provider
        assertThat(Providers.EVENTS).filteredOn(event -> !event.endsWith(":slow"))
                .containsExactly("provider-before:greet:greet", "provider-after:greet");
        // the other references of the same interface share no filters with it
        client.greeting.greet("g");
        // Still two entries after the call through the unfiltered reference, so it fired no
        // consumer filter.
        assertThat(Consumers.EVENTS).hasSize(2);
        // The provider's Wrapper rewrites only this method's result.
        assertThat(client.greeting.wrapped("v")).isEqualTo("<v>");
    }

    @Test
    void validationRejectsBadArgumentsAndNulls() throws Exception {
        // 1.25 has two decimals and "总额" is 6 bytes, so both constraints pass.
        assertThat(client.checked.save(new Amount(1.25, "总额"), "ok")).isEqualTo("总额=1.25");
        // 1.255 has three decimals: validation fails with error code "2610", and the message names
        // the field.
        assertThatThrownBy(() -> client.checked.save(new Amount(1.255, "总额"), "ok"))
                .isInstanceOf(RpcException.class).satisfies(e -> assertThat(((RpcException) e).getErrorCode()).isEqualTo("2610"))
                .hasMessageContaining("value");
        // three Chinese characters are 9 bytes in UTF-8, over the maximum of 6
        assertThatThrownBy(() -> client.checked.save(new Amount(1.0, "总金额"), "ok"))
                .isInstanceOf(RpcException.class).hasMessageContaining("name");
        // A null remark is rejected because the service enables null validation.
        assertThatThrownBy(() -> client.checked.save(new Amount(1.0, "a"), null))
                .isInstanceOf(RpcException.class).hasMessageContaining("null");
        // the numeric JSON annotation writes two decimals
        assertThat(new ObjectMapper().writeValueAsString(new Amount(3.1, "x"))).contains("\"value\":3.10");
    }

    @Test
    void numericJsonIgnoresACommaDecimalDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as decimal separator, so locale-formatted output would
        // show "3,10".
        Locale.setDefault(Locale.GERMANY);
        try {
            assertThat(new ObjectMapper().writeValueAsString(new Amount(3.1, "x"))).contains("\"value\":3.10");
            // the validator counts the decimals alike
            assertThat(Validation.buildDefaultValidatorFactory().getValidator().validate(new Amount(1.255, "x"))).isNotEmpty();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void proxyFactoryMakesProxiesAndGenericCalls() {
        IRpcProxyFactory factory = consumer.getBean(IRpcProxyFactory.class);
        // Direct url with a 2000 ms timeout; the null arguments are left at their defaults.
        GreetingService byCode = factory.getProxy(GreetingService.class, null, null, null,
                "dubbo://127.0.0.1:" + port, 2000, null, null);
        assertThat(byCode.greet("code")).isEqualTo("hello code");
        // Group "g1" and version "1.0.0" match the defaults from RpcContexts; "generic" is the
        // argument passed to greet, hence "hello generic".
        T3InvokeParam param = new T3InvokeParam(null, GreetingService.class.getName(), "g1", "1.0.0", "greet", null,
                "generic", null, "dubbo://127.0.0.1:" + port, 2000, null, null);
        assertThat(factory.genericInvokeT3(param)).isEqualTo("hello generic");
    }

    @Test
    void proxyFactoryExportsAnInterfaceWithoutAnnotation() {
        // Exports Plain at runtime on the provider's port; the consumer reaches it only through
        // the direct url.
        provider.getBean(IRpcProxyFactory.class).proxyService(text -> "plain " + text, Providers.Plain.class, null);
        Providers.Plain plain = consumer.getBean(IRpcProxyFactory.class).getProxy(Providers.Plain.class, null, null, null,
                "dubbo://127.0.0.1:" + port, 2000, null, null);
        assertThat(plain.echo("x")).isEqualTo("plain x");
    }
}
