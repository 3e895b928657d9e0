/*
 * Dubbo ThreadPool extension that gives all callers whose threadname shares a prefix the same
 * executor. For a new name it reads size, queue and keep-alive settings from the
 * rpc.protocol.extthreadpool.<name>.* config keys, and falls back to defaults when a value cannot
 * be read. It caches the executor in a static map and also publishes it to Dubbo's DataStore under
 * the same name.
 */
package com.wellebex.jrescloud.rpc.def.threadpool.support.ext;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.common.threadpool.ThreadPool;
import com.alibaba.dubbo.common.threadpool.support.AbortPolicyWithReport;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendThreadPool implements ThreadPool {

    protected static final Logger logger = LoggerFactory.getLogger(ExtendThreadPool.class);

    /**
     * The pool name is the key; a ConcurrentHashMap lets lookups from many threads run without
     * extra locking.
     */
    private static Map<String, Executor> pools = new ConcurrentHashMap<>();

    /**
     * 按url中threadname参数获取线程池
     */
    @Override
    public Executor getExecutor(URL url) {
        String name = url.getParameter("threadname", "Dubbo");
        // Cuts at the last dash, so "order-pool-3" becomes "order-pool", while the default "Dubbo"
        // has no dash and is kept whole.
        int index = name.lastIndexOf("-");
        if (index < 0) {
            name = name.substring(0);
        } else {
            name = name.substring(0, index);
        }

        // A name already cached returns its existing executor, and the config for that name is not
        // read again.
        Executor executor = pools.get(name);
        if (null != executor) {
            return executor;
        }

        int coreThread = 0;
        try {
            // If reading throws, coreThread keeps its preset 0 and only a warning is logged.
            coreThread = ConfigUtils.get("rpc.protocol.extthreadpool." + name + ".corethreads", Integer.class, 0);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("配置rpc.protocol.extthreadpool." + name + ".corethreads应该是数字，请检查。默认核心线程数为0");
            }
        }

        int threads = 200;
        try {
            threads = ConfigUtils.get("rpc.protocol.extthreadpool." + name + ".threads", Integer.class, 200);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("配置rpc.protocol.extthreadpool." + name + ".threads应该是数字，请检查。默认最大线程数为200");
            }
        }

        // Limits core threads to the maximum, because ThreadPoolExecutor rejects a core size above
        // the maximum; corethreads 300 with threads 200 gives 200.
        if (coreThread > threads) {
            coreThread = threads;
            if (logger.isWarnEnabled()) {
                logger.warn("配置rpc.protocol.extthreadpool." + name + ".corethreads比"
                          + "rpc.protocol.extthreadpool." + name + ".threads值大，核心线程数设置与最大线程数一样");
            }
        }

        int queues = 0;
        try {
            // 0 selects a SynchronousQueue, which hands work straight to a thread; a negative
            // value gives an unbounded queue; a positive value gives a bounded queue of that size.
            queues = ConfigUtils.get("rpc.protocol.extthreadpool." + name + ".queues", Integer.class, 0);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("配置rpc.protocol.extthreadpool." + name + ".queues应该是数字，请检查。默认队列长度为0");
            }
        }

        // The keep-alive is in milliseconds, so the default of 60 * 1000 is one minute.
        int alive = 60 * 1000;
        try {
            alive = ConfigUtils.get("rpc.protocol.extthreadpool." + name + ".alive", Integer.class, 60 * 1000);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("配置rpc.protocol.extthreadpool." + name + ".alive应该是数字，请检查。默认空闲线程等待时间为60000ms");
            }
        }

        // Threads are daemon threads named after the pool. When threads and queue are full,
        // AbortPolicyWithReport rejects the task.
        Executor pool = new ThreadPoolExecutor(coreThread, threads, alive, TimeUnit.MILLISECONDS,
                queues == 0 ? new SynchronousQueue<>() :
                        (queues < 0 ? new LinkedBlockingQueue<>()
                                : new LinkedBlockingQueue<>(queues)),
                new NamedThreadFactory(name, true), new AbortPolicyWithReport(name, url));
        pools.put(name, pool);
        // where the thread monitoring (rpcMonitorThread) finds the pools by name
        ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension()
                .put("EXECUTOR_SERVICE_INDEPENDENT_KEY", name, pool);
        return pool;
    }
}
