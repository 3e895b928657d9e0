/*
 * Builds and validates cache keys from a configured prefix and the current tenant's prefix, and
 * strips those prefixes again. prefixKey adds the configured prefix and hyphen inside the tenant
 * prefix and colon, then validates the result with checkKey; refineKey removes them in reverse
 * order.
 */
package com.wellebex.jrescloud.cache.util;

import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.tenant.TenantFactory;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;

import javax.management.openmbean.InvalidKeyException;
import java.util.Objects;

/**
 * 值过滤器
 */
public class ValueFilter {

    /**
     * 检查key
     */
    public static void checkKey(String key) {
        // Null or empty keys are rejected first, so the length check runs only on a non-empty
        // string.
        if (StringUtils.isEmpty(key)) {
            throw new InvalidKeyException("key must not be null or empty");
        } else if (key.toString().length() > 250) {
            throw new InvalidKeyException("key must not be larger than 250 bytes");
        }
    }

    /**
     * 配置前缀
     */
    public static String prefixKey(String key) {
        // The configured value is both the on switch and the prefix itself, e.g. "app" turns
        // "user" into "app-user".
        if (StringUtils.isNotEmpty(ConfigUtils.get(ConfigInfo.PREFIX_ENABLE)) && StringUtils.isNotEmpty(key)) {
            key = ConfigUtils.get(ConfigInfo.PREFIX_ENABLE) + "-" + key;
        }

        // The tenant prefix is applied last, so it is outermost: "app-user" becomes "t1:app-user".
        TenantInfo registry = TenantFactory.getTenantInfo();
        if (Objects.nonNull(registry)) {
            key = registry.getTenantPrefix() + ":" + key;
        }
        // Validation runs on the fully prefixed key, so both prefixes count toward the
        // 250-character limit.
        checkKey(key);
        return key;
    }

    /**
     * 解析包装过的key 去除前缀
     */
    public static String refineKey(String wrappedKey) {
        // Tenant prefix is the outer one, so it is removed first, e.g. "t1:app-user" -> "app-user".
        TenantInfo registry = TenantFactory.getTenantInfo();
        if (Objects.nonNull(registry) && StringUtils.isNotEmpty(wrappedKey)) {
            String tenantPrefix = registry.getTenantPrefix() + ":";
            if (wrappedKey.startsWith(tenantPrefix)) {
                wrappedKey = wrappedKey.substring(tenantPrefix.length());
            }
        }
        if (StringUtils.isNotEmpty(ConfigUtils.get(ConfigInfo.PREFIX_ENABLE)) && StringUtils.isNotEmpty(wrappedKey)) {
            // Drops the prefix length plus one for the hyphen, e.g. "app-user" minus 4 characters
            // gives "user".
            return wrappedKey.substring(ConfigUtils.get(ConfigInfo.PREFIX_ENABLE).length() + 1);
        }
        return wrappedKey;
    }
}
