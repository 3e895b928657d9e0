package com.wellebex.jrescloud.rpc.event;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Published once the application is running and its RPC services are registered and exported.
 */
public class JresApplicationReadyEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public JresApplicationReadyEvent(ConfigurableApplicationContext context) {
        super(context);
    }
}
