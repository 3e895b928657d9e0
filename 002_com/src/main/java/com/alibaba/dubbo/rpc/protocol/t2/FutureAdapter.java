/*
 * Future for asynchronous calls over the T2 protocol; it only hands the response future to the
 * base adapter.
 */
package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.protocol.AbstractFutureAdapter;

/**
 * t2协议异步调用的Future
 */
public class FutureAdapter<V> extends AbstractFutureAdapter<V> {


    public FutureAdapter(ResponseFuture future) {
        super(future);
    }

}
