/*
 * Serves an actuator read operation named version that maps component names to versions. A fixed
 * list of framework components is merged with components read from configuration under the
 * rpc.version.check prefix. Configured entries override fixed ones with the same name. The
 * configured list is cached in a static field after the first non-empty read.
 */
package com.wellebex.jrescloud.monitor.health.version;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.util.CollectionUtils;

/**
 * 版本校验版本接口
 */
@Endpoint(
        id = "version"
)
public class VersionEndpoint {

    /**
     * Cache of components read from configuration. It stays null or empty until a read yields at
     * least one entry, so an empty configuration is read again on every call.
     */
    private static List<ComponentEntity> configuredComps;

    /**
     * Fixed component names, each paired with a class name. The names are distinct, so the toMap
     * in invoke never meets a duplicate key from this list.
     */
    private static List<ComponentEntity> allComps = Arrays.asList(
            new ComponentEntity("MQ", "com.wellebex.jrescloud.mq.core.MqCoreAutoConfiguration"),
            new ComponentEntity("CACHE", "com.wellebex.jrescloud.cache.core.HSCacheAutoConfiguration"),
            new ComponentEntity("LOCALCACHE", "com.wellebex.jrescloud.hslocalcache.HSLocalCacheUtils"),
            new ComponentEntity("DB", "com.wellebex.jrescloud.db.core.configuration.DbAutoConfiguration"),
            new ComponentEntity("LOCK", "com.wellebex.jrescloud.lock.factory.DistributedLockFactory"),
            new ComponentEntity("MQBUS", "com.wellebex.jrescloud.mq.bus.push.PushAutoConfiguration"),
            new ComponentEntity("SEQ", "com.wellebex.jrescloud.seq.snow.SnowflakeAutoConfiguration"),
            new ComponentEntity("CONFIGCENTER", "com.wellebex.jrescloud.middleware.configclient.config.ConfigClientEnvironmentPostProcessor"),
            new ComponentEntity("RPC", "com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration")
    );

    /**
     * 缺省情况下仅仅返回Jrescloud自身诸如MQ、缓存/DB等组件的信息
     * 如下的key表示组件名
     * value表示当前版本信息
     */
    @ReadOperation
    public Map<String, String> invoke() {
        Map<String, String> jresVersion = allComps.stream().
                collect(Collectors.toMap(ComponentEntity::getName, ComponentEntity::getVersion));
        //APP自己的配置属性也需要进行设置
        Map<String, String> configuredVersion  = getConfiguredComponents().stream().
                collect(Collectors.toMap(ComponentEntity::getName, ComponentEntity::getVersion));
        // putAll runs last, so a configured name such as DB replaces the fixed entry of the same
        // name.
        jresVersion.putAll(configuredVersion);
        return jresVersion;
    }


    protected List<ComponentEntity> getConfiguredComponents(){
        if(!CollectionUtils.isEmpty(configuredComps)){
            return configuredComps;
        }
        try {
            synchronized (this){
                // The second emptiness check inside the lock stops threads that waited from
                // reading the configuration again once another thread has filled the cache.
                if(!CollectionUtils.isEmpty(configuredComps)){
                    return configuredComps;
                }
                //Map中既有版本，同时也有group的配置，需要使用filter进行过滤
                Map<String, Object> configuredCompsTmp = ConfigUtils.getPropertyMapByPrefix("rpc.version.check");
                // Only entries with a non-empty key and a non-null, non-empty value become
                // components.
                List<ComponentEntity> allComps = configuredCompsTmp.entrySet().stream().
                        filter(e -> StringUtils.isNotEmpty(e.getKey()) && null != e.getValue() && StringUtils.isNotEmpty(e.getValue())).
                        map(e -> new ComponentEntity(e.getKey(), e.getValue())).collect(Collectors.toList());
                configuredComps = allComps;
            }
            return configuredComps;
        }catch (Exception e){
            return Collections.emptyList();
        }
    }
}
