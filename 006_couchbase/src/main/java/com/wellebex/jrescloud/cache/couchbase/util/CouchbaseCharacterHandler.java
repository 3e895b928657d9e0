/*
 * Escapes double quotes with a backslash and passes null through unchanged.
 */
package com.wellebex.jrescloud.cache.couchbase.util;

/**
 * 字符相关处理帮助类
 *
 */
public class CouchbaseCharacterHandler {

    /**
     * 双引号转义
     */
    public static String quotesReplace(String src) {

        if(src != null) {
            // For example, a"b becomes a\"b.
            return src.replace("\"", "\\\"");
        }
        return null;
    }
}
