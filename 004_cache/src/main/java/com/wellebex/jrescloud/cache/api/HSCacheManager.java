/*
 * Hands out HSCache instances, a default one or one by name, and returns monitor data as a
 * JSONObject for a MonitorType.
 */
package com.wellebex.jrescloud.cache.api;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.cache.constant.MonitorType;

import java.io.Closeable;

public interface HSCacheManager extends Closeable {

    HSCache getCache();

    HSCache getCache(String name);

    JSONObject monitor(MonitorType monitorType);

}
