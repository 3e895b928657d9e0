package com.wellebex.jrescloud.rpc.def.partition;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

/**
 * Invocation分区选择器接口，通过不同的分区获取实现
 *
 */
@SPI("default")
public interface PartitionSelector {

	/**
	 * 基于分区执行路由选择，得到一组目标Invoker
	 * @param invokers
	 * @param url
	 * @param invocation
	 * @return
	 */
   <T> List<Invoker<T>> doPartitionSelect(List<Invoker<T>> invokers, URL url, Invocation invocation);
}
