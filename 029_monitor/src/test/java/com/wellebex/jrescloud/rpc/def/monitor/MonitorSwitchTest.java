/*
 * Uses an ApplicationContextRunner to check that RpcMonitorAutoConfiguration adds the
 * IMonitorAsync, MonitorEndpoint and RpcHealthIndicator beans only when rpc.monitor.enable is
 * true.
 */
package com.wellebex.jrescloud.rpc.def.monitor;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.MonitorEndpoint;
import com.wellebex.jrescloud.rpc.def.monitor.health.RpcHealthIndicator;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The monitoring beans (stats, endpoints, health indicator) exist only with rpc.monitor.enable=true.
 */
class MonitorSwitchTest {

    /**
     * The context gets the CloudBootstrapConfiguration initializer, a ProtocolConfig and an
     * AnnotationBean registered directly, and RpcMonitorAutoConfiguration as its only
     * auto-configuration.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withInitializer(new CloudBootstrapConfiguration())
            .withBean(ProtocolConfig.class, () -> new ProtocolConfig("dubbo", 20880))
            .withBean(AnnotationBean.class, () -> new AnnotationBean(null, null, "UTF-8", false, null, null, null, null, null))
            .withConfiguration(AutoConfigurations.of(RpcMonitorAutoConfiguration.class));

    @Test
    void monitoringFollowsItsSwitch() {
        // With no property set, none of the three beans may exist, so monitoring is off by
        // default.
        runner.run(context -> assertThat(context).doesNotHaveBean(IMonitorAsync.class)
                .doesNotHaveBean(MonitorEndpoint.class).doesNotHaveBean(RpcHealthIndicator.class));
        // withPropertyValues returns a new runner and leaves the field unchanged, so the first run
        // above still has no property; here each bean must exist exactly once.
        runner.withPropertyValues("rpc.monitor.enable=true")
                .run(context -> assertThat(context).hasSingleBean(IMonitorAsync.class)
                        .hasSingleBean(MonitorEndpoint.class).hasSingleBean(RpcHealthIndicator.class));
    }
}
