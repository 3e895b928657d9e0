package com.wellebex.jrescloud.rpc.def.router;

import lombok.Data;

import java.util.Set;

/**
 * A function routing rule read from ZooKeeper: calls of the listed function ids of the service
 * go to the given address.
 */
@Data
public class FunctionalRouterRule {

    private String group;

    private String service;

    private String partition;

    private String version;

    private String host;

    /** Target provider address, host:port. */
    private String addr;

    /** Function ids routed by this rule. */
    private Set<String> fieldValue;
}
