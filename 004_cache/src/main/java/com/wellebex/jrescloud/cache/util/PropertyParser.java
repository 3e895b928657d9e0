/*
 * Collects every Spring property whose name starts with a prefix into an ordered map, keyed by the
 * rest of the name, once at construction, and then serves typed reads with defaults from that map.
 * Property sources are scanned in the environment's order, and the first source that defines a
 * sub-key wins, so later sources cannot override it.
 */
package com.wellebex.jrescloud.cache.util;

import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.util.CollectionUtils;

/**
 * 外配置文件解析器，解析spring配置
 */

public class PropertyParser {
    private final PropertyResolver resolver;
    private final String prefix;
    /**
     * Keeps insertion order, which getAllFirst relies on to list top-level names in discovery
     * order.
     */
    private Map<String, Object> container = new LinkedHashMap<String, Object>();

    public PropertyParser(PropertyResolver resolver, String prefix) {
        this.resolver = resolver;
        this.prefix = prefix;
        init();
    }

    private void init() {
        if (null == resolver) {
            return;
        }
        // The resolver must be a ConfigurableEnvironment; any other PropertyResolver throws
        // ClassCastException here.
        ConfigurableEnvironment environment = (ConfigurableEnvironment) resolver;
        PropertySources propertySources = environment.getPropertySources();
        for (PropertySource<?> source : propertySources) {
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    if (name.startsWith(prefix)) {
                        String subkey = getSubKey(name, prefix);
                        //有些配置会有多个，前提保证多个里有一个不为空，不同key
                        if (!container.containsKey(subkey) && subkey.length() > 0) {
                            container.put(subkey, source.getProperty(name));
                        }
                    }
                }
            }
        }
    }

    public Map<String, Object> getAllProperties() {
        return container;
    }

    /**
     * Returns the distinct first segments of the sub-keys, e.g. default.address, default.mode and
     * session.mode give default and session; returns null when nothing was collected.
     */
    public Set<String> getAllFirst() {
        if (CollectionUtils.isEmpty(container)) {
            return null;
        }
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : container.entrySet()) {
            keys.add(getFirst(entry.getKey()));
        }
        return keys;
    }

    private String getFirst(String key) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        String[] keys = key.split("\\.");
        return keys[0];
    }

    /**
     * Returns an empty string, not null, for an absent or null value; other values go through
     * String.valueOf.
     */
    public String getString(String key) {
        if (null == container.get(key)) {
            return "";
        }
        return String.valueOf(container.get(key));
    }

    /**
     * Falls back to the default both when the value is absent and when its text is empty.
     */
    public String getString(String key, String defaultVal) {
        if (null == container.get(key)) {
            return defaultVal;
        }
        String value = String.valueOf(container.get(key));
        if (StringUtils.isEmpty(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * Non-numeric or out-of-range text such as "abc" or "3000000000" yields the default instead of
     * throwing.
     */
    public int getInt(String key, int defaultVal) {
        if (null == container.get(key)) {
            return defaultVal;
        }
        String value = String.valueOf(container.get(key));
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public boolean getBoolean(String key) {
        if (null == container.get(key)) {
            return false;
        }
        String value = String.valueOf(container.get(key));
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Boolean.parseBoolean does not throw: any text other than a case-insensitive "true" gives
     * false, so a present value such as "yes" returns false, not the default.
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        if (null == container.get(key)) {
            return defaultVal;
        }
        String value = String.valueOf(container.get(key));
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Strips the prefix, e.g. hs.cache.default.mode with prefix hs.cache. becomes default.mode.
     */
    private String getSubKey(String name, String keyPrefix) {
        if (name.startsWith(keyPrefix)) {
            String key = (keyPrefix == null ? "" : keyPrefix);
            int len = key.length();
            return name.substring(len);
        } else {
            return "";
        }

    }

}
