/*
 * Lazily loads one RpcEventFilter, reflectively, from the class name configured under
 * "rpc.event.filter", through a process-wide singleton. The first call does the work under a lock;
 * once filterInit is true, callers get the cached filter, possibly null, without locking. Missing
 * configuration or a failed instantiation still sets the flag, so loading is never retried.
 */
package com.wellebex.jrescloud.rpc.def.filter;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.filter.RpcEventFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
* RpcEventFilter的工厂类
 */
public class RpcEventFilterFactory {

	private static final Logger logger = LoggerFactory.getLogger(RpcEventFilterFactory.class);

	/**
	 * 过滤器对象
	 */
	private volatile RpcEventFilter filter;

	/**
	 * 是否初始化标志位
	 */
	private volatile AtomicBoolean filterInit = new AtomicBoolean(false);

	/**
	 * 内部初始化工厂类使用
	 */
	private static RpcEventFilterFactory INSTANCE = new RpcEventFilterFactory();

	/**
	 *  单例获取
	 * @return RpcEventFilterFactory
	 */
	public static RpcEventFilterFactory getInstance() {
		return INSTANCE;
	}

	/** 
	 * 获取RpcEventFilter
	 * @return RpcEventFilter
	 */
	public RpcEventFilter getRpcEventFilter() {
		// Fast path taken after the first load attempt has finished, whatever its outcome.
		if (filterInit.get()) {
			return filter;
		} else {
			synchronized (INSTANCE) {
				if (filterInit.get()) {
					return filter;
				}
				if(filter!=null){
					return filter;
				}else {
					try {
						String filterConfig = ConfigUtils.get("rpc.event.filter");
						if (null==filterConfig) {
							filterInit.set(true);
							return null;
						}
						// The class needs a no-arg constructor and must implement RpcEventFilter;
						// otherwise the exception is caught below.
						RpcEventFilter filterInstance = (RpcEventFilter) Class.forName(filterConfig).newInstance();
						filter = filterInstance;
						// The filter is stored before the flag is raised, so a thread that sees
						// the flag as true also sees the instance.
						filterInit.set(true);
					} catch (Exception e) {
						logger.warn("获取Event过滤器实例失败!", e);
						filterInit.set(true);
						return null;
					}
				}
			}
		}
		return filter;
	}
}
