/*
 * Supports function-based routing. It collects the function ids of a call, then looks up each
 * provider's routing rule in FunctionalRouterCache, keyed by fields of the provider URL.
 * Subclasses use this in two steps: first they keep the invokers whose rule values pattern-match
 * one of the ids, and if none match they fall back to the invokers that have no rule at all. One
 * static path matcher serves every selector.
 */
package com.wellebex.jrescloud.rpc.def.router.functional;

import com.alibaba.dubbo.common.Constants;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.common.util.AntPathMatcher;
import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterCache;
import com.wellebex.jrescloud.rpc.def.router.FunctionalRouterRule;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractFunctionalSelector implements FunctionalSelector {

    /**
     * Shared by all instances and subclasses; each match call passes the rule value as the pattern
     * and the function id as the path.
     */
    private static AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 收集本次调用的功能号及方法名，泛化调用时取第一个参数作为方法名
     */
    protected Set<String> getRemoteFunctionIds(URL url, Invocation invocation) {
        Set<String> methodNames = new HashSet<>();

        if ("$invoke".equals(invocation.getMethodName())) {
            methodNames.add((String) invocation.getArguments()[0]);
            return methodNames;
        }
        ServiceDefinition serviceDefinition = null;
        // Service definitions are looked up only when RpcUtils can resolve the invoked method;
        // otherwise the set holds just the method name.
        if(RpcUtils.getMethod(invocation)!=null) {
            serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(RpcUtils.getMethod(invocation), url.getParameter("uniqueid"));
        }
        String functionId = null==serviceDefinition?null:serviceDefinition.getFunctionId();

        // A comma-separated function id expands into several entries; for example "100,200" on
        // method "query" gives {"100", "200", "query"}.
        if (functionId != null && StringUtils.isNotEmpty(functionId))
            methodNames.addAll(Arrays.asList(Constants.COMMA_SPLIT_PATTERN.split(functionId)));
        // The method name is always added on this path, so the set is never empty for a
        // non-generic call.
        methodNames.add(invocation.getMethodName());
        return methodNames;
    }


    /**
     * 判断提供者规则中的值是否按路径模式匹配任一功能号
     */
    protected <T> boolean isFunctionMatch(Invoker<T> invoker, Set<String> remoteFunctionIds) {
        FunctionalRouterRule rule = getRule(invoker);
        if(null == rule)
            return false;
        Set<String> ruleValues = rule.getFieldValue();
        // True if any id matches any rule value; an empty set of rule values never matches.
        return remoteFunctionIds.stream().anyMatch(s -> ruleValues.stream().anyMatch(r -> pathMatcher.match(r,s)));
    }

    protected <T> List<Invoker<T>> selectNoRulesInvoker(List<Invoker<T>> invokers) {
        // Returns null, not an empty list, for null or empty input.
        if (invokers == null || invokers.size() == 0) return null;
        List<Invoker<T>> list = new ArrayList<>();
        for (Invoker<T> invoker : invokers) {
            if (isRight(invoker)) list.add(invoker);
        }
        return list;
    }

    private <T> boolean isRight(Invoker<T> invoker) {
        FunctionalRouterRule rule = getRule(invoker);
        return null==rule;
    }

    /**
     * The cast requires an InvokerDelegete. AdaptiveFunctionalSelector routes here only when the
     * first invoker of the list is one.
     */
    private <T> FunctionalRouterRule getRule(Invoker<T> invoker) {
        // 先按带端口的键查找规则，未找到再按不带端口的键查找
        InvokerDelegete<T> invokerDelegete = (InvokerDelegete<T>) invoker;
        URL providerUrl = invokerDelegete.getProviderUrl();
        String group = providerUrl.getParameter("group");
        String service = providerUrl.getParameter("application");
        String version = providerUrl.getParameter("version");
        String partition = providerUrl.getParameter("apppartition", "");
        String addr = providerUrl.getIp();
        String serviceKey = group + ":" + service + ":" + version + ":" + partition + ":" + addr;
        String serviceId = serviceKey + ":" + providerUrl.getPort();

        // The port-specific key is tried first, so a rule for one port overrides a rule for the
        // whole address.
        FunctionalRouterRule rule = FunctionalRouterCache.get(serviceId);

        if(null == rule){
            rule = FunctionalRouterCache.get(serviceKey);
        }
        return rule;
    }

}
