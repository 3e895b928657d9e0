package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;

/**
 * Protocol. (SPI)
 * <p>
 * <a href="http://en.wikipedia.org/wiki/Remote_Procedure_Call_Protocol">RPC Protocol</a>
 * <a href="http://en.wikipedia.org/wiki/Java_remote_method_invocation">Remote Method Invocation</a>
 *
 * @see com.alibaba.dubbo.rpc.Invoker
 */
@SPI("dubbo")
public interface Protocol {

    /**
     * Get default port when user doesn't config the port.
     * 获的默认端口号
     * @return default port
     */
    int getDefaultPort();

    /**
     * Export service for remote invocation: <br>
     * 1. Protocol should record request source address after receive a request:
     * RpcContext.getContext().setRemoteAddress();<br>
     * 2. export() must be idempotent, that is, there's no difference between invoking once and invoking twice when
     * export the same URL<br>
     * 3. Invoker instance is passed in by the framework, protocol needs not to care <br>
     * 根据invoker发布服务
     *
     * @param <T>     Service type
     * @param invoker Service invoker
     * @return exporter reference for exported service, useful for unexport the service later
     * @throws RpcException thrown when error occurs during export the service, for example: port is occupied
     */
    @Adaptive
    <T> Exporter<T> export(Invoker<T> invoker) throws RpcException;

    /**
     * Export service for remote invocation: <br>
     * 1. Protocol should record request source address after receive a request:
     * RpcContext.getContext().setRemoteAddress();<br>
     * 2. export() must be idempotent, that is, there's no difference between invoking once and invoking twice when
     * export the same URL<br>
     * 3. Invoker instance is passed in by the framework, protocol needs not to care <br>
     * 内部发布的服务
     *
     * @param <T>     Service type
     * @param invoker Service invoker
     * @return exporter reference for exported service, useful for unexport the service later
     * @throws RpcException thrown when error occurs during export the service, for example: port is occupied
     */
    @Adaptive
    default <T> Exporter<T> exportInternal(Invoker<T> invoker) throws RpcException {
        // Stock protocols have no separate internal export.
        return export(invoker);
    }

    /**
     * Registers the provider of a registry invoker (protocol "registry", provider url in its
     * "export" parameter) with its registry; other invokers have nothing to register.
     */
    @Adaptive
    default <T> void exportToRegistryCenter(Invoker<T> invoker) throws RpcException {
        URL url = invoker.getUrl();
        if (!Constants.REGISTRY_PROTOCOL.equals(url.getProtocol())) {
            return;
        }
        URL registryUrl = url.setProtocol(url.getParameter(Constants.REGISTRY_KEY, Constants.DEFAULT_REGISTRY))
                .removeParameter(Constants.REGISTRY_KEY);
        URL providerUrl = URL.valueOf(url.getParameterAndDecoded(Constants.EXPORT_KEY));
        ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension()
                .getRegistry(registryUrl).register(providerUrl);
    }

    /**
     * Refer a remote service: <br>
     * 1. When user calls `invoke()` method of `Invoker` object which's returned from `refer()` call, the protocol
     * needs to correspondingly execute `invoke()` method of `Invoker` object <br>
     * 2. It's protocol's responsibility to implement `Invoker` which's returned from `refer()`. Generally speaking,
     * protocol sends remote request in the `Invoker` implementation. <br>
     * 3. When there's check=false set in URL, the implementation must not throw exception but try to recover when
     * connection fails.
     * 引用远程服务
     *
     * @param <T>  Service type
     * @param type Service class
     * @param url  URL address for the remote service
     * @return invoker service's local proxy
     * @throws RpcException when there's any error while connecting to the service provider
     */
    @Adaptive
    <T> Invoker<T> refer(Class<T> type, URL url) throws RpcException;

    /**
     * Destroy protocol: <br>
     * 1. Cancel all services this protocol exports and refers <br>
     * 2. Release all occupied resources, for example: connection, port, etc. <br>
     * 3. Protocol can continue to export and refer new service even after it's destroyed.
     * 销毁协议
     */
    void destroy();

    /**
     * 通知关闭事件
     */
    default void notifyCloseEvent(){

    }


    /**
     * 根据通道和调用信息获取调用者，默认返回null
     * @param channel
     * @param inv
     * @return
     * @throws RemotingException
     */
    default Invoker<?> getInvoker(Channel channel, Invocation inv) throws RemotingException {
        // A null return means no invoker could be found for this channel and invocation. Callers
        // must handle null unless the protocol overrides this method. notifyCloseEvent above
        // likewise does nothing unless overridden.
        return null;
    }
}
