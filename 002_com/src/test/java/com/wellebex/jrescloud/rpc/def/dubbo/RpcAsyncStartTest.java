/*
 * Starts the provider configuration with the asynchronous start switched on and checks the order
 * of events and the outcome. An ApplicationRunner probes ZooKeeper for GreetingService providers
 * before the ready event fires. Afterwards, both service configs must be exported and a remote
 * call must succeed. A second test starts without a registry and with the export-only async type.
 * It installs a context class loader that records lookups, and exports an unannotated interface by
 * code from a runner. It then calls both services over a direct dubbo url. SEEN and zkConnect are
 * static so that bean lambdas and the probe can reach them.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import com.wellebex.jrescloud.rpc.event.JresApplicationReadyEvent;

/**
 * The asynchronous start (rpc.start.async.*): the service configs are built and exported on
 * chain threads, and the services are registered only once the application runs.
 */
class RpcAsyncStartTest {

    /**
     * Filled by the runner and the ready listener in that order; cleared at the start of each
     * parameterized run.
     */
    static final List<String> SEEN = new CopyOnWriteArrayList<>();

    /**
     * Assigned in each run before the context starts, because the probe runner calls registered()
     * during startup.
     */
    static String zkConnect;

    @Configuration(proxyBeanMethods = false)
    @Import(Providers.class)
    static class App {

        /** Runs after the refresh and before the application is running. */
        @Bean
        ApplicationRunner registryProbe() {
            // Expected to record "registered:false", showing that the services are not yet in
            // ZooKeeper when runners execute.
            return args -> SEEN.add("registered:" + registered());
        }

        @EventListener
        public void onReady(JresApplicationReadyEvent event) {
            // Recorded after the runner; the test requires exactly "registered:false" followed by
            // "ready".
            SEEN.add("ready");
        }
    }

    /** Exports a service by code while the start's exports run on the chain. */
    @Configuration(proxyBeanMethods = false)
    @Import(Providers.class)
    static class ExportByCode {

        @Bean
        ApplicationRunner exportPlain(IRpcProxyFactory factory) {
            // The lambda implements Plain; a remote echo("direct") returns "plain direct".
            return args -> factory.proxyService(text -> "plain " + text, Providers.Plain.class, null);
        }
    }

    /**
     * Opens a short-lived Curator client on each call. It returns true only when the providers
     * node exists and has at least one child. Checking existence first keeps getChildren from
     * throwing on a node that is not there yet.
     */
    static boolean registered() throws Exception {
        try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zkConnect, new RetryOneTime(100))) {
            curator.start();
            String path = "/dubbo/" + GreetingService.class.getName() + "/providers";
            return curator.checkExists().forPath(path) != null && !curator.getChildren().forPath(path).isEmpty();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"all", "component"})
    void exportRunsOnChainsAndRegistrationWaitsForTheRunningApplication(String asyncType) throws Exception {
        // The list is static and this method runs once per async type, so entries from the
        // previous run must go.
        SEEN.clear();
        // The nested try closes the application before the ZooKeeper server.
        try (TestingServer zk = new TestingServer(true)) {
            zkConnect = zk.getConnectString();
            int port = RpcContexts.freePort();
            try (ConfigurableApplicationContext context = RpcContexts.start(App.class, "app.name=async-provider",
                    "app.registry.address=" + zkConnect, "rpc.protocol.port=" + port,
                    "rpc.start.async.enable=true", "rpc.start.async.type=" + asyncType, "rpc.consumer.force.remote=true")) {
                assertThat(SEEN).containsExactly("registered:false", "ready");
                // By the time run has returned, the deferred registration has happened.
                assertThat(registered()).isTrue();
                AnnotationBean annotationBean = context.getBean(AnnotationBean.class);
                // Two configs: the GreetingService and CheckedService implementations imported by
                // Providers.
                assertThat(annotationBean.getServiceConfig()).hasSize(2).allMatch(ServiceConfig::isExported);
                // Unlike the registry-less test, no url argument is passed here.
                GreetingService remote = context.getBean(IRpcProxyFactory.class)
                        .getProxy(GreetingService.class, null, null, null, null, null, null, null);
                assertThat(remote.greet("async")).isEqualTo("hello async");
            }
        }
    }

    /**
     * Without a registry, nothing serialises the parallel exports, the start's and those by code,
     * but the service beans; the start's exports look
     * the interfaces up with the application's class loader (here one that records the lookups),
     * as in a Boot jar, whose classes the system class loader does not see.
     */
    @Test
    void exportWithoutRegistryOpensThePortOnce() {
        // Collects every class name requested from the loader below before it delegates to its
        // parent.
        List<String> lookedUp = new CopyOnWriteArrayList<>();
        ClassLoader application = new ClassLoader(RpcAsyncStartTest.class.getClassLoader()) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                lookedUp.add(name);
                return super.loadClass(name);
            }
        };
        // Installed as the context loader so that the start's exports can find it; the finally
        // block puts back its parent.
        Thread.currentThread().setContextClassLoader(application);
        // No registry address is set in this start, only the protocol port.
        int port = RpcContexts.freePort();
        try (ConfigurableApplicationContext context = RpcContexts.start(ExportByCode.class, "app.name=async-direct",
                "rpc.protocol.port=" + port, "rpc.start.async.enable=true", "rpc.start.async.type=export")) {
            assertThat(context.getBean(AnnotationBean.class).getServiceConfig()).hasSize(2).allMatch(ServiceConfig::isExported);
            // Uses contains, not an exact match, because other class names pass through the loader
            // too.
            assertThat(lookedUp).contains(GreetingService.class.getName(), CheckedService.class.getName());
            GreetingService remote = context.getBean(IRpcProxyFactory.class)
                    .getProxy(GreetingService.class, null, null, null, "dubbo://127.0.0.1:" + port, null, null, null);
            assertThat(remote.greet("direct")).isEqualTo("hello direct");
            Providers.Plain plain = context.getBean(IRpcProxyFactory.class)
                    .getProxy(Providers.Plain.class, null, null, null, "dubbo://127.0.0.1:" + port, null, null, null);
            assertThat(plain.echo("direct")).isEqualTo("plain direct");
        } finally {
            Thread.currentThread().setContextClassLoader(application.getParent());
        }
    }
}
