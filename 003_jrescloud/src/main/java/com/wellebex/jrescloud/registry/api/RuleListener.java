/*
 * Extension point whose init receives both configs and a ZookeeperClient and returns a boolean,
 * while resolveRule takes no arguments.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.common.extension.annotation.SPI;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;

@SPI
public interface RuleListener {
    boolean init(RegisterConfig registerConfig, AppConfig appConfig, ZookeeperClient zkClient);
    void resolveRule();
}
