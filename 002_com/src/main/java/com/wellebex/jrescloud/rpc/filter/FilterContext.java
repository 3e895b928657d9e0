package com.wellebex.jrescloud.rpc.filter;

import com.wellebex.jrescloud.common.t2.event.IEvent;

import lombok.Data;

import java.lang.reflect.Method;

/**
 * The call seen by an {@link RpcFilter} or an {@link RpcResultWrapFilter}.
 */
@Data
public class FilterContext {

    private String interfaceName;

    private String methodName;

    private Method method;

    private Object[] methodArgs;

    /** The T2/T3 event of the call, when the call came over those protocols. */
    private IEvent event;

    private boolean injvm;
}
