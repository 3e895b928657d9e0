/*
 * Narrows the list of Dubbo provider invokers for one call using redirect rules from
 * ServiceRedirectCache. A non-empty "refapp" parameter on the consumer URL selects the refapp
 * path; otherwise the default path runs. Both paths first gather the call's function ids, then
 * sort the cached rules into matched and unmatched sets with doSelectRules. Matched rules keep the
 * providers of a redirect target. Unmatched rules drop providers that are redirect targets. With
 * no rules, providers are filtered by the apis they advertise. Empty or null results are only
 * logged and then handed back to the caller unchanged.
 */
package com.wellebex.jrescloud.rpc.def.router.service;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.util.AntPathMatcher;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectCache;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectRule;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds no per-call state: every call builds its own rule sets, and the only field shared across
 * calls is the static path matcher.
 */
public class GeneralServiceRedirectSelector implements ServiceRedirectSelector {

    private static final Logger logger = LoggerFactory.getLogger(GeneralServiceRedirectSelector.class);

    /**
     * Shared Ant-style matcher used only for wildcard function ids in rules; the rule's pattern is
     * passed first and the remote id second.
     */
    protected static AntPathMatcher pathMatcher = new AntPathMatcher();

    @Override
    public <T> List<Invoker<T>> doServiceSelect(List<Invoker<T>> invokers,
                                                URL url,
                                                Invocation invocation) {
        // An empty "refapp" value counts as absent and falls through to default routing.
        String refapp = url.getParameter("refapp");
        if (StringUtils.isNotEmpty(refapp)) {
            return doRefAppSelect(refapp, invokers, url, invocation);
        }
        return doDefaultSelect(invokers, url, invocation);
    }

    /**
     * Unlike the default path, this path ignores unmatched rules entirely: if no rule names a
     * function of this call, only providers whose application equals refapp are kept.
     */
    private <T> List<Invoker<T>> doRefAppSelect(String refapp,
                                                List<Invoker<T>> invokers,
                                                URL url,
                                                Invocation invocation) {

        // 获取本次调用的functionId
        Set<String> remoteFunctionIds = getRemoteFunctionIds(url, invocation);

        Set<ServiceRedirectRule> matchedRules = new HashSet<>();
        Set<ServiceRedirectRule> noMatchedRules = new HashSet<>();

        // 找到需要重定向的规则或不需要重定向的规则
        doSelectRules(refapp, url, invokers, remoteFunctionIds, matchedRules, noMatchedRules);

        // Reached both when no rules exist and when only unmatched rules exist; both fall back to
        // filtering by application name.
        if (matchedRules.isEmpty()) {
            return getRefNoRuleInvokers(invokers, url, invocation, refapp);
        }

        // 按匹配的规则选取提供者
        List<Invoker<T>> selectedInvokers = getMatchInvokers(invokers, matchedRules);
        // getMatchInvokers returns null when no matched rule's target has providers; the warning
        // is logged and null is still returned.
        if (null == selectedInvokers || selectedInvokers.isEmpty()) {
            logMatchedRuleNoProvidersWarning(invocation.getMethodName(), url.getPath(), matchedRules);
        }
        return selectedInvokers;

    }

