package com.wellebex.jrescloud.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import java.util.Map;

/**
 * Applies configuration entries to a bean's properties ("maxActive", or "max-active"), converting
 * the values to the property types. Keys that name no writable property are skipped.
 */
public final class PropertySetter {

    private static final Logger logger = LoggerFactory.getLogger(PropertySetter.class);

    private PropertySetter() {
    }

    public static void setValue(Object bean, Map<String, ?> values) {
        if (bean == null || values == null) {
            return;
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String name = toCamelCase(entry.getKey());
            if (!wrapper.isWritableProperty(name)) {
                logger.debug("No writable property [{}] on {}", entry.getKey(), bean.getClass().getName());
                continue;
            }
            wrapper.setPropertyValue(name, entry.getValue());
        }
    }

    private static String toCamelCase(String key) {
        StringBuilder sb = new StringBuilder(key.length());
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '-' || c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
