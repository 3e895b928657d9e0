/*
 * Extension point that scans for the URLs to register and returns them grouped under string keys;
 * RegisterBootstrap starts no registration when the map is null or empty.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.common.extension.annotation.SPI;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.URL;

import java.util.List;
import java.util.Map;

@SPI
public interface ContextScanner {
    Map<String, List<URL>> scan(RegisterConfig registerConfig, AppConfig appConfig);
}
