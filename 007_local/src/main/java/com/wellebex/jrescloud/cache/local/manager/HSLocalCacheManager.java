/*
 * Hands out named local caches, creating each one on first request and keeping it in a map so
 * later requests with the same name get the same instance. Creation builds a DB from the
 * configured data directory and wraps it in an HSLocalCache, through a tracing proxy when tracing
 * is enabled. Lookup and close both lock the map, so creating a cache and closing them cannot
 * interleave.
 */
package com.wellebex.jrescloud.cache.local.manager;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.constant.MonitorType;
import com.wellebex.jrescloud.cache.local.HSLocalCache;
import com.wellebex.jrescloud.cache.proxy.TraceLogCglibProxy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.thinkin.lightd.db.DB;

/**
 * 本地缓存的cache管理类
 */
public class HSLocalCacheManager implements HSCacheManager {

    private static final Logger LOGGER=LoggerFactory.getLogger(HSLocalCacheManager.class);

    /**
     * 本地缓存提供的基本配置，目前只有数据目录
     */
    private Map<String,String> config;

    /**
     * 本地缓存
     */
    private Map<String, HSCache> cacheMap;

    public HSLocalCacheManager(Map<String,String> config){
          this.cacheMap=new HashMap<>(16);
          this.config=config;
    }

  
    @Override
    public void close() throws IOException {
        synchronized (cacheMap){
            for(String name:cacheMap.keySet()) {
                cacheMap.get(name).close();
            }
        }
    }



	@Override
	public HSCache getCache() {
		return getCache("arescloud");
	}

	@Override
	public HSCache getCache(String name) {
        synchronized (cacheMap){
            HSCache cache=cacheMap.get(name);
            if(cache!=null) {
				return cache;
			}
            DB db=null;
            try {
                // Without a dataDir entry nothing is created or stored, so the lookup at the end
                // returns null.
                if(config.get("dataDir")!=null) {
                    if(db==null) {
                        String dataDir = config.get("dataDir");
                        db = DB.build(dataDir, false);
                    }
                    HSLocalCache hsLocalCache;
					if(ConfigInfo.traceEnabled()){
						// The proxy picks the HSLocalCache constructor by these parameter classes
						// and passes the matching values in the same order.
						Class[] paramsClass = {name.getClass(),db.getClass()};
						Object[] params = {name,db};
                        hsLocalCache=(HSLocalCache)TraceLogCglibProxy.getProxyObject(HSLocalCache.class,paramsClass,params);
					}else{
                        hsLocalCache=new HSLocalCache(name,db);
					}
                    this.cacheMap.put(name,hsLocalCache);
                }
            }catch (Exception e){
                // Any failure while building the DB or the cache is rethrown unchecked and nothing
                // is stored, so a later call for the same name tries creation again.
                throw new RuntimeException("HSLocalCacheManager发生错误",e);
            }
            return this.cacheMap.get(name);
        }
	}

    @Override
    public JSONObject monitor(MonitorType type) {
        return null;
    }
	
}
