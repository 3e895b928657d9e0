/*
 * Turns the AmqpStatusChecker result into a Spring Boot actuator health status, copying the
 * checker's details into the health details.
 */
package com.wellebex.jrescloud.mq.amqp.monitor.health;

import com.wellebex.jrescloud.mq.monitor.MqStatusData;

import java.util.List;
import java.util.Map;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

public class AmqpHealthIndicator extends AbstractHealthIndicator {
    private AmqpStatusChecker checker;

    public AmqpHealthIndicator(AmqpStatusChecker checker){
        this.checker = checker;
    }

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        MqStatusData status;
        // Any exception from check or from copying the details marks the health down with that
        // exception and skips the level mapping. Details already copied before the failure stay in
        // the builder.
        try {
            status = checker.check();
            for(Map.Entry<String, List<Map<String, Object>>> e : status.getDetails().entrySet()){
                builder.withDetail(e.getKey(), e.getValue());
            }
        }catch(Exception e){
            builder.down(e);
            return;
        }

        // Only "OK" maps to up and only "ERROR" to down; any other level, including null, reports
        // unknown.
        if("OK".equals(status.getLevel())){
            builder.up();
        }else if("ERROR".equals(status.getLevel())){
            builder.down();
        }else{
            builder.unknown();
        }
    }
}
