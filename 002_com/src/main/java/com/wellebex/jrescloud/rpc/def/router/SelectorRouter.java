package com.wellebex.jrescloud.rpc.def.router;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.cluster.router.AbstractRouter;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.rpc.def.canary.CanarySelector;
import com.wellebex.jrescloud.rpc.def.partition.PartitionSelector;
import com.wellebex.jrescloud.rpc.def.router.functional.FunctionalSelector;
import com.wellebex.jrescloud.rpc.def.router.service.ServiceRedirectSelector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Narrows the providers of one call by the rule-driven selectors, in this order: service
 * redirect, functional routing, partition, canary (a call whose user field matches a canary rule
 * goes to the canary providers, any other call to the providers without a canary rule). Each
 * selector is the adaptive extension, which applies its rules only when they are switched on.
 *
 * <p>The selectors read the URL each provider registered, so every invoker is handed to them as
 * an {@link InvokerDelegete}; the registry directory's own delegates are unwrapped by their
 * {@code getProviderUrl()}. The invokers returned are the ones given. A selector's
 * {@link RpcException} (a refused partition value, an empty forced partition) is passed on.
 */
public class SelectorRouter extends AbstractRouter {

    private final ServiceRedirectSelector serviceRedirectSelector =
            ExtensionLoader.getExtensionLoader(ServiceRedirectSelector.class).getAdaptiveExtension();

    private final FunctionalSelector functionalSelector =
            ExtensionLoader.getExtensionLoader(FunctionalSelector.class).getAdaptiveExtension();

    private final PartitionSelector partitionSelector =
            ExtensionLoader.getExtensionLoader(PartitionSelector.class).getAdaptiveExtension();

    private final CanarySelector canarySelector =
            ExtensionLoader.getExtensionLoader(CanarySelector.class).getAdaptiveExtension();

    public SelectorRouter(URL url) {
        // runtime: the rules depend on each call (function id, sharding value), so a directory
        // holding this router (router=selector) runs it on every list as well
        this.url = url.addParameter(Constants.RUNTIME_KEY, true);
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        if (invokers == null || invokers.isEmpty()) {
            return invokers;
        }
        // The selectors find the called method (and its function id) through the invocation's
        // invoker, which the cluster has not chosen yet: any of the service's invokers will do.
        if (invocation.getInvoker() == null) {
            invocation = new RpcInvocation(invocation.getMethodName(), invocation.getParameterTypes(),
                    invocation.getArguments(), invocation.getAttachments() == null ? null
                    : new HashMap<>(invocation.getAttachments()), invokers.get(0));
        }
        Map<Invoker<T>, Invoker<T>> originals = new IdentityHashMap<>();
        List<Invoker<T>> selected = new ArrayList<>(invokers.size());
        for (Invoker<T> invoker : invokers) {
            Invoker<T> delegate = invoker instanceof InvokerDelegete ? invoker
                    : new InvokerDelegete<>(invoker, invoker.getUrl(), providerUrl(invoker));
            originals.put(delegate, invoker);
            selected.add(delegate);
        }

        selected = serviceRedirectSelector.doServiceSelect(selected, url, invocation);
        if (isEmpty(selected)) {
            return new ArrayList<>();
        }
        selected = functionalSelector.doFunctionalSelect(selected, url, invocation);
        if (isEmpty(selected)) {
            return new ArrayList<>();
        }
        selected = partitionSelector.doPartitionSelect(selected, url, invocation);
        if (isEmpty(selected)) {
            return new ArrayList<>();
        }
        if (canarySelector.isCanary(selected, url, invocation)) {
            List<Invoker<T>> canary = canarySelector.doCanarySelect(selected, url, invocation);
            selected = isEmpty(canary) ? canarySelector.selectNoRulesInvoker(selected, url, invocation) : canary;
            if (isEmpty(selected)) {
                return new ArrayList<>();
            }
        }

        List<Invoker<T>> result = new ArrayList<>(selected.size());
        for (Invoker<T> invoker : selected) {
            Invoker<T> original = originals.get(invoker);
            result.add(original == null ? invoker : original);
        }
        return result;
    }

    private static boolean isEmpty(List<?> invokers) {
        return invokers == null || invokers.isEmpty();
    }

    /**
     * The URL the provider registered: the registry directory keeps it on its invoker delegate
     * (a class of its own, reached by reflection); any other invoker's URL is its provider's.
     */
    private static URL providerUrl(Invoker<?> invoker) {
        try {
            Method method = invoker.getClass().getMethod("getProviderUrl");
            method.setAccessible(true);
            Object providerUrl = method.invoke(invoker);
            if (providerUrl instanceof URL) {
                return (URL) providerUrl;
            }
        } catch (NoSuchMethodException e) {
            // not a registry delegate
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new RpcException("Failed to read the provider url of " + invoker, e);
        }
        return invoker.getUrl();
    }
}
