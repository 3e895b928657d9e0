/*
 * Provider-side configuration that exports the GreetingService and CheckedService implementations.
 * Each GreetingService method drives one behaviour that the consumer tests check: a plain result,
 * a business error, a foreign runtime error, an echo of the call context, a delay, a one-way side
 * effect and a result rewrite. ProviderFilter and notifyOneWay append to the shared EVENTS list.
 * Wrapper rewrites only the results of "wrapped" and leaves every other result and exception alone
 * by returning null.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.common.exception.BaseBizException;
import org.slf4j.MDC;
import com.wellebex.jrescloud.rpc.annotation.CloudComponent;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.filter.FilterContext;
import com.wellebex.jrescloud.rpc.filter.RpcFilter;
import com.wellebex.jrescloud.rpc.filter.RpcResultWrapFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The provider application of the tests and its services and filters.
 */
@Configuration(proxyBeanMethods = false)
@EnableAutoConfiguration
@Import({Providers.GreetingServiceImpl.class, Providers.CheckedServiceImpl.class})
public class Providers {

    // Copy-on-write because provider threads append while test threads read; cleared by the tests
    // that assert exact contents.
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** An interface without {@code @CloudService}, exported by code. */
    public interface Plain {
        String echo(String text);
    }

    // Only this implementation names ProviderFilter; CheckedServiceImpl names no filter.
    @CloudComponent(filters = ProviderFilter.class)
    public static class GreetingServiceImpl implements GreetingService {

        @Autowired
        private IRpcContext rpcContext;

        @Override
        public String greet(String name) {
            return "hello " + name;
        }

        @Override
        public String fail(String code) {
            // Carries both code and message back to the caller; for code "E100" the consumer sees
            // code E100 and message "bad request E100".
            throw new BaseBizException(code, "bad request " + code);
        }

        @Override
        public String failForeign(String message) {
            // Commons-lang3 exception; the consumer receives a plain RuntimeException whose
            // message contains this class name and the given text.
            throw new NotImplementedException(message);
        }

        @Override
        public Map<String, String> context(String key) {
            // Reports what reached the provider; an entry is null when that part of the context
            // was not sent.
            Map<String, String> seen = new HashMap<>();
            seen.put("baggage", rpcContext.getRequestBaggage(key));
            seen.put("tag", rpcContext.getTag());
            // Read directly from the Dubbo attachments, so it shows whether the consumer's custom
            // timeout travelled; the test expects null.
            seen.put("timeout", RpcContext.getContext().getAttachment("custom.timeout"));
            seen.put("traceFlag", rpcContext.getTraceFlag());
            seen.put("locale", rpcContext.getLocale());
            // Taken from the logging MDC; the test expects "interface name.context".
            seen.put("functionId", MDC.get("functionId"));
            // Read from the RpcContext values rather than the attachments; the cast is needed
            // because get returns Object.
            seen.put("traceId", (String) RpcContext.getContext().get("trace.traceId"));
            // Set during the call, so the consumer can read "42" as response baggage once the call
            // returns.
            rpcContext.putResponseBaggage("answer", "42");
            return seen;
        }

        @Override
        public String slow(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still returns the message, so an interrupted
                // sleep ends early instead of failing.
                Thread.currentThread().interrupt();
            }
            return "slept " + millis;
        }

        @Override
        public void notifyOneWay(String message) {
            // No result travels back from a one-way call, so this entry is the only effect a test
            // can observe.
            EVENTS.add("oneway:" + message);
        }

        @Override
        public String wrapped(String value) {
            return value;
        }
    }

    public static class CheckedServiceImpl implements CheckedService {

        @Override
        public String save(Amount amount, String remark) {
            // Reached only when validation passes; Amount(1.25, "总额") gives "总额=1.25".
            return amount.getName() + "=" + amount.getValue();
        }
    }

    /** A user filter named on the provider's @CloudComponent. */
    public static class ProviderFilter implements RpcFilter {

        @Override
        public boolean needToLoad() {
            return true;
        }

        @Override
        public boolean needFilterContext() {
            return true;
        }

        @Override
        public void before(FilterContext context) {
            // Records both the context's method name and the reflected Method's name; the test
            // expects "provider-before:greet:greet", so the two agree.
            EVENTS.add("provider-before:" + context.getMethodName() + ":" + context.getMethod().getName());
        }

        @Override
        public void after(Object result, FilterContext context) {
            EVENTS.add("provider-after:" + context.getMethodName());
        }

        @Override
        public void after(Throwable exception, FilterContext context) {
            EVENTS.add("provider-error:" + context.getMethodName());
        }
    }

    /** The result wrapper (rpc.provider.resultWrapFilter): rewrites the results of "wrapped". */
    public static class Wrapper implements RpcResultWrapFilter {

        @Override
        public Object handleResult(Object result, FilterContext context) {
            // For "wrapped", "v" becomes "<v>"; every other method gets null, and greet still
            // returns "hello f" in the tests.
            return "wrapped".equals(context.getMethodName()) ? "<" + result + ">" : null;
        }

        @Override
        public Object handleException(Throwable exception, FilterContext context) {
            // Returns null for every exception, the same as handleResult does for methods it does
            // not rewrite.
            return null;
        }
    }
}
