/*
 * Consumer-side configuration. The imported Client bean holds one GreetingService reference per
 * call style (synchronous, future, callback, one-way, filtered, and one whose service name comes
 * from a placeholder), plus a validated CheckedService reference. RecordingCallback and
 * ConsumerFilter report what they see by appending strings to the shared EVENTS list. The tests
 * clear that list, make calls, and then poll it or assert on it.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.callback.CallbackContext;
import com.wellebex.jrescloud.rpc.callback.ResponseCallback;
import com.wellebex.jrescloud.rpc.filter.FilterContext;
import com.wellebex.jrescloud.rpc.filter.RpcFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The consumer application of the tests: one bean holding the references.
 */
@Configuration(proxyBeanMethods = false)
@EnableAutoConfiguration
@Import(Consumers.Client.class)
public class Consumers {

    /**
     * Copy-on-write, so callbacks and filters can append while a test thread polls it without
     * locking; it is static and outlives single tests, so tests clear it before exact checks.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static class Client {

        @CloudReference
        public GreetingService greeting;

        @CloudReference(callType = "future")
        public GreetingService future;

        /**
         * Calls through this reference return null at once; the outcome reaches RecordingCallback,
         * which records it in EVENTS.
         */
        @CloudReference(callType = "callback", callbackClass = RecordingCallback.class)
        public GreetingService callback;

        @CloudReference(callType = "oneway")
        public GreetingService oneway;

        /**
         * Only this reference names ConsumerFilter, so calls through the other GreetingService
         * references add no consumer events.
         */
        @CloudReference(timeout = 5000, filters = ConsumerFilter.class)
        public GreetingService filtered;

        @CloudReference
        public CheckedService checked;

        /** Resolved with surrounding spaces: the per-service keys use the resolved name. */
        @CloudReference(service = " ${test.direct.service} ", timeout = 4000)
        public GreetingService direct;
    }

    public static class RecordingCallback implements ResponseCallback {

        @Override
        public void success(Object result, CallbackContext context) {
            // Yields entries such as "success:greet:hello cb", the exact form the tests wait for.
            EVENTS.add("success:" + context.getMethodName() + ":" + result);
        }

        @Override
        public void failure(Throwable exception, CallbackContext context) {
            // For a business failure, the message is the provider's text, e.g. "failure:fail:bad
            // request E7".
            EVENTS.add("failure:" + context.getMethodName() + ":" + exception.getMessage());
        }
    }

    public static class ConsumerFilter implements RpcFilter {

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
            // Uses the fully qualified interface name, e.g. "consumer-before:" followed by the
            // GreetingService class name and ".greet".
            EVENTS.add("consumer-before:" + context.getInterfaceName() + "." + context.getMethodName());
        }

        @Override
        public void after(Object result, FilterContext context) {
            EVENTS.add("consumer-after:" + result);
        }

        @Override
        public void after(Throwable exception, FilterContext context) {
            // Records only the exception message; a successful call adds exactly two entries,
            // before and after.
            EVENTS.add("consumer-error:" + exception.getMessage());
        }
    }
}
