package com.wellebex.jrescloud.rpc.filter;

import lombok.Data;

/**
 * The event an {@link RpcEventFilter} is asked about.
 */
@Data
public class RpcEventFilterContext {

    private String functionId;

    private String serviceId;

    private boolean isRequest;

    public void setIsRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }
}
