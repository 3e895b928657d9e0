/*
 * Applies no partition filtering: doPartitionSelect returns the very list it was given, including
 * null or empty lists.
 */
package com.wellebex.jrescloud.rpc.def.partition;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;

/**
 * 默认分区选择器，不做分区过滤
 *
 */
public class DefaultPartitionSelector implements PartitionSelector {

	
	@Override
	public <T> List<Invoker<T>> doPartitionSelect(List<Invoker<T>> invokers,
			URL url, Invocation invocation) {
		// 直接返回全部invoker
		return invokers;
	}

}
