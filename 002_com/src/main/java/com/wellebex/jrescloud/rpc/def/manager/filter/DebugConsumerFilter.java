/*
 * Copies the trace id held in the caller's RpcContext under "trace.traceId" into the invocation's
 * attachments before passing the call on, so the id travels with the request. A null or empty id
 * leaves the attachments untouched, and the call proceeds either way.
 */
package com.wellebex.jrescloud.rpc.def.manager.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Map;

/**
 * The order value equals Integer.MIN_VALUE + 10, which sorts this filter near the front of the
 * consumer group.
 */
@Activate(group = "consumer", order = -2147483638)
@SuppressWarnings("unused")
public class DebugConsumerFilter implements Filter {

    @SuppressWarnings("unchecked")
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Map<String ,String> attachments = invocation.getAttachments();

        try {
            String traceId = (String) RpcContext.getContext().get("trace.traceId");
            if (!StringUtils.isEmpty(traceId)) {
                attachments.put("trace.traceId", traceId);
            }
            return invoker.invoke(invocation);
        } catch (Exception e) {
            throw e;
        }
    }
}
