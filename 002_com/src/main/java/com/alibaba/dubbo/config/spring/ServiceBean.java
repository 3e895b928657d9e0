package com.alibaba.dubbo.config.spring;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.extension.SpringExtensionFactory;
import com.alibaba.dubbo.config.support.Parameter;
import com.alibaba.dubbo.registry.integration.RegistryProtocol;
import com.alibaba.dubbo.registry.support.ProviderConsumerRegTable;
import com.alibaba.dubbo.registry.support.ProviderInvokerWrapper;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.filter.RpcFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The export of one {@link CloudService} interface of a bean. The application, registries,
 * protocols, provider and monitor are taken from the Spring context. Unless the service is to be
 * registered after the Spring start ({@code rpc.registry.afterSpring}, default true: the
 * application's start listener registers it), or its export is delayed, {@link #export()} only
 * exports it and {@link #register()} puts it into the registries.
 */
public class ServiceBean<T> extends ServiceConfig<T> implements InitializingBean, DisposableBean, ApplicationContextAware {

    private static final long serialVersionUID = -6281423541405930263L;

    private final transient CloudService service;

    private transient ApplicationContext applicationContext;

    private final boolean registryAfterSpring;

    private String apiUrl;

    private String nameOriginal;

    private boolean openApi;

    private String threadName;

    private String uniqueid;

    private String validationNull;

    private boolean authClass;

    private List<String> authMethods;

    private final transient List<RpcFilter> rpcFilters = new ArrayList<>();

    public ServiceBean(CloudService service) {
        this.service = service;
        this.registryAfterSpring = ConfigUtils.isEnable("rpc.registry.afterSpring", true);
        // null for an interface exported by code (IRpcProxyFactory.proxyService)
        if (service != null && !StringUtils.isEmpty(service.group())) {
            setGroup(service.group());
        }
        if (service != null && !StringUtils.isEmpty(service.version())) {
            setVersion(service.version());
        }
    }

    public CloudService getService() {
        return service;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        SpringExtensionFactory.addApplicationContext(applicationContext);
    }

    /**
     * Takes from the Spring context whatever the service has not been given: the provider, the
     * application, the module, the registries, the monitor and the protocols.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (applicationContext == null) {
            return;
        }
        if (getProvider() == null) {
            beansOf(applicationContext, ProviderConfig.class).forEach(this::setProvider);
        }
        if (getApplication() == null) {
            beansOf(applicationContext, ApplicationConfig.class).forEach(this::setApplication);
        }
        if (getModule() == null) {
            beansOf(applicationContext, ModuleConfig.class).forEach(this::setModule);
        }
        if (getRegistries() == null || getRegistries().isEmpty()) {
            List<RegistryConfig> registries = beansOf(applicationContext, RegistryConfig.class);
            if (!registries.isEmpty()) {
                setRegistries(registries);
            }
        }
        if (getMonitor() == null) {
            beansOf(applicationContext, MonitorConfig.class).forEach(this::setMonitor);
        }
        if (getProtocols() == null || getProtocols().isEmpty()) {
            List<ProtocolConfig> protocols = beansOf(applicationContext, ProtocolConfig.class);
            if (!protocols.isEmpty()) {
                setProtocols(protocols);
            }
        }
    }

    static <C> List<C> beansOf(ApplicationContext context, Class<C> type) {
        Map<String, C> beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, type, false, false);
        List<C> list = new ArrayList<>(beans.values());
        // Only one of a single-valued config can be used.
        if (list.size() > 1 && type != RegistryConfig.class && type != ProtocolConfig.class) {
            return list.subList(0, 1);
        }
        return list;
    }

    /**
     * Exports the service; the registration is left to {@link #register()} unless the export is
     * delayed (then the delayed export registers it).
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void export() {
        if (!isDelayExport()) {
            setRegister(false);
        }
        if (!rpcFilters.isEmpty() && getRef() != null && !(getRef() instanceof ReferenceBean.FilteredProxy)) {
            setRef(ReferenceBean.applyRpcFilters(getRef(), (Class<T>) getInterfaceClass(), rpcFilters));
        }
        super.export();
    }

    /**
     * Stock DubboProtocol opens a port's server unsynchronised (only RegistryProtocol serialises
     * its exports): the exports over one protocol take turns, the start's and those by code alike.
     */
    @Override
    protected synchronized void doExport() {
        List<ProtocolConfig> protocols = getProtocols();
        synchronized (protocols == null || protocols.isEmpty() ? ServiceBean.class : protocols.get(0)) {
            super.doExport();
        }
    }

    /**
     * Puts the exported service into every registry it was exported to.
     */
    public synchronized void register() {
        Set<ProviderInvokerWrapper> wrappers = ProviderConsumerRegTable.getProviderInvoker(getUniqueServiceName());
        if (wrappers == null) {
            return;
        }
        for (ProviderInvokerWrapper wrapper : wrappers) {
            if (!wrapper.isReg()) {
                RegistryProtocol.getRegistryProtocol().register(wrapper.getRegistryUrl(), wrapper.getProviderUrl());
                wrapper.setReg(true);
            }
        }
    }

    @Parameter(excluded = true)
    public boolean isRegistryAfterSpring() {
        return registryAfterSpring;
    }

    @Parameter(excluded = true)
    public boolean isDelayExport() {
        return getDelay() != null && getDelay() > 0;
    }

    /**
     * Dubbo filter names and {@link RpcFilter} class names, comma-separated. The filter classes
     * are run around the service's implementation; the names go to Dubbo's filter chain.
     */
    public void setFilters(String filters) {
        List<String> names = new ArrayList<>();
        rpcFilters.clear();
        rpcFilters.addAll(ReferenceBean.splitFilters(filters, names));
        setFilter(names.isEmpty() ? null : String.join(",", names));
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = StringUtils.isEmpty(apiUrl) ? null : apiUrl;
    }

    public String getNameOriginal() {
        return nameOriginal;
    }

    public void setNameOriginal(String nameOriginal) {
        this.nameOriginal = StringUtils.isEmpty(nameOriginal) ? null : nameOriginal;
    }

    @Parameter(key = "openapi")
    public boolean isOpenApi() {
        return openApi;
    }

    public void setOpenApi(boolean openApi) {
        this.openApi = openApi;
    }

    /** The extension thread pool the service runs on (URL parameter {@code threadname}). */
    @Parameter(key = "threadname")
    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    /** "true" turns on the null checks of the parameters (URL parameter {@code validation.null}). */
    public String getValidationNull() {
        return validationNull;
    }

    public void setValidationNull(String validationNull) {
        this.validationNull = validationNull;
    }

    @Parameter(excluded = true)
    public boolean isAuthClass() {
        return authClass;
    }

    public void setAuthClass(boolean authClass) {
        this.authClass = authClass;
    }

    @Parameter(excluded = true)
    public List<String> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(List<String> authMethods) {
        this.authMethods = authMethods;
    }

    /** The methods that require a certificate token (URL parameter {@code auth}). */
    public String getAuth() {
        return authClass && authMethods != null && !authMethods.isEmpty() ? String.join(",", authMethods) : null;
    }

    @Override
    public void destroy() throws Exception {
        unexport();
    }
}
