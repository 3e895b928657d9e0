package com.alibaba.dubbo.config.support;

import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.ServiceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RecursiveAction;

/**
 * Exports, in parallel on a fork/join pool, the services whose export waits for the end of the
 * Spring start (the others were exported when their bean was built).
 */
public class ServiceExportTask extends RecursiveAction {

    private static final long serialVersionUID = 3137536425530766104L;

    private final Set<ServiceConfig<?>> serviceConfigs;

    private final ServiceConfig<?> serviceConfig;

    /** The starting thread's, which sees the application's classes (a Boot jar's, say). */
    private final transient ClassLoader classLoader;

    public ServiceExportTask(Set<ServiceConfig<?>> serviceConfigs) {
        this.serviceConfigs = serviceConfigs;
        this.serviceConfig = null;
        this.classLoader = Thread.currentThread().getContextClassLoader();
    }

    private ServiceExportTask(ServiceConfig<?> serviceConfig, ClassLoader classLoader) {
        this.serviceConfigs = null;
        this.serviceConfig = serviceConfig;
        this.classLoader = classLoader;
    }

    @Override
    protected void compute() {
        if (serviceConfig != null) {
            // the pool's workers start with the system class loader, by which the export would
            // look the interface up
            Thread.currentThread().setContextClassLoader(classLoader);
            serviceConfig.export();
            return;
        }
        List<ServiceExportTask> tasks = new ArrayList<>();
        for (ServiceConfig<?> config : serviceConfigs) {
            if (config instanceof ServiceBean && ((ServiceBean<?>) config).isRegistryAfterSpring()) {
                tasks.add(new ServiceExportTask(config, classLoader));
            }
        }
        invokeAll(tasks);
    }
}
