package com.alibaba.dubbo.remoting.exchange;

/**
 * Receives the outcome of an asynchronous request together with the request (the invocation).
 */
public interface RpcResponseCallback {

    void done(Object response, Object request);

    void caught(Throwable exception, Object request);
}
