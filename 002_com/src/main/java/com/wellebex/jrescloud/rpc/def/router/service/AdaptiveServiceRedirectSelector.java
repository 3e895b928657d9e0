/*
 * Chooses which ServiceRedirectSelector extension handles a call's invokers, resolving it by name
 * through Dubbo's ExtensionLoader on each call. It uses "default" when the list's first invoker is
 * not an InvokerDelegete or ServiceRedirectCache reports redirection disabled, and "general"
 * otherwise. Null or empty lists are returned without loading any extension.
 */
package com.wellebex.jrescloud.rpc.def.router.service;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectCache;

import java.util.List;

@Adaptive
public class AdaptiveServiceRedirectSelector implements ServiceRedirectSelector {

    @Override
    public <T> List<Invoker<T>> doServiceSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        if (null == invokers || invokers.size() == 0) {
            return invokers;
        }

        ExtensionLoader<ServiceRedirectSelector> serviceRedirectSelectorExtensionLoader = ExtensionLoader.getExtensionLoader(ServiceRedirectSelector.class);

        if (invokers != null && invokers.size() > 0) {
            Invoker<T> firstInvoker = invokers.get(0);

            // Only the first invoker's type decides. A list that mixes invoker types takes the
            // path chosen for its first element.
            if (!(firstInvoker instanceof InvokerDelegete)) {
                ServiceRedirectSelector functionalSelector = serviceRedirectSelectorExtensionLoader.getExtension("default");
                return functionalSelector.doServiceSelect(invokers, url, invocation);
            }
        }


        ServiceRedirectSelector serviceRedirectSelector = null;
        // The switch is checked per invocation, so toggling redirection affects the next call
        // without reloading selectors.
        if (ServiceRedirectCache.enable()) {
            serviceRedirectSelector = serviceRedirectSelectorExtensionLoader.getExtension("general");
        } else {
            serviceRedirectSelector = serviceRedirectSelectorExtensionLoader.getExtension("default");
        }

        return serviceRedirectSelector.doServiceSelect(invokers, url, invocation);
    }
}
