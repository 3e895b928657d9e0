package com.wellebex.jrescloud.mq.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.endpoint.Endpoint;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The Spring Boot 1 host's part: its context loads the auto-configurations its factories name,
 * collects the actuator endpoints and serves what they return.
 */
class MqMonitorEndpointsTest {

    @Test
    @SuppressWarnings("unchecked")
    void endpointsReturnTheCountersOfTheMonitor() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.register(MqMonitorCommonAutoConfiguration.class, MqMonitorSpringboot1AutoConfiguration.class);
            ctx.refresh();
            Map<String, Endpoint> endpoints = ctx.getBeansOfType(Endpoint.class);
            AsyncStatMonitor monitor = ctx.getBean(AsyncStatMonitor.class);

            monitor.statPublishData("out26", null, 7L);
            monitor.statPublishData("out26", "E1", 9L);
            monitor.statConsumerData("in26", null, 3L);
            for (int i = 0; i < 100 && (MqStat.getMonitorConsumerData("in26").getSuccess().get() == 0
                    || MqStat.getMonitorPublisherData("out26").getSuccess().get() + MqStat.getMonitorPublisherData("out26").getFailure().get() < 2); i++) {
                Thread.sleep(50);
            }
            ctx.getBean(MqMonitorTask.class).stat();

            Endpoint<?> amqpMonitor = endpoint(endpoints, "amqpMonitor");
            Map<String, Object> totals = (Map<String, Object>) amqpMonitor.invoke();
            Map<String, Object> publisher = ((List<Map<String, Object>>) totals.get("publishers")).get(0);
            assertEquals("out26", publisher.get("instanceId"));
            assertEquals(1L, publisher.get("success"));
            assertEquals(1L, publisher.get("failure"));

            Map<String, Object> interval = (Map<String, Object>) endpoint(endpoints, "amqpIntervalMonitor").invoke();
            assertTrue(((Map<String, ?>) interval.get("consumers")).containsKey("in26"));
            assertTrue(((Map<String, ?>) interval.get("publishers")).containsKey("out26"));
        }
    }

    private static Endpoint<?> endpoint(Map<String, Endpoint> endpoints, String id) {
        for (Endpoint<?> e : endpoints.values()) {
            if (id.equals(e.getId()) && e.isEnabled()) {
                return e;
            }
        }
        throw new AssertionError("no endpoint " + id);
    }
}
