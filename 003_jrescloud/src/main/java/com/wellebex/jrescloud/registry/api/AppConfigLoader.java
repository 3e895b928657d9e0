/*
 * Extension point that builds an AppConfig from a RegisterConfig; the SPI default name is spring,
 * and the adaptive method is keyed on loader.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.common.extension.annotation.Adaptive;
import com.wellebex.jrescloud.common.extension.annotation.SPI;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;

@SPI("spring")
@Adaptive(parameterType = RegisterConfig.class)
public interface AppConfigLoader {
    @Adaptive("loader")
    AppConfig load(RegisterConfig registerConfig);
}
