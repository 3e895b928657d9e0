/*
 * Spring condition that matches only when the logging system Spring Boot detects through this
 * class's class loader is the Log4j2 one. Any exception during detection makes it not match, so
 * whatever depends on it is skipped.
 */
package com.wellebex.jrescloud.monitor.health.log;

import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.logging.log4j2.Log4J2LoggingSystem;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class JresLoggerInfoEnableCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        try {
            LoggingSystem loggingSystem = LoggingSystem.get(JresLoggerInfoEnableCondition.class.getClassLoader());
            return loggingSystem instanceof Log4J2LoggingSystem;
        } catch (Exception e) {
            return false;
        }
    }

}
