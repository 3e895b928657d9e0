package com.wellebex.jrescloud.rpc.def.monitor;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

/**
 * Provider thread counts are kept per group: statProviderThread records under a group and
 * removeProviderThread drops that group's count.
 */
public interface IMonitorAsync {
    /**
     * 统计客户端invoke
     * @param invoker
     * @param invocation
     * @param isFail
     * @param s_url
     * @param cost
     */
    void statConsumer(Invoker<?> invoker, Invocation invocation, boolean isFail, String s_url, Long cost);

    /**
     * 统计服务端invoke
     * @param invoker
     * @param invocation
     * @param isFail
     * @param s_url
     * @param cost
     * @param threads
     */
    void statProvider(Invoker<?> invoker, Invocation invocation, boolean isFail, String s_url, Long cost, Long threads);
    
    /**
     * 统计provider线程数
     * @param group
     * @param invoker
     * @param invocation
     */
    void statProviderThread(String group,Invoker<?> invoker,Invocation invocation);
    
    /**
     * 删除provider线程数
     * @param group
     */
    void removeProviderThread(String group);
}
