package com.wellebex.jrescloud.rpc.def.auth;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.wellebex.jrescloud.common.exception.BaseException;

/**
 * Joins {@link AuthEventCodec} to the calls: on the consumer side the token goes into the
 * request ({@code invoke.auth}) when the provider's {@code auth} parameter names the function,
 * inside {@link AuthConsumerFilter}'s retries; on the provider side the token is checked, and a
 * call without a valid one gets the check's error as its result.
 */
public abstract class AuthTokenFilter implements Filter {

    protected static RpcInvocation invocation(Invoker<?> invoker, Invocation invocation) {
        RpcInvocation inv = (RpcInvocation) invocation;
        if (inv.getInvoker() == null) {
            inv.setInvoker(invoker);
        }
        return inv;
    }

    @Activate(group = "consumer", order = Integer.MIN_VALUE + 1)
    public static class Consumer extends AuthTokenFilter {

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            RpcInvocation inv = invocation(invoker, invocation);
            AuthEventCodec.encodeRequest(inv, inv.getMethodName(), invoker.getUrl(), inv.getAttachments());
            return invoker.invoke(invocation);
        }
    }

    @Activate(group = "provider", order = Integer.MIN_VALUE + 1)
    public static class Provider extends AuthTokenFilter {

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            RpcInvocation inv = invocation(invoker, invocation);
            try {
                AuthEventCodec.decodeRequest(inv, inv.getMethodName(), invoker.getUrl(), inv.getAttachments());
            } catch (BaseException e) {
                return new RpcResult(e);
            }
            return invoker.invoke(invocation);
        }
    }
}
