/*
 * Keeps the invokers whose provider rule matches one of the call's function ids or its method
 * name. If none match, only providers without any rule remain, so a provider with rules for other
 * functions is excluded.
 */
package com.wellebex.jrescloud.rpc.def.router.functional;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GeneralFunctionalSelector extends AbstractFunctionalSelector {


    @Override
    public <T> List<Invoker<T>> doFunctionalSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {

        Set<String> remoteFunctionIds = getRemoteFunctionIds(url, invocation);
        // Reached only with an empty set, since every path of getRemoteFunctionIds adds at least
        // one entry.
        if (CollectionUtils.isEmpty(remoteFunctionIds))
            return invokers;
        List<Invoker<T>> selectedInvokers = new ArrayList<>();
        for (Invoker<T> invoker : invokers) {
            if (isFunctionMatch(invoker, remoteFunctionIds)) {
                // 匹配服务
                selectedInvokers.add(invoker);
            }
        }
        // For example, if rules exist only for functions "300*" and the call's id is "100", every
        // ruled provider is dropped and the rule-free ones are kept.
        if (selectedInvokers.size() == 0) {
            // 没有规则的全部接入
            selectedInvokers = selectNoRulesInvoker(invokers);
        }
        return selectedInvokers;
    }
}
