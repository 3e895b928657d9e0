package com.wellebex.jrescloud.rpc.def.remoting;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchanger;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboInvoker;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;

/**
 * The header exchanger whose clients wait, for a call of the dubbo protocol, the timeout
 * {@link RpcUtils} resolves for it (IRpcContext.setTimeout, then rpc.consumer.functionIdTimeout,
 * then the URL, at least invoke.liveTime) instead of the URL's, and do not send the custom
 * timeout. The project's references select it by the URL parameter {@code exchanger}.
 */
public class TimeoutExchanger extends HeaderExchanger {

    public static final String NAME = "rpctimeout";

    @Override
    public ExchangeClient connect(URL url, ExchangeHandler handler) throws RemotingException {
        return new TimeoutClient(super.connect(url, handler));
    }

    private interface Request {
        ResponseFuture request(Object request, int timeout) throws RemotingException;
    }

    @RequiredArgsConstructor
    private static class TimeoutClient implements ExchangeClient {

        @Delegate(excludes = Request.class)
        private final ExchangeClient client;

        @Override
        public ResponseFuture request(Object request, int timeout) throws RemotingException {
            // T2/T3 invokers resolve their timeout themselves
            if (request instanceof RpcInvocation && ((RpcInvocation) request).getInvoker() instanceof DubboInvoker) {
                RpcInvocation inv = (RpcInvocation) request;
                Invoker<?> invoker = inv.getInvoker();
                timeout = RpcUtils.getRpcInvokeTimeoutWithLiveTime(invoker.getUrl(), invoker,
                        com.alibaba.dubbo.rpc.support.RpcUtils.getMethodName(inv), inv);
                RpcUtils.removeContextCustomTimeout(inv);
            }
            return client.request(request, timeout);
        }
    }
}
