/*
 * Registers the plain and sharding cache registries and the cache service with Spring when
 * hscache.effect is absent or not set to false, and scans com.wellebex.jrescloud for further
 * components.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.cache.core.service.CacheServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.annotation.Order;

@EnableAspectJAutoProxy       //开启spring对AspectJ的支持
@Configuration               //表示当前类是一个配置类
@Order(-2147483647)          //指定当前配置类的优先级
@ConditionalOnProperty(name = "hscache.effect", matchIfMissing = true)
@ComponentScan(basePackages = "com.wellebex.jrescloud")
public class HSCacheAutoConfiguration {
    /**
     * 缓存工具
     *
     * @return HSCacheUtils
     */
    @Bean
    public HSCacheUtils hsCacheUtils() {
        return new HSCacheUtils();
    }


    /**
     * The body ignores hsCacheUtils, but asking for it makes Spring build that bean first. Its
     * setEnvironment then loads the named cache instances before this service exists.
     */
    @Bean
    public ICacheService cacheService(HSCacheUtils hsCacheUtils) {
        return new CacheServiceImpl();
    }

    /**
     * 分片缓存工具
     *
     * @return HSShardingCacheUtils
     */
    @Bean
    public HSShardingCacheUtils hsShardingCacheUtils() {
        // As an EnvironmentAware bean, Spring calls its setEnvironment after construction, which
        // fills the static sharding registry.
        return new HSShardingCacheUtils();
    }
}
