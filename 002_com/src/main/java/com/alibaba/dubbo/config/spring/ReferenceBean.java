/*
 * Builds the consumer proxy of a Dubbo reference and wraps it in the project's own layers.
 * Settings come from a CloudReference annotation in the constructor, then from setters.
 * afterPropertiesSet fills the application, consumer, module, registries and monitor from the
 * Spring context when they are unset. get() adjusts the injvm, validation and exchanger settings
 * and asks ReferenceConfig for the proxy. It wraps that proxy first with a response callback, then
 * with the RpcFilter chain, and caches the result until destroy. splitFilters, applyRpcFilters and
 * the FilteredProxy marker are also used by ServiceBean to wrap service implementations.
 */
package com.alibaba.dubbo.config.spring;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.extension.SpringExtensionFactory;
import com.alibaba.dubbo.config.support.Parameter;
import com.alibaba.dubbo.remoting.exchange.ResponseCallback;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.RpcResponseCallback;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.ProxyFactory;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.protocol.AbstractFutureAdapter;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.def.callback.RpcCallbackFactory;
import com.wellebex.jrescloud.rpc.def.filter.DefaultFilter;
import com.wellebex.jrescloud.rpc.filter.RpcFilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * The reference of a {@link CloudReference} field. The application, registries, consumer and
 * monitor are taken from the Spring context. Its options travel as URL parameters ({@code refapp},
 * {@code service}, {@code charset}, {@code apppartition}, {@code uniqueid}, {@code refkey},
 * {@code callbackclass}, {@code return}); the {@link RpcFilter} classes among its filters and the
 * callback class of a callback reference are applied around the proxy it returns.
 */
public class ReferenceBean<T> extends ReferenceConfig<T> implements InitializingBean, DisposableBean, ApplicationContextAware {

    private static final long serialVersionUID = 6094862349326426581L;

    /**
     * The annotation this reference was built from; null with the no-argument constructor.
     */
    private final transient CloudReference reference;

    private transient ApplicationContext applicationContext;

    /**
     * The filter list as given, kept for its getter; its RpcFilter classes live in rpcFilters and
     * the other names in Dubbo's filter setting.
     */
    private String reffilters;

    private String refKey;

    private String refapp;

    private String apppartition;

    private String uniqueid;

    private String[] clientPorts;

    private String charset;

    private String service;

    private String callbackclass;

    private String callType;

    private final transient List<RpcFilter> rpcFilters = new ArrayList<>();

    /**
     * The wrapped proxy, built by get() and cleared by destroy().
     */
    private transient volatile T proxy;

    public ReferenceBean() {
        this.reference = null;
    }

    /**
     * Copies only the annotation values that are set. An empty cluster, loadbalance or callType,
     * or a timeout of zero or less, leaves the existing setting alone.
     */
    public ReferenceBean(CloudReference reference) {
        this.reference = reference;
        if (!StringUtils.isEmpty(reference.cluster())) {
            setCluster(reference.cluster());
        }
        if (!StringUtils.isEmpty(reference.loadbalance())) {
            setLoadbalance(reference.loadbalance());
        }
        if (reference.timeout() > 0) {
            setTimeout(reference.timeout());
        }
        if (!StringUtils.isEmpty(reference.callType())) {
            this.callType = reference.callType();
        }
    }

    public CloudReference getReference() {
        return reference;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        SpringExtensionFactory.addApplicationContext(applicationContext);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without a context nothing is filled in, and the reference keeps only what was set
        // directly.
        if (applicationContext == null) {
            return;
        }
        if (getConsumer() == null) {
            // beansOf keeps just the first bean of a single-valued config, so forEach sets at most
            // one.
            ServiceBean.beansOf(applicationContext, ConsumerConfig.class).forEach(this::setConsumer);
        }
        if (getApplication() == null) {
            ServiceBean.beansOf(applicationContext, ApplicationConfig.class).forEach(this::setApplication);
        }
        if (getModule() == null) {
            ServiceBean.beansOf(applicationContext, ModuleConfig.class).forEach(this::setModule);
        }
        // Registries take every registry bean; when there are none, the setting stays untouched.
        if (getRegistries() == null || getRegistries().isEmpty()) {
            List<RegistryConfig> registries = ServiceBean.beansOf(applicationContext, RegistryConfig.class);
            if (!registries.isEmpty()) {
                setRegistries(registries);
            }
        }
        if (getMonitor() == null) {
            ServiceBean.beansOf(applicationContext, MonitorConfig.class).forEach(this::setMonitor);
        }
    }

