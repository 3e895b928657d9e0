/*
 * Boots the example application on a random port, with Prometheus collection every 100 ms, and
 * reads its actuator endpoints over HTTP as plain maps or text. One test checks the health
 * contributors' details. Another walks the jreslogger endpoint through change, query, add, delete,
 * resetLevel and reset. A third checks the version endpoint against the classpath and a configured
 * version. The last checks the Prometheus output, including a gauge fed by a test pull channel
 * whose depth the test changes before it re-scrapes until the new value shows.
 */
package com.wellebex.jrescloud.example;

import com.wellebex.jrescloud.monitor.prometheus.api.AbstractMetricPullChannel;
import com.wellebex.jrescloud.monitor.prometheus.util.MetricCacheUtils;

import io.micrometer.core.instrument.Tags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Monitoring through the example application: health contributors, the jreslogger and version
 * endpoints, and the Prometheus channels (018, 019, 020).
 */
@AutoConfigureMetrics
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "hs.monitor.prometheus.enable=true",
        "hs.monitor.prometheus.collect.interval.ms=100",
        "rpc.version.check.ORDER=2.1.0"})
class MonitorEndpointsTest {

    /** a pull channel as an application (or 029) writes one: gauges through MetricCacheUtils */
    static class QueueDepthChannel extends AbstractMetricPullChannel<Object> {
        /**
         * Starts at 3, the value the first scrape expects; the Prometheus test later sets it to 7
         * and waits for the gauge to follow.
         */
        final AtomicLong depth = new AtomicLong(3);

        QueueDepthChannel() {
            super("demo.queue.depth");
        }

        @Override
        public void refreshMetrics() {
            MetricCacheUtils.registerGaugeMetricAndCacheValue(getMetricName(), Tags.of("queue", "orders"), "items",
                    getRegistry(), depth.get());
        }
    }

