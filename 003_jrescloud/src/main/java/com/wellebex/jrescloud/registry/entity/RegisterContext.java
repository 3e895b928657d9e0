/*
 * Holds one RegisterBootstrap in a static field for other code to reach; it is null until
 * setBootstrap is called, and each call replaces the previous one.
 */
package com.wellebex.jrescloud.registry.entity;

import com.wellebex.jrescloud.registry.RegisterBootstrap;

public class RegisterContext {

    private static RegisterBootstrap bootstrap;

    public static RegisterBootstrap getBootstrap() {
        return RegisterContext.bootstrap;
    }

    public static void setBootstrap(RegisterBootstrap bootstrap) {
        RegisterContext.bootstrap = bootstrap;
    }

}