    /**
     * The Dubbo proxy, behind the {@link RpcFilter}s and the response callback when there are any.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized T get() {
        // The proxy is built only on the first call after construction or destroy; because get is
        // synchronized, concurrent callers share one proxy.
        if (proxy == null) {
            // rpc.consumer.force.remote: never the in-JVM exporter Dubbo would pick by itself
            if (isInjvm() == null && ConfigUtils.isRpcForceRemote()) {
                setInjvm(false);
            }
            // the interface's validation switches apply to the consumer's calls too (the registry
            // does not pass them on)
            CloudService cloudService = AnnotatedElementUtils.findMergedAnnotation(getInterfaceClass(), CloudService.class);
            // Validation is turned on only when the interface asks for it and the reference has
            // not set any validation itself.
            if (cloudService != null && cloudService.validation() && getValidation() == null) {
                setValidation("true");
            }
            if (cloudService != null && cloudService.validationNull()) {
                putParameter("validation.null", "true");
            }
            // over dubbo, the call waits the timeout RpcUtils resolves (TimeoutExchanger)
            if (getParameters() == null || !getParameters().containsKey("exchanger")) {
                putParameter("exchanger", com.wellebex.jrescloud.rpc.def.remoting.TimeoutExchanger.NAME);
            }
            T ref = super.get();
            // The callback wraps the Dubbo proxy first, so the RpcFilters applied next sit outside
            // it and run around the callback layer.
            if (!StringUtils.isEmpty(callbackclass)) {
                ref = withCallback(ref, (Class<T>) getInterfaceClass(), RpcCallbackFactory.getInstance().getRpcResponseCallback(callbackclass));
            }
            if (!rpcFilters.isEmpty()) {
                ref = applyRpcFilters(ref, (Class<T>) getInterfaceClass(), rpcFilters);
            }
            proxy = ref;
        }
        return proxy;
    }

    @Override
    public synchronized void destroy() {
        // Clearing the cached proxy lets a later get() build a fresh one.
        proxy = null;
        super.destroy();
    }

    /**
     * Marks the proxies made here, so they are not wrapped twice.
     */
    public interface FilteredProxy {
    }

    /**
     * Splits a filter list: {@link RpcFilter} class names become filter instances, everything
     * else (Dubbo filter names, "-name", "default") is added to {@code dubboNames}.
     */
    static List<RpcFilter> splitFilters(String filters, List<String> dubboNames) {
        // An empty or null list yields no filters and adds nothing to dubboNames.
        List<RpcFilter> result = new ArrayList<>();
        if (StringUtils.isEmpty(filters)) {
            return result;
        }
        for (String name : filters.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Class<?> clazz = null;
            // Only a name with a dot after its first character is tried as a class. So
            // "com.x.AuditFilter" is loaded, while "-monitor" or "default" is not. A missing
            // class, or one that is not an RpcFilter, goes to dubboNames unchanged.
            if (name.indexOf('.') > 0) {
                try {
                    clazz = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    clazz = null;
                }
            }
            if (clazz != null && RpcFilter.class.isAssignableFrom(clazz)) {
                try {
                    // The filter class needs an accessible no-argument constructor. Any failure
                    // aborts with IllegalStateException instead of dropping the filter.
                    result.add((RpcFilter) clazz.getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to create the RpcFilter " + name + ": " + e.getMessage(), e);
                }
            } else {
                dubboNames.add(name);
            }
        }
        return result;
    }

    /**
     * Runs every call of {@code target} through one {@link DefaultFilter} per {@link RpcFilter},
     * the first filter outermost.
     */
    @SuppressWarnings("unchecked")
    static <T> T applyRpcFilters(T target, Class<T> type, List<RpcFilter> filters) {
        // the JDK proxy factory: the target may itself be a generated proxy class
        ProxyFactory proxyFactory = ExtensionLoader.getExtensionLoader(ProxyFactory.class).getExtension("jdk");
        com.alibaba.dubbo.common.URL url = new com.alibaba.dubbo.common.URL("injvm", "127.0.0.1", 0, type.getName());
        Invoker<T> invoker = proxyFactory.getInvoker(target, type, url);
        // Wraps from the last filter backwards, so the first listed filter ends up outermost. With
        // [A, B], i=1 wraps B around the target and i=0 wraps A around that, so a call runs A,
        // then B, then the target.
        for (int i = filters.size() - 1; i >= 0; i--) {
            final Invoker<T> next = invoker;
            final DefaultFilter filter = new DefaultFilter(filters.get(i));
            invoker = new Invoker<T>() {
                @Override
                public Class<T> getInterface() {
                    return next.getInterface();
                }

                @Override
                public com.alibaba.dubbo.rpc.Result invoke(com.alibaba.dubbo.rpc.Invocation invocation) {
                    // Each layer gives the invocation to its DefaultFilter together with the next
                    // layer's invoker.
                    return filter.invoke(next, invocation);
                }

                @Override
                public com.alibaba.dubbo.common.URL getUrl() {
                    return next.getUrl();
                }

                @Override
                public boolean isAvailable() {
                    return next.isAvailable();
                }

                @Override
                public void destroy() {
                    next.destroy();
                }
            };
        }
        // getInterface, getUrl, isAvailable and destroy pass straight through the layers to the
        // innermost invoker.
        final Invoker<T> chain = invoker;
        final T filtered = proxyFactory.getProxy(chain);
        // The outer JDK proxy adds the FilteredProxy marker, which ServiceBean.export checks so a
        // ref is not wrapped twice.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type, FilteredProxy.class},
                (p, method, args) -> invokeTarget(filtered, method, args));
    }

