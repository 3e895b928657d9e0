/*
 * Test helper. It picks a free local port and starts a Spring Boot context without a web server.
 * Shared defaults come first: group g1, version 1.0.0 and a 3000 ms consumer timeout. The caller's
 * properties follow.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the provider and consumer applications of the tests.
 */
final class RpcContexts {

    private RpcContexts() {
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed on
     * return, so the port is free for the context to bind.
     */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ConfigurableApplicationContext start(Class<?> app, String... properties) {
        List<String> all = new ArrayList<>();
        all.add("app.group=g1");
        all.add("app.version=1.0.0");
        all.add("rpc.consumer.timeout=3000");
        for (String p : properties) {
            all.add(p);
        }
        // WebApplicationType.NONE starts no embedded web server, so the RPC protocol port is the
        // only one the context opens.
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE)
                .properties(all.toArray(new String[0])).run();
    }
}
