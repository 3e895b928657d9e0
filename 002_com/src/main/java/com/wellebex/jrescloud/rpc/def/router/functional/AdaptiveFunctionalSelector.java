/*
 * Chooses which FunctionalSelector extension filters a call's invokers, loading it by name through
 * Dubbo's ExtensionLoader on each call. It uses "default" (pass-through) when the first invoker is
 * not an InvokerDelegete or the routing switch is off, and "general" otherwise.
 */
package com.wellebex.jrescloud.rpc.def.router.functional;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterCache;

import java.util.List;

@Adaptive
public class AdaptiveFunctionalSelector implements FunctionalSelector {

    @Override
    public <T> List<Invoker<T>> doFunctionalSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        // A null or empty list is returned as given, before any extension is loaded.
        if (null == invokers || invokers.size() == 0) {
            return invokers;
        }


        ExtensionLoader<FunctionalSelector> functionalSelectorExtensionLoader = ExtensionLoader.getExtensionLoader(FunctionalSelector.class);

        if (invokers != null && invokers.size() > 0) {
            Invoker<T> firstInvoker = invokers.get(0);
            // Only the first invoker is checked. The general selector casts every invoker to
            // InvokerDelegete to read its provider URL.
            if(!(firstInvoker instanceof InvokerDelegete)){
                FunctionalSelector functionalSelector = functionalSelectorExtensionLoader.getExtension("default");
                return functionalSelector.doFunctionalSelect(invokers,url,invocation);
            }
        }



        FunctionalSelector functionalSelector = null;
        //判断路由开关是否开启，未开启则不过滤
        if (FunctionalRouterCache.enable()) {
            functionalSelector = functionalSelectorExtensionLoader.getExtension("general");
        } else {
            functionalSelector = functionalSelectorExtensionLoader.getExtension("default");
        }
        return functionalSelector.doFunctionalSelect(invokers, url, invocation);


    }


}