    /**
     * Matched rules take precedence over unmatched ones. Unmatched rules act only when no rule
     * from any key names this call's functions.
     */
    private <T> List<Invoker<T>> doDefaultSelect(List<Invoker<T>> invokers,
                                                 URL url,
                                                 Invocation invocation) {

        // 获取本次调用的functionId
        Set<String> remoteFunctionIds = getRemoteFunctionIds(url, invocation);

        Set<ServiceRedirectRule> matchedRules = new HashSet<>();
        Set<ServiceRedirectRule> noMatchedRules = new HashSet<>();

        // 找到需要重定向的规则或不需要重定向的规则
        doSelectRules(null, url, invokers, remoteFunctionIds, matchedRules, noMatchedRules);

        // No cached rules for any key, so the filter falls back to the provider's advertised apis
        // and methods.
        if (matchedRules.isEmpty() && noMatchedRules.isEmpty()) {
            // 无规则  通过匹配方法名进行过滤
            return getMatchFunctionInvokers(invokers, remoteFunctionIds, invocation.getMethodName(), url.getPath());
        } else if (!matchedRules.isEmpty()) {
            // 按匹配的规则选取提供者
            List<Invoker<T>> selectedInvokers = getMatchInvokers(invokers, matchedRules);
            if (null == selectedInvokers || selectedInvokers.isEmpty()) {
                logMatchedRuleNoProvidersWarning(invocation.getMethodName(), url.getPath(), matchedRules);
            }
            return selectedInvokers;
        } else {
            // Every rule here failed to name this call's functions, so their redirect targets are
            // excluded instead.
            List<Invoker<T>> selectedInvokers = getNoMatchInvokers(invokers, noMatchedRules);
            if (null == selectedInvokers || selectedInvokers.isEmpty()) {
                logNoMatchedRuleNoProvidersWarning(invocation.getMethodName(), url.getPath(), noMatchedRules);
            }
            return selectedInvokers;
        }

    }

    /**
     * A rule key combines group, application name and version. uniqueKeys ensures each key's rule
     * list is read and sorted only once per call.
     */
    private <T> void doSelectRules(String refapp, URL url, List<Invoker<T>> invokers, Set<String> remoteFunctionIds, Set<ServiceRedirectRule> matchedRules, Set<ServiceRedirectRule> noMatchedRules) {
        boolean isRef = !StringUtils.isEmpty(refapp);
        // 获取规则 过滤掉重复 获取重定向 排除规则
        Set<String> uniqueKeys = new HashSet<>();

        // 1、添加refapp规则
        if (isRef) {
            // The refapp key uses the consumer's own group and version. Adding it first keeps the
            // loop below from processing the same key again.
            String ruleKey = ServiceRedirectCache.genericRuleKey(url.getParameter("group"), refapp, url.getParameter("version"));
            uniqueKeys.add(ruleKey);
            List<ServiceRedirectRule> rules = ServiceRedirectCache.get(ruleKey);
            getServiceRules(rules, remoteFunctionIds, matchedRules, noMatchedRules);
        }

        // 添加invokers中的规则
        for (Invoker invoker : invokers) {
            // Assumes every invoker is an InvokerDelegete; any other type throws
            // ClassCastException.
            URL providerUrl = ((InvokerDelegete) invoker).getProviderUrl();

            // 1、非ref规则 通过application获取规则
            // 2、保证refapp规则优先匹配
            String ruleKey = ServiceRedirectCache.genericRuleKey(providerUrl.getParameter("group"),
                    isRef ? refapp : providerUrl.getParameter("application"),
                    providerUrl.getParameter("version"));
            // Example: three providers with group g, application a and version 1 share one key, so
            // that key's rules are added once.
            if (uniqueKeys.contains(ruleKey)) {
                continue;
            }

            uniqueKeys.add(ruleKey);
            List<ServiceRedirectRule> rules = ServiceRedirectCache.get(ruleKey);
            getServiceRules(rules, remoteFunctionIds, matchedRules, noMatchedRules);
        }
    }

    /**
     * Each key's list goes wholly to one side: either the subset that names this call's functions
     * goes into matchedRules, or, if none does, the whole list goes into noMatchedRules. Different
     * keys can still fill both sets.
     */
    private void getServiceRules(List<ServiceRedirectRule> rules,
                                 Set<String> remoteFunctionIds,
                                 Set<ServiceRedirectRule> matchedRules,
                                 Set<ServiceRedirectRule> noMatchedRules) {
        if (null == rules || rules.isEmpty()) {
            return;
        }

        List<ServiceRedirectRule> redirectRules = getRedirectRule(rules, remoteFunctionIds);
        if (!redirectRules.isEmpty()) {
            matchedRules.addAll(redirectRules);
        } else {
            noMatchedRules.addAll(rules);
        }
    }

