/*
 * Implements RegistryFactory by building a new ZookeeperRegistry from the given register and
 * application configuration on each getRegistry call, without reuse or caching.
 */
package com.wellebex.jrescloud.registry.registry;

import com.wellebex.jrescloud.registry.api.Registry;
import com.wellebex.jrescloud.registry.api.RegistryFactory;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;

public class ZookeeperRegistryFactory implements RegistryFactory {

    @Override
    public Registry getRegistry(RegisterConfig registerConfig, AppConfig appConfig) {
        return new ZookeeperRegistry(registerConfig, appConfig);
    }
}
