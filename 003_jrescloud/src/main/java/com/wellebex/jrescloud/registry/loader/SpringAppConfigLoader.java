/*
 * Implements AppConfigLoader by building the AppConfig directly from the given RegisterConfig,
 * with no other source or lookup involved.
 */
package com.wellebex.jrescloud.registry.loader;

import com.wellebex.jrescloud.registry.api.AppConfigLoader;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;

/**
 * spring方式的应用信息加载器
 */
public class SpringAppConfigLoader implements AppConfigLoader {

    @Override
    public AppConfig load(RegisterConfig registerConfig) {
        return new AppConfig(registerConfig);
    }
}
