/*
 * Keeps at most one started Boot per url string in a static concurrent map. A lookup first reads
 * the map without a lock. It then takes a lock on the class, reads again, and builds, opens and
 * starts a Boot in pull mode, storing it only if neither step threw. The cache key is the url
 * alone, so a later call with the same url but a different prefix, different credentials or a
 * different interval gets the Boot built by the first call.
 */
package com.wellebex.jrescloud.common.partition;

import com.wellebex.jrescloud.common.partition.support.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构造工厂 对于相同的，不进行多次构造
 */
public class BootFactory {

    private static final Logger log = LoggerFactory.getLogger(BootFactory.class);

    /**
     * 地址列表
     */
    private static Map<String, Boot> BOOTS = new ConcurrentHashMap<>();

    /**
     * 查找构造类
     *
     * @param url 链接
     * @return com.wellebex.jrescloud.common.partition.Boot
     */
    public static Boot getInstance(String url) {
        if (url == null || StringUtils.isBlank(url)) {
            return null;
        }
        return getInstance(url, null);
    }

    public static Boot getInstance(String url, String prefix) {
        if (url == null || StringUtils.isBlank(url)) {
            return null;
        }
        return getInstance(url, prefix, null, null);
    }

    /**
     * 查找构造类
     *
     * @param url      url
     * @param prefix   前缀
     * @param username 用户名
     * @param password 密码
     * @return com.wellebex.jrescloud.common.partition.Boot
     */
    public static Boot getInstance(String url, String prefix, String username, String password) {
        // Uses a scan interval of 1800000 when the caller gives none.
        return getInstance(url, prefix, username, password, 1800000L);
    }

    /**
     * 查找构造类
     *
     * @param url          url
     * @param prefix       前缀
     * @param username     用户名
     * @param password     密码
     * @param scanInterval 扫描间隔
     * @return com.wellebex.jrescloud.common.partition.Boot
     */
    public static Boot getInstance(String url, String prefix, String username, String password, long scanInterval) {
        if (url == null || StringUtils.isBlank(url)) {
            return null;
        }
        // 先直接判断
        Boot boot = BOOTS.get(url);
        // Fast path: a cached Boot is returned without taking the lock.
        if (null != boot) {
            return boot;
        }
        // 尝试上锁
        synchronized (BootFactory.class) {
            // 锁内再取一次
            boot = BOOTS.get(url);
            // Checked again under the lock so that two threads racing on the same url do not both
            // build and connect a Boot.
            if (null != boot) {
                return boot;
            }
            // 新构建
            boot = Boot.newBuilder().setUrl(url).setPrefix(prefix).setUsername(username).setPassword(password)
                    .setScanInterval(scanInterval).build();
            try {
                // 链接
                boot.doOpen();
                // 拉取数据
                boot.start(true);
            } catch (Exception e) {
                // On any exception from doOpen or start, the Boot is closed and nothing is cached,
                // so the next call with this url tries again from scratch.
                log.warn("Zookeeper start failed", e);
                try {
                    boot.doClose();
                } catch (Exception e1) {
                    log.debug("Zookeeper close failed", e1);
                }
                // 连接失败则置空
                boot = null;
            }
            if (boot == null) {
                return null;
            }
            BOOTS.put(url, boot);
            return BOOTS.get(url);
        }

    }
}
