/*
 * Gathers registry, application and server settings from the Spring Environment into a static map,
 * and declares the WebContainerInitListener bean that later adds the port and context and hands
 * the map to RegisterBootstrap. Spring calls setEnvironment while it creates this configuration,
 * before the web server starts, so the map is filled by the time the listener fires. The bean is
 * skipped only when hs.registry.condition or hs.mvc.condition is set to false; a property that is
 * absent counts as a match.
 */
package com.wellebex.jrescloud.registry.spring;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * 注册中心自动配置类
 */
@Configuration
@AutoConfigureOrder(Ordered.LOWEST_PRECEDENCE - 10)
public class MVCRegistryAutoConfiguration implements EnvironmentAware {
    /**
     * Replaced as a whole on each setEnvironment call and changed afterwards by
     * WebContainerInitListener; it stays null until setEnvironment has run.
     */
    public static Map<String, Object> properties;


    @Override
    public void setEnvironment(org.springframework.core.env.Environment environment) {
        synchronized (this) {
            // The map is built locally and assigned to the static field only at the end, so
            // readers of the field never see a map this method has half filled.
            Map<String, Object> properties = new HashMap<String, Object>();
            try {
                // Binds every property the binder can reach as String-to-String pairs. When
                // nothing binds, get() throws NoSuchElementException, which is swallowed, so the
                // map may start empty.
                properties.putAll(Binder.get(environment).bind("", Bindable.mapOf(String.class, String.class)).get());
            } catch (Exception e) {
            } finally {
                // HTTP 注册配置
                getPropertyFromEnvironment(properties, environment, "hs.mvc.enable");
                // These lookups run in finally, even after a failed bulk bind. They overwrite
                // bulk-bound entries with the value Environment.getProperty resolves for the same
                // key.
                getPropertyFromEnvironment(properties, environment, "hs.mvc.loader");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.scanner");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.scanpackage");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.registry");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.authority");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.basePath");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.persistence");
                getPropertyFromEnvironment(properties, environment, "hs.mvc.pattern");
                // HTTP && RPC 公共注册配置
                getPropertyFromEnvironment(properties, environment, "hs.registry.enable");
                getPropertyFromEnvironment(properties, environment, "hs.registry.loader");
                getPropertyFromEnvironment(properties, environment, "hs.registry.scanner");
                getPropertyFromEnvironment(properties, environment, "hs.registry.scanpackage");
                getPropertyFromEnvironment(properties, environment, "hs.registry.registry");
                getPropertyFromEnvironment(properties, environment, "hs.registry.authority");
                getPropertyFromEnvironment(properties, environment, "hs.registry.basePath");
                getPropertyFromEnvironment(properties, environment, "hs.registry.persistence");
                getPropertyFromEnvironment(properties, environment, "hs.registry.pattern");
                // 应用基本配置
                getPropertyFromEnvironment(properties, environment, "app.name");
                getPropertyFromEnvironment(properties, environment, "app.alias");
                getPropertyFromEnvironment(properties, environment, "app.group");
                getPropertyFromEnvironment(properties, environment, "app.version");
                // 注册中心地址
                getPropertyFromEnvironment(properties, environment, "app.registry.address");
                getPropertyFromEnvironment(properties, environment, "rpc.registry.address");
                // 注册时所需的服务器地址
                getPropertyFromEnvironment(properties, environment, "server.address");
                getPropertyFromEnvironment(properties, environment, "server.port");
                // 配置中可能用于保存应用运行时的端口的值
                getPropertyFromEnvironment(properties, environment, "app.server.port");
                // RPC协议的字符集
                getPropertyFromEnvironment(properties, environment, "rpc.protocol.charset");
                // app.partition 应用分区字段, 在注册时加入该字段
                getPropertyFromEnvironment(properties, environment, "app.partition");
                getPropertyFromEnvironment(properties, environment, "app.extra.name");
                // hs.registry.iplimit.enable 注册中心服务注册列表白名单功能开启标识属性
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.enable");
                // hs.registry.iplimit.appname.match.enable application param 注册白名单匹配格式化
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.appname.match.enable");
                // hs.registry.iplimit.prefix 扫描注册中心服务器列表 url 前缀
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.prefix");
                // hs.registry.iplimit.white.ip.list 注册中心服务注册白名单 IP 列表
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.white.ip.list");
                // hs.registry.iplimit.scan.interval 扫描注册中心服务注册列表间隔时间
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.scan.interval");
                // hs.registry.iplimit.contextpath.ignore 扫描注册中心服务注册列表url 是否保留应用 contextpath 对比
                getPropertyFromEnvironment(properties, environment, "hs.registry.iplimit.contextpath.ignore");
            }
            // Assigning a fresh map throws away any entries WebContainerInitListener put into the
            // previous map if the environment is set again.
            MVCRegistryAutoConfiguration.properties = properties;
        }
    }

    /**
     * Copies a key only when the environment contains it, so a missing setting stays absent rather
     * than being mapped to null; each value is stored as the resolved String.
     */
    private void getPropertyFromEnvironment(Map<String, Object> properties, Environment environment, String key) {
        if (environment.containsProperty(key)) {
            properties.put(key, environment.getProperty(key));
        }
    }

    @Bean(name = "webContainerInitListener")
    @ConditionalOnProperty(
            name = {"hs.registry.condition", "hs.mvc.condition"},
            matchIfMissing = true)
    public WebContainerInitListener webContainerInitListener() {
        return new WebContainerInitListener();
    }
}
