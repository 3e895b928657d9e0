/*
 * Builds the default RPC configuration beans from Spring Environment properties. Each bean is
 * created only when the application has not defined its own of that type. The application,
 * registry, protocol, provider and consumer configs feed the proxy factory. The registry and
 * protocol configs also feed the service-level register. The AnnotationBean reads the same
 * properties directly rather than those beans, and filter lists are parsed by one shared helper.
 */
package com.wellebex.jrescloud.rpc.def;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.rpc.Filter;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.def.context.RpcContextImpl;
import com.wellebex.jrescloud.rpc.def.filter.RpcResultWrapper;
import com.wellebex.jrescloud.rpc.def.proxy.RpcProxyFactoryImpl;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.readwrite.ZkCurator;
import com.wellebex.jrescloud.rpc.def.register.OnZookeeperRegistryCondition;
import com.wellebex.jrescloud.rpc.def.register.ServiceLevelRegister;
import com.wellebex.jrescloud.rpc.t2.license.ServerLicenseParser;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Starts the RPC layer (on unless {@code rpc.enable=false}): the Dubbo application, registry,
 * protocol, provider and consumer configs, the {@link AnnotationBean} that exports the
 * {@code @CloudService} beans and injects the {@code @CloudReference} fields, the call context,
 * the proxy factory and, with a ZooKeeper registry, the service-level registration.
 *
 * <p>Keys: {@code app.name/owner/version/group}, {@code app.registry.address} (empty: no
 * registry, direct urls only), {@code rpc.registry.protocol} (default zookeeper),
 * {@code rpc.registry.username/password}, {@code rpc.protocol.name} (default dubbo),
 * {@code rpc.protocol.port/host/threads/charset/accepts}, {@code rpc.provider.timeout},
 * {@code rpc.consumer.timeout/retries/check}, {@code rpc.provider.filters} and
 * {@code rpc.consumer.filters} (comma lists), {@code rpc.provider.resultWrapFilter} (a
 * RpcResultWrapFilter class), {@code rpc.singleMode}, {@code app.scanpackage.service} and
 * {@code app.scanpackage.reference} (comma lists), {@code rpc.qos.enable}.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "rpc.enable", havingValue = "true", matchIfMissing = true)
@AutoConfigureAfter({CloudBootstrapConfiguration.class, ReadWriteAutoConfiguration.class})
public class RpcAutoConfiguration {

    // ConditionalOnMissingBean lets an application's own bean of this type replace the default.
    @Bean
    @ConditionalOnMissingBean
    public ApplicationConfig applicationConfig(Environment env) {
        // The name falls back from app.name to spring.application.name, and finally to
        // "application".
        String name = env.getProperty("app.name", env.getProperty("spring.application.name", "application"));
        ApplicationConfig application = new ApplicationConfig(name);
        application.setOwner(env.getProperty("app.owner"));
        application.setVersion(env.getProperty("app.version"));
        application.setLogger("slf4j");
        // QoS stays off unless rpc.qos.enable is true.
        application.setQosEnable(env.getProperty("rpc.qos.enable", Boolean.class, false));
        return application;
    }

    @Bean
    @ConditionalOnMissingBean
    public RegistryConfig registryConfig(Environment env) {
        // The address comes from registryAddress, so a missing address yields the no-registry
        // marker rather than null.
        RegistryConfig registry = new RegistryConfig(registryAddress(env));
        registry.setUsername(env.getProperty("rpc.registry.username"));
        registry.setPassword(env.getProperty("rpc.registry.password"));
        registry.setClient("curator");
        return registry;
    }

    /**
     * "N/A" (no registry) when {@code app.registry.address} is empty or
     * {@code rpc.registry.protocol} is "null"; an address without a protocol gets
     * {@code rpc.registry.protocol}.
     */
    static String registryAddress(Environment env) {
        String address = env.getProperty("app.registry.address");
        String protocol = env.getProperty("rpc.registry.protocol", "zookeeper");
        // hasText also treats blank addresses as empty. The "null" protocol check ignores case, so
        // "NULL" disables the registry too.
        if (!StringUtils.hasText(address) || "null".equalsIgnoreCase(protocol)) {
            return RegistryConfig.NO_AVAILABLE;
        }
        return address.contains("://") ? address : protocol + "://" + address;
    }

    @Bean
    @ConditionalOnMissingBean
    public ProtocolConfig protocolConfig(Environment env) {
        ProtocolConfig protocol = new ProtocolConfig(env.getProperty("rpc.protocol.name", "dubbo"));
        // Absent Integer keys yield null, which leaves the port, threads and accepts settings
        // unset.
        protocol.setPort(env.getProperty("rpc.protocol.port", Integer.class));
        protocol.setHost(env.getProperty("rpc.protocol.host"));
        protocol.setThreads(env.getProperty("rpc.protocol.threads", Integer.class));
        protocol.setCharset(env.getProperty("rpc.protocol.charset"));
        protocol.setAccepts(env.getProperty("rpc.protocol.accepts", Integer.class));
        // The "extend" thread pool is chosen only when ConfigUtils reports the extended pool
        // enabled; otherwise the protocol's default stays.
        if (ConfigUtils.isRpcExtThreadPoolEnable()) {
            protocol.setThreadpool("extend");
        }
        return protocol;
    }

