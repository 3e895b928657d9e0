package com.wellebex.jrescloud.rpc.def.monitor.endpoint.data;

import lombok.Data;

/**
 * One exported service as the rpc endpoint lists it.
 */
@Data
public class RpcProvider {

    private String interfaceName;

    private String version;

    private String group;

    private String parent;

    private String application;
}
