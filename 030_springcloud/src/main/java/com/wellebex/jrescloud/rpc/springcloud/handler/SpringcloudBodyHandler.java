package com.wellebex.jrescloud.rpc.springcloud.handler;

import javax.servlet.http.HttpServletRequest;

/**
 * Every bean of this type may rewrite the JSON body once per request, before any argument is
 * bound.
 */
public interface SpringcloudBodyHandler {
    /**
     * 自定义body的解析方法。
     * @param request HttpServletRequest
     * @param bodyString body的字符串
     * @return 自定义后的bodyString
     */
    public String handleBody(HttpServletRequest request, String bodyString);
}
