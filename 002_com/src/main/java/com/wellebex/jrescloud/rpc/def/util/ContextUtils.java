/*
 * Static shortcut that reads a keyed value from the current Dubbo RpcContext.
 */
package com.wellebex.jrescloud.rpc.def.util;

import com.alibaba.dubbo.rpc.RpcContext;

/**
 * RpcContext的取值工具
 */
public class ContextUtils {
    public static Object get(String key) {
        return RpcContext.getContext().get(key);
    }
}