    /**
     * After each asynchronous call, hands its outcome and its invocation to the callback.
     */
    @SuppressWarnings("unchecked")
    static <T> T withCallback(T target, Class<T> type, RpcResponseCallback callback) {
        // Makes the call first and returns its result unchanged; the callback is attached
        // afterwards to the future the call left in RpcContext.
        InvocationHandler handler = (p, method, args) -> {
            Object result = invokeTarget(target, method, args);
            // Methods declared by Object, such as toString, skip the future lookup.
            if (method.getDeclaringClass() != Object.class) {
                Future<?> future = RpcContext.getContext().getFuture();
                // Only an AbstractFutureAdapter exposes its ResponseFuture; any other future, or
                // none, leaves the callback unused for this call.
                if (future instanceof AbstractFutureAdapter) {
                    ResponseFuture responseFuture = ((AbstractFutureAdapter<?>) future).getFuture();
                    // The request's data is passed along only when the future is a DefaultFuture;
                    // otherwise the callback receives null as the request.
                    Object request = responseFuture instanceof DefaultFuture
                            ? ((DefaultFuture) responseFuture).getRequest().getData() : null;
                    responseFuture.setCallback(new ResponseCallback() {
                        @Override
                        public void done(Object response) {
                            callback.done(response, request);
                        }

                        @Override
                        public void caught(Throwable exception) {
                            callback.caught(exception, request);
                        }
                    });
                }
            }
            return result;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type, FilteredProxy.class}, handler);
    }

    private static Object invokeTarget(Object target, Method method, Object[] args) throws Throwable {
        // Methods declared by the marker interface are not forwarded and return null.
        if (method.getDeclaringClass() == FilteredProxy.class) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public void setReffilters(String reffilters) {
        this.reffilters = reffilters;
        // For "com.x.F, -monitor", rpcFilters becomes [F] and Dubbo's filter becomes "-monitor".
        // When no Dubbo names remain, the filter is set to null.
        List<String> names = new ArrayList<>();
        // Each call replaces the previous filters instead of adding to them.
        rpcFilters.clear();
        rpcFilters.addAll(splitFilters(reffilters, names));
        setFilter(names.isEmpty() ? null : String.join(",", names));
    }

    /**
     * Excluded from the URL parameters, since its parts reach the URL through rpcFilters and the
     * filter setting.
     */
    @Parameter(excluded = true)
    public String getReffilters() {
        return reffilters;
    }

    @Parameter(key = "refkey")
    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    public String getRefapp() {
        return refapp;
    }

    public void setRefapp(String refapp) {
        this.refapp = refapp;
    }

    public String getApppartition() {
        return apppartition;
    }

    public void setApppartition(String apppartition) {
        this.apppartition = apppartition;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String[] getClientPorts() {
        return clientPorts;
    }

    public void setClientPorts(String[] clientPorts) {
        this.clientPorts = clientPorts;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getCallbackclass() {
        return callbackclass;
    }

    public void setCallbackclass(String callbackclass) {
        this.callbackclass = callbackclass;
    }

    @Parameter(key = "calltype")
    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    /** false: a one-way call, no reply is awaited (URL parameter {@code return}). */
    public void setReturn(boolean isReturn) {
        // Stored as text, so setReturn(false) puts return=false into the parameters.
        putParameter("return", String.valueOf(isReturn));
    }

    private void putParameter(String key, String value) {
        // The map is created and handed to setParameters on first use, then filled in place.
        Map<String, String> parameters = getParameters();
        if (parameters == null) {
            parameters = new java.util.HashMap<>();
            setParameters(parameters);
        }
        parameters.put(key, value);
    }
}