    /**
     * Returns a possibly empty list, never null. The checks are applied in order and the first one
     * that passes keeps the provider.
     */
    private <T> List<Invoker<T>> getMatchFunctionInvokers(List<Invoker<T>> invokers,
                                                          Set<String> remoteFunctionIds,
                                                          String invocationMethodName,
                                                          String interfaceName) {
        List<Invoker<T>> selectedInvokers = new ArrayList<>();
        for (Invoker invoker : invokers) {

            URL providerUrl = ((InvokerDelegete) invoker).getProviderUrl();

            // Providers using the dubbo protocol are kept without any api check.
            if ("dubbo".equals(providerUrl.getProtocol())) {
                selectedInvokers.add(invoker);
                continue;
            }

            // Only providers that declare an "extraapis" parameter are filtered. Because
            // containsKey is used, even an empty value enables the checks below.
            if (!providerUrl.getParameters().containsKey("extraapis")) {
                selectedInvokers.add(invoker);
                continue;
            }

            // Example: apis "a,b" with function ids {b, doX} keeps the provider, because b is an
            // exact entry.
            if (isMatch(providerUrl.getParameter("apis"), remoteFunctionIds)) {
                selectedInvokers.add(invoker);
                continue;
            }

            if (isMatch(providerUrl.getParameter("extraapis"), remoteFunctionIds)) {
                selectedInvokers.add(invoker);
                continue;
            }

            if (isMatch(providerUrl.getParameter("methods"), remoteFunctionIds)) {
                selectedInvokers.add(invoker);
            }

        }

        // An empty result still returns an empty list; it is only logged here.
        if (selectedInvokers.isEmpty()) {
            logNoMatchMethodsWarning(invocationMethodName, interfaceName, remoteFunctionIds);
        }
        return selectedInvokers;
    }

    private <T> List<Invoker<T>> getRefNoRuleInvokers(List<Invoker<T>> invokers,
                                                      URL url,
                                                      Invocation invocation,
                                                      String refapp) {
        // Keeps only providers whose application parameter equals refapp exactly.
        List<Invoker<T>> selectedInvokers = getMatchInvokers(invokers, refapp);

        if (null == selectedInvokers || selectedInvokers.isEmpty()) {
            // 记录错误码
            String errorInfo = "未查找到合适的服务提供方,请查询注册中心注册列表! " +
                    "Forbid consumer access service " + url.getPath() + " from registry center, " +
                    "Please check registry access list (whitelist/blacklist)! " +
                    "The group might need to match '" + url.getParameter("group") + "', " +
                    "the service name should match '" + (StringUtils.isNotEmpty(refapp) ? refapp : "*") + "' " +
                    "and the version might need to match '" + url.getParameter("version") + "'!";
            // Recorded with error number "-4" through the syserr log.
            logSyserr(url.getPath(), invocation, "-4", errorInfo);
        }
        return selectedInvokers;
    }


    /**
     * 获取过滤后的invoker
     *
     * @param invokers
     * @param matchRules 匹配的规则集合
     * @param <T>
     * @return
     */
    protected <T> List<Invoker<T>> getMatchInvokers(List<Invoker<T>> invokers,
                                                    Set<ServiceRedirectRule> matchRules) {
        /**
         * 遍历规则
         */
        for (ServiceRedirectRule rule : matchRules) {
            // A provider matches only when its group, application and version all equal the rule's
            // redirect target exactly. matchRules is a HashSet, so when several rules have
            // providers, which one wins is not fixed.
            List<Invoker<T>> matchInvokers = invokers.stream().filter(invoker -> {
                URL url = ((InvokerDelegete) invoker).getProviderUrl();
                return rule.getRedirectGroup().equals(url.getParameter("group"))
                        && rule.getRedirectServiceName().equals(url.getParameter("application"))
                        && rule.getRedirectVersion().equals(url.getParameter("version"));
            }).collect(Collectors.toList());

            // The first rule whose target has any provider decides the result; the remaining rules
            // are not tried.
            if (!matchInvokers.isEmpty()) {
                return matchInvokers;
            }
        }

        // Returns null, not an empty list, when no rule's target has a provider.
        return null;
    }

