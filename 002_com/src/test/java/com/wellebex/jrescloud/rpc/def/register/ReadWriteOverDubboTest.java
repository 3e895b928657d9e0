package com.wellebex.jrescloud.rpc.def.register;

import static org.assertj.core.api.Assertions.assertThat;

import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;

import java.net.ServerSocket;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Over dubbo, the example's protocol, the provider's context knows the called function, so
 * the read-only rules answer as over T3.
 */
class ReadWriteOverDubboTest {

    @Test
    void readWriteSplittingAnswersFromTheRulesOfTheCalledFunction() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (TestingServer zk = new TestingServer(true);
             CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            curator.start();
            // Seeds the same rule node and rules(1) as GovernanceJobsTest, so the expected answers
            // are the same.
            curator.create().creatingParentsIfNeeded().forPath(GovernanceJobsTest.RULE, GovernanceJobsTest.rules(1));
            try (ConfigurableApplicationContext provider = new SpringApplicationBuilder(GovernanceJobsTest.Provider.class)
                    .web(WebApplicationType.NONE).properties("app.name=rw-app", "app.group=g1", "app.version=1.0.0",
                            "app.registry.address=" + zk.getConnectString(), "rpc.protocol.port=" + port,
                            "rpc.consumer.readwrite.enable=true", "rpc.consumer.force.remote=true").run()) {
                GovernanceJobsTest.RwService rw = provider.getBean(IRpcProxyFactory.class).getProxy(
                        GovernanceJobsTest.RwService.class, null, null, null, "dubbo://127.0.0.1:" + port, 5000, null, null);
                // 560001 is read-only, giving true; 560002 is not, giving false. This matches what
                // the context reports over T3.
                assertThat(rw.query()).isTrue();
                assertThat(rw.update()).isFalse();
            }
        }
    }
}
