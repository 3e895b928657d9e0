package com.wellebex.jrescloud.common.util;

/**
 * Ant-style path matching ("/a/**", "*.do", "/x/?"), as Spring's matcher does it.
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher {
}
