package com.wellebex.jrescloud.rpc.async;

/**
 * Provider side: the reply of a call answered later, from any thread. Taken from
 * {@code IRpcContext.getAsyncFuture()} while the call runs.
 */
public interface AsyncFuture {

    void set(Object value);

    void set(Throwable exception);
}
