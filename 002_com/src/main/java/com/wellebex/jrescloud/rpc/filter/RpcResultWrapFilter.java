package com.wellebex.jrescloud.rpc.filter;

/**
 * Provider side: rewrites the result of every call. A null return keeps the original; from
 * handleException a Throwable replaces the error and any other value turns it into a success.
 */
public interface RpcResultWrapFilter {

    Object handleResult(Object result, FilterContext context);

    Object handleException(Throwable exception, FilterContext context);
}
