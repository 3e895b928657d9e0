/*
 * A single-method contract: check() returns a HealthInfo or throws any exception.
 */
package com.wellebex.jrescloud.monitor.api.health;

public interface HealthCheck {
	HealthInfo check() throws Exception;
}