    // Scheduling is enabled for the context, and the channel is a bean so the tests can autowire
    // it and change its depth.
    @TestConfiguration
    @EnableScheduling
    static class Channels {
        @Bean
        QueueDepthChannel queueDepthChannel() {
            return new QueueDepthChannel();
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    QueueDepthChannel channel;

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void healthShowsMemoryCpuJvmAndLog4j2Contributors() {
        Map<String, Object> components = (Map<String, Object>) get("/actuator/health").get("components");
        assertThat(components).containsKeys("memory", "cpu", "jvm", "jresLoggersInfo");
        Map<String, Object> memory = (Map<String, Object>) components.get("memory");
        assertThat(memory.get("status")).isEqualTo("UP");
        assertThat((Map<String, Object>) memory.get("details")).containsKeys("free", "max", "total", "used");
        assertThat((Map<String, Object>) ((Map<String, Object>) components.get("cpu")).get("details"))
                .containsKeys("load", "time", "count", "gc_info");
        Map<String, Object> jvm = (Map<String, Object>) ((Map<String, Object>) components.get("jvm")).get("details");
        assertThat((Map<String, Object>) jvm.get("old_gc_info")).containsKey("warning_gc_info");
        assertThat((Map<String, Object>) jvm.get("young_gc_info")).containsKey("warning_young_gc_info");
        assertThat((Map<String, Object>) ((Map<String, Object>) components.get("jresLoggersInfo")).get("details"))
                .containsKeys("ringBuffer", "asyncAppender");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> level(String logger) {
        // Queries one logger and returns the first entry of levels, failing at once if the query
        // status is not success.
        Map<String, Object> answer = get("/actuator/jreslogger?type=query&loggers=" + logger);
        assertThat(answer.get("status")).isEqualTo("success");
        return ((List<Map<String, Object>>) answer.get("levels")).get(0);
    }

    @Test
    void jresloggerChangesQueriesAddsDeletesAndResetsLevels() {
        // The root level is read first because the later checks compare against it, not against a
        // fixed level.
        String rootLevel = (String) level("ROOT").get("currentLevel");
        // Lowercase debug is accepted and reported back as DEBUG. com.demo had no level of its
        // own, so its originLevel is the root's and it is flagged as added.
        assertThat(get("/actuator/jreslogger?type=change&loggers=com.demo,com.demo.b&level=debug").get("status")).isEqualTo("success");
        assertThat(level("com.demo")).containsEntry("currentLevel", "DEBUG").containsEntry("originLevel", rootLevel)
                .containsEntry("added", true);

        assertThat(get("/actuator/jreslogger?type=add&addLoggers=com.added=WARN").get("status")).isEqualTo("success");
        assertThat(level("com.added")).containsEntry("currentLevel", "WARN").containsEntry("added", true);
        // A second add for a logger that already exists is rejected with status error, even when
        // the level differs.
        assertThat(get("/actuator/jreslogger?type=add&addLoggers=com.added=ERROR"))
                .containsEntry("status", "error");
        // Deleting drops the logger back to the root level and clears its added flag; deleting
        // ROOT itself gives error.
        assertThat(get("/actuator/jreslogger?type=delete&loggers=com.added").get("status")).isEqualTo("success");
        assertThat(level("com.added")).containsEntry("currentLevel", rootLevel).containsEntry("added", false);
        assertThat(get("/actuator/jreslogger?type=delete&loggers=ROOT")).containsEntry("status", "error");

        // resetLevel puts com.demo back to the root level. reset, used after a fresh TRACE change,
        // also clears the added flag, and an unknown type gives error.
        assertThat(get("/actuator/jreslogger?type=resetLevel").get("status")).isEqualTo("success");
        assertThat(level("com.demo")).containsEntry("currentLevel", rootLevel);

        get("/actuator/jreslogger?type=change&loggers=com.demo&level=TRACE");
        assertThat(get("/actuator/jreslogger?type=reset").get("status")).isEqualTo("success");
        assertThat(level("com.demo")).containsEntry("currentLevel", rootLevel).containsEntry("added", false);
        assertThat(get("/actuator/jreslogger?type=bogus")).containsEntry("status", "error");
    }

    @Test
    void versionListsComponentsOnTheClasspathAndConfiguredOnes() {
        Map<String, Object> versions = get("/actuator/version");
        // ORDER's value comes from the rpc.version.check.ORDER property set above.
        assertThat(versions).containsKeys("MQ", "CACHE", "LOCALCACHE", "DB", "LOCK", "MQBUS", "SEQ", "CONFIGCENTER", "RPC")
                .containsEntry("ORDER", "2.1.0");
        // not on the example's classpath
        assertThat(versions).containsEntry("LOCK", "");
        // in the tree: a version exactly when its module is on the example's classpath
        assertThat(((String) versions.get("MQ")).isEmpty()).isEqualTo(!loadable("com.wellebex.jrescloud.mq.core.MqCoreAutoConfiguration"));
        assertThat(((String) versions.get("CACHE")).isEmpty()).isEqualTo(!loadable("com.wellebex.jrescloud.cache.core.HSCacheAutoConfiguration"));
    }

    private static boolean loadable(String className) {
        try {
            // With initialize set to false the class is loaded without running its static
            // initialisers. Any Throwable, such as NoClassDefFoundError, counts as not loadable.
            Class.forName(className, false, MonitorEndpointsTest.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Test
    void prometheusShowsHealthMetricsAndPulledGauges() throws Exception {
        String scrape = rest.getForObject("/actuator/prometheus", String.class);
        // The first scrape already needs the health gauges and the pulled gauge at its starting
        // value of 3.0.
        assertThat(scrape).contains("cpu_health_process_load_percentage{type=\"processCpuLoad\"",
                "cpu_health_core_processors_numbers{type=\"coreProcessors\"",
                "memory_health_free_bytes{type=\"free\"", "memory_health_max_bytes{type=\"max\"",
                "demo_queue_depth_items{queue=\"orders\",} 3.0");

        channel.depth.set(7);
        // Re-scrapes up to 50 times, 100 ms apart (about five seconds), until the refreshed value
        // 7.0 appears, and stops early once it does.
        for (int i = 0; i < 50 && !scrape.contains("demo_queue_depth_items{queue=\"orders\",} 7.0"); i++) {
            Thread.sleep(100);
            scrape = rest.getForObject("/actuator/prometheus", String.class);
        }
        assertThat(scrape).contains("demo_queue_depth_items{queue=\"orders\",} 7.0");
    }
}
