/*
 * Loads every cache instance configured under hs.cache. into a static registry when Spring
 * supplies the Environment, and finds instances by name afterwards. Keys are grouped by the text
 * before their first dot. Each new group's own properties choose a Redis, local or Couchbase
 * manager by their type value. Each manager's getCache() is called once during loading, so setup
 * errors surface at startup. getCacheOrderly falls back to the sharding registry that
 * HSShardingCacheUtils keeps.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.couchbase.manager.HSCouchbaseCacheManager;
import com.wellebex.jrescloud.cache.exception.LackConfigItemException;
import com.wellebex.jrescloud.cache.local.manager.HSLocalCacheManager;
import com.wellebex.jrescloud.cache.redis.manager.HSRedisCacheManager;
import com.wellebex.jrescloud.cache.util.ConfigItemChecker;
import com.wellebex.jrescloud.cache.util.PropertyParser;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * hscache 工具类
 */
public class HSCacheUtils implements EnvironmentAware {

    /**
     * Static, so every HSCacheUtils object shares it. A name already present is skipped on later
     * loads, so the first manager built for it stays.
     */
    private static Map<String, HSCacheManager> cacheMap = new HashMap<>();

    /**
     * Splits on any run of dots with optional spaces around them, so "A . local.connectString"
     * gives "A" as its first piece.
     */
    public static final Pattern KEY_SPLIT_PATTERN  = Pattern.compile("\\s*[.]+\\s*");

    public static final String HSCACHE_TYPE_COUCHBASE = "couchbase";

    public static final String HSCACHE_TYPE_REDIS = "redis";
    public static final String DEFAULT_INSTANCE_ID = "default";
    public static final String HSCACHE_TYPE_LOCAL = "local";

    @Override
    public void setEnvironment(Environment environment) {
        // Holding the lock for the whole load keeps concurrent calls from interleaving the
        // containsKey check and the put for one name.
        synchronized (cacheMap) {
            PropertyParser propertyResolver = new PropertyParser(environment, "hs.cache.");
            Map<String, Object> map = propertyResolver.getAllProperties();
            Set<String> cachePrefixes = new HashSet<>();      //获取hscache配置前缀，如：A.local.connectString为A
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (!StringUtils.isEmpty(key)) {
                        String name = KEY_SPLIT_PATTERN.split(key)[0];
                        cachePrefixes.add(name);
                    }
                }
            }

            // Holds the dataDir of each local instance in this call. A second local instance with
            // the same dataDir fails the load, and so do two that both lack it, since both use the
            // null key.
            Map<String, String> dataDirMap = new HashMap<>();
            for (String cachePrefix : cachePrefixes) {
                if (!cacheMap.containsKey(cachePrefix)) {
                    // 每个实例单独读取配置
                    Map<String, Object> subMap = new PropertyParser(environment, "hs.cache." + cachePrefix + ".").getAllProperties();
                    Map<String, String> config = new HashMap<>();
                    if (subMap != null) {
                        for (Map.Entry<String, Object> entry : subMap.entrySet()) {
                            config.put(entry.getKey(), entry.getValue().toString());
                        }
                    }

                    // The match ignores case. A missing type is null, matches none of the three
                    // and falls to the last branch.
                    String type = config.get("type");
                    if (HSCACHE_TYPE_REDIS.equalsIgnoreCase(type)) {
                        HSCacheManager hsm = new HSRedisCacheManager(config);
                        hsm.getCache();
                        cacheMap.put(cachePrefix, hsm);
                    } else if(HSCACHE_TYPE_LOCAL.equalsIgnoreCase(type)) {
                        //相同dataDir只能有一个
                        if (dataDirMap.containsKey(config.get("dataDir"))) {
                            throw new RuntimeException("不同的实例dataDir不能相同");
                        }
                        dataDirMap.put(config.get("dataDir"), config.get("dataDir"));
                        HSCacheManager hsm = new HSLocalCacheManager(config);
                        hsm.getCache();
                        cacheMap.put(cachePrefix, hsm);
                    } else if(HSCACHE_TYPE_COUCHBASE.equalsIgnoreCase(type)){
                        HSCacheManager hsm = new HSCouchbaseCacheManager(config);
                        hsm.getCache();
                        cacheMap.put(cachePrefix,hsm);
                    } else {
                        // Names in IGNORED pass silently here. Any other name goes to
                        // ConfigItemChecker and then LackConfigItemException.
                        if (!IGNORED.contains(cachePrefix)) {
                            //type是必须配置项，忽略列表中的前缀不做校验
                            ConfigItemChecker.checkStr(type, cachePrefix + " 缺少 type 配置项");
                            LackConfigItemException.lackConfigItem("type 配置项值只支持 redis 和 local");
                        }

                    }

                }
            }
        }
    }

    /**
     * These are top-level names under hs.cache. that are not built as instances, such as the
     * sharding subtree that HSShardingCacheUtils reads.
     */
    private static final List<String> IGNORED = Arrays.asList("sharding", "prefix", "config");

    /**
     * Returns the plain instance's cache if the name is registered, else the sharding cache of
     * that name, else null. orElse evaluates its argument first, so the sharding lookup always
     * runs.
     */
    public static HSCache getCacheOrderly(String instanceName) {
        return Optional.ofNullable(HSCacheUtils.get(instanceName))
                .map(manager -> manager.getCache())
                .orElse(Optional.ofNullable(HSShardingCacheUtils.getCache(instanceName))
                        .orElse(null));
    }

    public static HSCacheManager get(String name){
        return cacheMap.get(name);
    }


    /**
     * Returns a copy, so changing the result leaves the registry untouched.
     */
    public static Set<String> getAllNameSet(){
        Set<String> set = new HashSet<String>();
        set.addAll(cacheMap.keySet());
        return set;
    }

}
