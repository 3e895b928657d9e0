/*
 * Wraps a class in a CGLIB subclass and records each intercepted call as an outgoing cache trace
 * span. getProxyObject builds the subclass with the given constructor arguments and sets a fresh
 * interceptor as its callback. intercept then either runs the real method directly, or opens a
 * span, runs the method and closes the span with the result or the thrown error.
 */
package com.wellebex.jrescloud.cache.proxy;

import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.util.TraceAdapterUtil;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class TraceLogCglibProxy implements MethodInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceLogCglibProxy.class);
    private static final String CONNECTOR = "-"; //key操作方法中，添加key名称，格式为：key操作方法名+CONNECTOR+key名称
    /**
     * Accessor methods whose calls run without a span.
     */
    private static final Set<String> filterMethodSet = new HashSet<>();

    static {
        filterMethodSet.add("getRedisTemplate");
        filterMethodSet.add("getRedisTemplates");
        filterMethodSet.add("getCollectionCache");
        filterMethodSet.add("getCounter");
    }

    public Object createProxyObject(Class<?> superClass, Class<?>[] paramsClass, Object[] params) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(superClass);
        enhancer.setCallback(this);
        return enhancer.create(paramsClass, params);
    }

    public static Object getProxyObject(Class<?> superClass, Class<?>[] paramsClass, Object[] params) {
        TraceLogCglibProxy traceLogCglibProxy = new TraceLogCglibProxy();
        return traceLogCglibProxy.createProxyObject(superClass, paramsClass, params);
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args,
                            MethodProxy proxy) throws Throwable {
        String methodName = method.getName();
        Object object = null;
        // A call counts as nested when a method of the same name in the declaring class is already
        // on the current stack, for example an overload that delegates to another overload. Only
        // the outermost call gets a span.
        Boolean isOverloadingMethodInvoke = isOverloadingMethodInvoke(method);
        //过滤的方法以及重载方法内部的调用不埋点，直接执行
        if (filterMethodSet.contains(methodName) || isOverloadingMethodInvoke) {
            try {
                object =  proxy.invokeSuper(obj, args);
            } catch (Throwable throwable) {
                throw  throwable;
            }
            return object;
        }
        // The span name is the method name, a dash and the first argument, e.g. get-user:1 for
        // get("user:1"); with no arguments it reads get-null.
        StringBuilder sb = new StringBuilder(methodName).append(CONNECTOR).append((args != null && args.length >0 ) ? args[0] : null) ;
        // The span is closed on both paths: on failure with the throwable, which is then rethrown
        // unchanged, and otherwise with the returned value.
        ExitSpan span = TraceAdapterUtil.syncOutStart(Protocol.HTTP, SpanType.CACHE, sb.toString(), Encode.UTF8, null);
        try {
            object = proxy.invokeSuper(obj, args);
        } catch (Throwable throwable) {
            TraceAdapterUtil.syncOutEnd(span, throwable);
            throw throwable;
        }
        TraceAdapterUtil.syncOutEnd(span, object);
        return object;
    }

    //方法重载判断
    private Boolean isOverloadingMethodInvoke(Method method) {
        // Scans every frame of the current stack and compares only class and method names, so an
        // earlier frame of any same-named method in the declaring class counts, whatever its
        // parameters.
        StackTraceElement[] s  = Thread.currentThread().getStackTrace();
        for (StackTraceElement st : s) {
            if (st.getClassName().equals(method.getDeclaringClass().getName())
                    && st.getMethodName().equals(method.getName()) ) {
                return true;
            }
        }
        return false;
    }


}
