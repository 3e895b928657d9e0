/*
 * Registers a health check that probes every Redis-backed cache manager known to HSCacheUtils by
 * writing a short-lived random key through its templates. Each cache is reported as UP or DOWN in
 * a details map, which is returned as the health result. The class is ordered ahead of
 * MonitorAutoConfiguration so that the bean is defined before that configuration is processed.
 */
package com.wellebex.jrescloud.cache.monitor;

import com.google.common.collect.Maps;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.core.HSCacheUtils;
import com.wellebex.jrescloud.cache.redis.HSRedisCache;
import com.wellebex.jrescloud.cache.redis.manager.HSRedisCacheManager;
import com.wellebex.jrescloud.monitor.MonitorAutoConfiguration;
import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis cache自动化配置 提供redis健康检查
 */
@Configuration
@AutoConfigureBefore(MonitorAutoConfiguration.class)
public class RedisCacheMonitorAutoConfiguration {

    private Map<String, RedisConnectionFactory> redisConnectionFactories;

    public RedisCacheMonitorAutoConfiguration(Map<String, RedisConnectionFactory> redisConnectionFactories) {
        this.redisConnectionFactories = redisConnectionFactories;
    }


    /**
     * The bean is created only when no bean named redisHealthCheck already exists, so an
     * application can supply its own.
     */
    @Bean
    @ConditionalOnMissingBean(name = "redisHealthCheck")
    public HealthCheck redisHealthCheck() {
        return () -> {

            // A fresh map is built on every invocation, so results never carry over between
            // checks.
            Map<String, Object> details = Maps.newHashMap();

            for (String name : HSCacheUtils.getAllNameSet()) {
                HSCacheManager manager = HSCacheUtils.get(name);
                // Managers that are not Redis-based are skipped and do not appear in the details.
                if (manager instanceof HSRedisCacheManager) {
                    HSRedisCache cache = (HSRedisCache) manager.getCache();
                    // A multi instance has no single template: every one of its templates is probed.
                    RedisTemplate[] temps = cache.getRedisTemplate() != null ? new RedisTemplate[]{cache.getRedisTemplate()} : cache.getRedisTemplates();
                    // One random key per cache keeps the probe away from real entries and expires
                    // after a second.
                    String uuid = UUID.randomUUID().toString();
                    // 写入一个1秒过期的随机键来探测redis是否可用
                    try {
                        // The first template that throws ends the loop, so the whole cache counts
                        // as DOWN. For example, with three templates where the second fails, the
                        // third is never probed.
                        for (RedisTemplate temp : temps) {
                            temp.opsForValue().set(uuid, 1, 1, TimeUnit.SECONDS);
                        }
                        details.put("cache instance " + name, "UP");
                    } catch (Exception e) {
                        details.put("cache instance " + name, "DOWN");
                    }
                }
            }

            // The result is built with buildNormal even when some entries are DOWN, so per-cache
            // status is found only in the details.
            return HealthInfo.buildNormal(details);
        };
    }
}
