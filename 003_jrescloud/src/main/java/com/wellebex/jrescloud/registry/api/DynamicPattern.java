/*
 * Converts a URL into a single path string.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.registry.entity.URL;

/**
 * 动态路由识别接口
 */
public interface DynamicPattern {

    String toUrlPath(URL url);

}
