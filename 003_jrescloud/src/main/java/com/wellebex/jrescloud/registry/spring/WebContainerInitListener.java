/*
 * When the embedded web server has started, stores its bound port under "hs.registry.port" and the
 * application context under "hs.registry.context" in MVCRegistryAutoConfiguration's shared map,
 * then starts a RegisterBootstrap over that map.
 */
package com.wellebex.jrescloud.registry.spring;

import com.wellebex.jrescloud.registry.RegisterBootstrap;

import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

public class WebContainerInitListener implements ApplicationListener<WebServerInitializedEvent> {
    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // This is the port actually bound, not the configured server.port, so a random port chosen
        // for server.port=0 is known here.
        int port = event.getWebServer().getPort();
        MVCRegistryAutoConfiguration.properties.put("hs.registry.port", port);
        WebServerApplicationContext applicationContext = event.getApplicationContext();
        MVCRegistryAutoConfiguration.properties.put("hs.registry.context", applicationContext);

        RegisterBootstrap registerBootstrap = new RegisterBootstrap(MVCRegistryAutoConfiguration.properties);
        registerBootstrap.start();
    }
}