    @Bean
    @ConditionalOnMissingBean
    public ProviderConfig providerConfig(Environment env) {
        ProviderConfig provider = new ProviderConfig();
        provider.setTimeout(env.getProperty("rpc.provider.timeout", Integer.class));
        // the partition the providers serve (read by the consumers' partition routing)
        String partition = env.getProperty("app.partition");
        if (StringUtils.hasText(partition)) {
            // The parameters are replaced by a one-entry map under the key "apppartition", and
            // only when app.partition has text.
            provider.setParameters(java.util.Collections.singletonMap("apppartition", partition));
        }
        return provider;
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsumerConfig consumerConfig(Environment env) {
        ConsumerConfig consumer = new ConsumerConfig();
        consumer.setTimeout(env.getProperty("rpc.consumer.timeout", Integer.class));
        consumer.setRetries(env.getProperty("rpc.consumer.retries", Integer.class));
        // check defaults to false, so missing providers do not stop the consumer from starting.
        consumer.setCheck(env.getProperty("rpc.consumer.check", Boolean.class, false));
        return consumer;
    }

    @Bean
    @ConditionalOnMissingBean
    public static AnnotationBean annotationBean(Environment env) {
        AnnotationBean annotationBean = new AnnotationBean(
                list(env, "rpc.consumer.filters"),
                list(env, "rpc.provider.filters"),
                env.getProperty("rpc.protocol.charset", "UTF-8"),
                env.getProperty("rpc.singleMode", Boolean.class, false),
                env.getProperty("app.registry.address"),
                env.getProperty("rpc.registry.username"),
                env.getProperty("rpc.registry.password"),
                list(env, "app.scanpackage.reference"),
                list(env, "app.scanpackage.service"));
        // init runs inside the factory method, before the result-wrapper filter is set up and
        // before the bean is returned to Spring.
        annotationBean.init();
        // The "rpcresultwrapper" Filter extension must be an RpcResultWrapper or the cast fails.
        // An absent rpc.provider.resultWrapFilter is passed on as null.
        RpcResultWrapper wrapper = (RpcResultWrapper) ExtensionLoader.getExtensionLoader(Filter.class).getExtension("rpcresultwrapper");
        wrapper.initRpcResultWrapFilter(env.getProperty("rpc.provider.resultWrapFilter"));
        return annotationBean;
    }

    private static String[] list(Environment env, String key) {
        String value = env.getProperty(key);
        // For example, "a,b" gives ["a", "b"]. A missing or blank value gives null rather than an
        // empty array, so every receiver of these lists must accept null.
        return StringUtils.hasText(value) ? Constants.COMMA_SPLIT_PATTERN.split(value.trim()) : null;
    }

    @Bean
    @ConditionalOnMissingBean
    public IRpcContext rpcContext() {
        return new RpcContextImpl();
    }

    // Spring calls destroy on the factory when the context closes.
    @Bean(destroyMethod = "destroy")
    @ConditionalOnMissingBean
    public IRpcProxyFactory rpcProxyFactory(Environment env, ApplicationConfig application, RegistryConfig registry,
                                            ProtocolConfig protocol, ProviderConfig provider, ConsumerConfig consumer) {
        // The factory receives the same consumer and provider filter lists that the AnnotationBean
        // gets.
        return new RpcProxyFactoryImpl(application, registry, protocol, provider, consumer,
                list(env, "rpc.consumer.filters"), list(env, "rpc.provider.filters"));
    }

    /**
     * The licences the T3 server accepts ({@code rpc.provider.licenseNo/licenseFile}; none
     * configured: none).
     */
    @Bean
    @ConditionalOnMissingBean
    public ServerLicenseParser serverLicenseParser() {
        return new ServerLicenseParser();
    }

    // Created only when OnZookeeperRegistryCondition matches. Spring calls destroy on context
    // close.
    @Bean(destroyMethod = "destroy")
    @ConditionalOnMissingBean
    @Conditional(OnZookeeperRegistryCondition.class)
    public ServiceLevelRegister serviceLevelRegister(ApplicationConfig application, RegistryConfig registry,
                                                     ProtocolConfig protocol, ObjectProvider<ZkCurator> zkCurator) {
        // getIfAvailable returns null when no ZkCurator bean exists, so the register can receive
        // null.
        return new ServiceLevelRegister(application, registry, protocol, zkCurator.getIfAvailable());
    }
}