    /**
     * 获取不存在于redirectRules中的服务 invoker
     *
     * @param invokers
     * @param matchRules
     * @param <T>
     * @return
     */
    protected <T> List<Invoker<T>> getNoMatchInvokers(List<Invoker<T>> invokers,
                                                      Set<ServiceRedirectRule> matchRules) {
        // Example: with a rule targeting (g, svcB, 1), a provider with group g, application svcB
        // and version 1 is dropped, while one with version 2 is kept.
        return invokers.stream().filter(invoker -> {
            URL providerUrl = ((InvokerDelegete) invoker).getProviderUrl();
            String serviceName = providerUrl.getParameter("application");
            String group = providerUrl.getParameter("group");
            String version = providerUrl.getParameter("version");
            return !matchRules.stream().anyMatch(rule ->
                    rule.getRedirectGroup().equals(group)
                            && rule.getRedirectServiceName().equals(serviceName)
                            && rule.getRedirectVersion().equals(version));
        }).collect(Collectors.toList());
    }


    /**
     * Full-match ids are tried first across the whole list; wildcard ids are tried only when no
     * rule matched exactly. Example: R1 has full id f1 and R2 has wildcard f*. With ids {f1}, only
     * R1 is returned.
     */
    private List<ServiceRedirectRule> getRedirectRule(List<ServiceRedirectRule> rules,
                                                      Set<String> remoteFunctionIds) {

        List<ServiceRedirectRule> matchedRules = new ArrayList<>();
        // 全匹配
        for (ServiceRedirectRule rule : rules) {
            if (rule.getFullMatchFunctions().stream().anyMatch(functionId -> remoteFunctionIds.stream().anyMatch(remoteId -> remoteId.equals(functionId)))) {
                matchedRules.add(rule);
            }
        }

        if (!matchedRules.isEmpty()) {
            return matchedRules;
        }

        // 通配符匹配
        for (ServiceRedirectRule rule : rules) {
            if (rule.getWildcardFunctions().stream().anyMatch(functionId -> {
                return remoteFunctionIds.stream().anyMatch(remoteId -> pathMatcher.match(functionId, remoteId));
            })) {
                matchedRules.add(rule);
            }
        }

        return matchedRules;
    }

    /**
     * Null or empty apis never match. The value is split on commas with no trimming, so "a, b"
     * yields " b", which does not equal "b".
     */
    private boolean isMatch(String apis, Set<String> remoteFunctionIds) {
        if (StringUtils.isEmpty(apis)) {
            return false;
        }

        return Arrays.stream(apis.split(",")).anyMatch(api -> remoteFunctionIds.stream().anyMatch(functionId -> api.equals(functionId)));
    }

    // ############ Ref app 过滤 #############################

    /**
     * 过滤同服务的提供者
     *
     * @param invokers
     * @param serviceName
     * @param <T>
     * @return
     */
    protected <T> List<Invoker<T>> getMatchInvokers(List<Invoker<T>> invokers, String serviceName) {
        /**
         * 同服务匹配
         */
        return invokers.stream()
                .filter(invoker -> serviceName.equals(((InvokerDelegete) invoker).getProviderUrl().getParameter("application")))
                .collect(Collectors.toList());

    }


