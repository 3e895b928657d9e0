package com.wellebex.jrescloud.rpc.def.monitor.endpoint.data;

import lombok.Data;

/**
 * One service reference as the rpc endpoint lists it.
 */
@Data
public class RpcConsumer {

    private String interfaceName;

    private String version;

    private String group;

    private String parent;

    private Boolean async;
}
