/*
 * Builds a Spring context with two map property sources and runs
 * CloudBootstrapConfiguration.initialize on it. The tests then read values through the static
 * methods of ConfigUtils. Because ConfigUtils keeps its Environment statically, each test closes
 * its context and calls setEnv(null) so the next test starts fresh.
 */
package com.wellebex.jrescloud.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * ConfigUtils reads the application's Environment once the bootstrap initializer ran: its
 * precedence, conversions, defaults and prefixed maps.
 */
class ConfigUtilsTest {

    private AnnotationConfigApplicationContext ctx;

    @AfterEach
    void close() {
        ctx.close();
        ConfigUtils.setEnv(null);
    }

    /**
     * Both sources are added with addFirst, so high, added last, ends ahead of low and wins on
     * equal keys.
     */
    private void start(Map<String, Object> high, Map<String, Object> low) {
        ctx = new AnnotationConfigApplicationContext();
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("low", low));
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("high", high));
        new CloudBootstrapConfiguration().initialize(ctx);
    }

    @Test
    void valuesDefaultsAndSwitches() {
        Map<String, Object> props = new HashMap<>();
        // Surrounding spaces are trimmed before conversion, giving 12.
        props.put("rpc.monitor.task.poolsize", " 12 ");
        props.put("rpc.consumer.router.scanInterval", "");
        props.put("rpc.consumer.router.enable", "true");
        props.put("rpc.trace.log", "false");
        start(props, new HashMap<>());
        assertEquals(12, ConfigUtils.get("rpc.monitor.task.poolsize", Integer.class, 50));
        // a blank value is unset
        assertEquals(1800000L, ConfigUtils.get("rpc.consumer.router.scanInterval", Long.class, 1800000L));
        // A key that is absent returns the given default.
        assertEquals("/v1/default", ConfigUtils.get("rpc.consumer.router.prefix", "/v1/default"));
        assertTrue(ConfigUtils.isPartitionEnabled());
        assertFalse(ConfigUtils.isTraceLog());
        assertTrue(ConfigUtils.isRuleMonitorEnabled());
        // With no context path property supplied, "/" is returned.
        assertEquals("/", ConfigUtils.getServletContextPath());
    }

    @Test
    void prefixedMapKeepsTheWinningValue() {
        Map<String, Object> high = new HashMap<>();
        high.put("rpc.version.check.MQ", "2.0");
        Map<String, Object> low = new HashMap<>();
        low.put("rpc.version.check.MQ", "1.0");
        low.put("rpc.version.check.DB", "1.1");
        low.put("rpc.version.checker", "x");
        start(high, low);
        // Only keys that continue with a dot after the prefix count, so rpc.version.checker is
        // left out. The rest of the key becomes the map key.
        Map<String, Object> map = ConfigUtils.getPropertyMapByPrefix("rpc.version.check");
        assertEquals(2, map.size());
        // MQ exists in both sources, and the high source's 2.0 wins.
        assertEquals("2.0", map.get("MQ"));
        assertEquals("1.1", map.get("DB"));
    }
}