    /**
     * 获取规则匹配的接口 functionId
     *
     * @param url
     * @param invocation
     * @return
     */
    private Set<String> getRemoteFunctionIds(URL url, Invocation invocation) {

        // The resulting set holds the ids that rules and provider api lists are compared against.
        Set<String> methodNames = new HashSet<>();

        // For a generic $invoke, the first argument is the target method name, and it is the only
        // id returned.
        if (Constants.$INVOKE.equals(invocation.getMethodName())) {
            methodNames.add((String) invocation.getArguments()[0]);
            return methodNames;
        }

        ServiceDefinition serviceDefinition = null;
        if (RpcUtils.getMethod(invocation) != null) {
            // The service definition is looked up by the resolved method and the URL's "uniqueid"
            // parameter. Its functionId may list several ids, separated by commas.
            serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(RpcUtils.getMethod(invocation), url.getParameter("uniqueid"));
        }
        String functionId = null == serviceDefinition ? null : serviceDefinition.getFunctionId();
        if (functionId != null && StringUtils.isNotEmpty(functionId)) {
            methodNames.addAll(Arrays.asList(Constants.COMMA_SPLIT_PATTERN.split(functionId)));
        }

        // The method name is always added, so outside $invoke the set is never empty.
        methodNames.add(invocation.getMethodName());
        return methodNames;
    }


    // ############### 日志 错误码 #############

    private void logSyserr(String interfaceName, Invocation invocation, String errorNo, String errorInfo) {
        // Builds a failure record from the local host, the app name, the function name derived
        // from the interface and invocation, and the current trace and parent span ids.
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setServerName(RpcUtils.getFunctionName(interfaceName, invocation));
        syserrLogInfo.setResponseStatus("1");
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        // Relies on TraceContext.get() returning a context for this thread.
        syserrLogInfo.setTraceId(TraceContext.get().getTraceid());
        syserrLogInfo.setSpanId(TraceContext.get().getParentSpanid());
        SyserrLog.error(syserrLogInfo);
    }

    /**
     * The first rule gets the lead phrase and each further rule is appended after " or redirect
     * service".
     */
    private void logMatchedRuleNoProvidersWarning(String methodName, String interfaceName, Set<ServiceRedirectRule> rules) {
        if (logger.isWarnEnabled()) {
            boolean isFirst = true;
            StringBuilder stringBuilder = new StringBuilder("Failed to invoke the method ");
            stringBuilder.append(methodName).append(" in the service ").append(interfaceName)
                    .append(". ");
            for (ServiceRedirectRule rule : rules) {
                if (isFirst) {
                    stringBuilder.append("No proper providers available for the redirect service ")
                            .append(rule.getRedirectServiceName())
                            .append(" with group ").append(rule.getRedirectGroup())
                            .append(" and version ").append(rule.getRedirectVersion());
                    isFirst = false;
                } else {
                    stringBuilder.append(" or redirect service ")
                            .append(rule.getRedirectServiceName())
                            .append(" with group ").append(rule.getRedirectGroup())
                            .append(" and version ").append(rule.getRedirectVersion());
                }
            }
            stringBuilder.append(". Please check if the redirect service providers have been started and registered.");
            logger.warn(stringBuilder.toString());
        }

    }

    /**
     * Only the redirect service names of the exclude rules are listed, joined by commas.
     */
    private void logNoMatchedRuleNoProvidersWarning(String methodName, String interfaceName, Set<ServiceRedirectRule> noMatchedRules) {
        if (logger.isWarnEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Failed to invoke the method ")
                    .append(methodName).append(" in the service ")
                    .append(interfaceName)
                    .append(". ")
                    .append("No proper providers available for exclude service ")
                    .append(noMatchedRules.stream().map(ServiceRedirectRule::getRedirectServiceName).collect(Collectors.joining(",")))
                    .append(". Please check if the redirect service providers have been started and registered.");
            logger.warn(stringBuilder.toString());
        }
    }

    /**
     * Lists every function id and the method name tried, joined by commas.
     */
    private void logNoMatchMethodsWarning(String methodName, String interfaceName, Set<String> remoteFunctionIds) {
        if (logger.isWarnEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Failed to invoke the method ")
                    .append(methodName).append(" in the service ")
                    .append(interfaceName)
                    .append(". ")
                    .append("No proper providers available for the functionIds or methods ")
                    .append(remoteFunctionIds.stream().collect(Collectors.joining(",")))
                    .append(". Please check if the redirect service providers have been started and registered.");
            logger.warn(stringBuilder.toString());
        }
    }


}
