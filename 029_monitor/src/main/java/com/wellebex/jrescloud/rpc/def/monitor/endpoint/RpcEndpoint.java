/*
 * Exposes a Spring Boot actuator read operation that lists the RPC services this application
 * provides and the references it consumes. Both lists are read by reflection from fields of the
 * injected Dubbo AnnotationBean: serviceConfigs, expected to be a Set, and referenceConfigs,
 * expected to be a Map. Each config is copied into a flat RpcProvider or RpcConsumer that holds
 * the interface, version, group and this application's name from ConfigUtils. setAnnotationBean
 * must run before invoke, because annotationBean is the target of those reflective reads.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.data.RpcConsumer;
import com.wellebex.jrescloud.rpc.def.monitor.endpoint.data.RpcProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.util.ReflectionUtils;

/**
 * 服务通信暴露接口
 */
@Endpoint(id = "rpc")
public class RpcEndpoint {

    /**
     * Set through setAnnotationBean; its fields are the source of both the provider and the
     * consumer lists.
     */
    private AnnotationBean annotationBean;

    @ReadOperation
    public Map<String, List<?>> invoke() {
        // Insertion order keeps providers ahead of consumers in the response.
        Map<String, List<?>> result = new LinkedHashMap<>();
        result.put("providers", getProviders(annotationBean, AnnotationBean.class));
        result.put("consumers", getConsumers(annotationBean, AnnotationBean.class));
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<RpcProvider> getProviders(Object obj, Class<?> clazz) {
        List<RpcProvider> providers = new ArrayList<>();
        // findField searches clazz and its superclasses by name, and makeAccessible lets the read
        // succeed even if the field is not public.
        Field serviceConfigsField = ReflectionUtils.findField(clazz, "serviceConfigs");
        ReflectionUtils.makeAccessible(serviceConfigsField);
        Object services = ReflectionUtils.getField(serviceConfigsField, obj);

        // A null value, or a value of any other type, fails instanceof and yields an empty list
        // instead of a ClassCastException.
        if (!(services instanceof Set)) {
            return providers;
        }

        // A raw cast, so the element types are not checked here.
        Set<ServiceConfig<?>> serviceConfigs = (Set) services;
        for (ServiceConfig<?> config : serviceConfigs) {
            RpcProvider providerBean = new RpcProvider();

            providerBean.setInterfaceName(config.getInterface());
            providerBean.setVersion(config.getVersion());
            providerBean.setGroup(config.getGroup());
            // parent is this application's name and is the same for every provider. application
            // comes from the config itself and stays unset when the config has no
            // ApplicationConfig.
            providerBean.setParent(ConfigUtils.getAppName());
            if (config.getApplication() != null) {
                providerBean.setApplication(config.getApplication().getName());
            }

            providers.add(providerBean);
        }

        return providers;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<RpcConsumer> getConsumers(Object obj, Class<?> clazz) {
        List<RpcConsumer> consumers = new ArrayList<>();

        Field referenceConfigsField = ReflectionUtils.findField(clazz, "referenceConfigs");
        ReflectionUtils.makeAccessible(referenceConfigsField);
        Object references = ReflectionUtils.getField(referenceConfigsField, obj);

        // A null or non-Map field value yields an empty consumer list.
        if (!(references instanceof Map)) {
            return consumers;
        }

        ConcurrentMap<String, ReferenceConfig<?>> referenceConfigs = (ConcurrentMap) references;
        // Only the map values are converted, one consumer per entry; the keys are ignored.
        for (Map.Entry<String, ReferenceConfig<?>> reference : referenceConfigs.entrySet()) {
            ReferenceConfig<?> referenceConfig = reference.getValue();

            RpcConsumer consumer = new RpcConsumer();
            consumer.setGroup(referenceConfig.getGroup());
            consumer.setInterfaceName(referenceConfig.getInterface());
            consumer.setVersion(referenceConfig.getVersion());
            consumer.setParent(ConfigUtils.getAppName());
            // Consumers carry an async flag but no application name, unlike providers.
            consumer.setAsync(referenceConfig.isAsync());

            consumers.add(consumer);
        }

        return consumers;
    }

    public AnnotationBean getAnnotationBean() {
        return annotationBean;
    }

    public void setAnnotationBean(AnnotationBean annotationBean) {
        this.annotationBean = annotationBean;
    }
}
