/*
 * On every Spring context refresh, puts the refreshed context into the shared static property map
 * under "hs.registry.context" and starts a new RegisterBootstrap over that map. The map is static,
 * so whichever constructor ran last decides it for all instances, and the no-argument constructor
 * leaves it as it was.
 */
package com.wellebex.jrescloud.registry.spring;

import com.wellebex.jrescloud.registry.RegisterBootstrap;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Rpc容器已准备，执行注册
 */
public class ContextRefreshedListener implements ApplicationListener<ContextRefreshedEvent> {

    public static Map<String, Object> properties;

    public ContextRefreshedListener() {
    }

    /**
     * @param properties configuration properties
     */
    public ContextRefreshedListener(Map<String, Object> properties) {
        // A null argument becomes an empty map, so the put in onApplicationEvent has a map to
        // write into.
        if (null == properties) {
            properties = new HashMap<String, Object>();
        }
        ContextRefreshedListener.properties = properties;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        properties.put("hs.registry.context", context);
        RegisterBootstrap registerBootstrap = new RegisterBootstrap(properties);
        registerBootstrap.start();
    }
}
