package com.wellebex.jrescloud.rpc.api;

import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.rpc.parameter.T3InvokeParam;

/**
 * Builds RPC proxies and exports services by code, without annotations, and makes generic calls.
 */
public interface IRpcProxyFactory {

    /**
     * Exports {@code impl} as the service {@code interfaceClass}; {@code filters} are
     * {@link com.wellebex.jrescloud.rpc.filter.RpcFilter} classes (may be null).
     */
    <T> void proxyService(T impl, Class<T> interfaceClass, Class<?>[] filters);

    /**
     * A proxy of the remote service {@code interfaceClass}, made by code. Empty group/version
     * fall back to the application's; an empty target url means the registry; with a
     * {@link com.wellebex.jrescloud.rpc.callback.ResponseCallback} class the calls are
     * asynchronous; {@code filters} are {@link com.wellebex.jrescloud.rpc.filter.RpcFilter}
     * classes. Nullable all but the interface.
     */
    <T> T getProxy(Class<T> interfaceClass, String group, String version, String refapp, String targetUrl,
                   Integer timeout, Class<?> callbackClass, Class<?>[] filters);

    /**
     * Generic call of a function over T2: the dataset in, the first result dataset out.
     */
    IDataset genericInvokeT2(String targetUrl, String service, String group, String version, String functionId, IDataset request);

    /**
     * Generic call of a function over T3 with a JSON body; the JSON result is returned.
     */
    String genericInvokeT3(T3InvokeParam param);
}
