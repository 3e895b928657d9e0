/*
 * Extension point that creates a Registry from the register and application configs; the SPI
 * default name is zookeeper, and the adaptive method is keyed on registry.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.common.extension.annotation.Adaptive;
import com.wellebex.jrescloud.common.extension.annotation.SPI;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;

@SPI("zookeeper")
@Adaptive(parameterType = RegisterConfig.class)
public interface RegistryFactory {
    @Adaptive("registry")
    Registry getRegistry(RegisterConfig registerConfig, AppConfig appConfig);
}
