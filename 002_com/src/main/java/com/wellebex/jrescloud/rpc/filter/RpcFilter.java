package com.wellebex.jrescloud.rpc.filter;

/**
 * A user filter run around each call of the services or references that name its class in
 * {@code filters}.
 */
public interface RpcFilter {

    /** false: the filter is skipped for every call. */
    boolean needToLoad();

    /** false: before/after receive a null context. */
    boolean needFilterContext();

    void before(FilterContext context);

    void after(Object result, FilterContext context);

    void after(Throwable exception, FilterContext context);
}
