/*
 * Chooses which PartitionSelector extension handles a call and delegates to it. If the first
 * invoker is not an InvokerDelegete, the list goes to the default extension. Otherwise the
 * "general" extension is used when partitioning is enabled and the per-request routing switch is
 * on, and the "default" one is used if not.
 */
package com.wellebex.jrescloud.rpc.def.partition;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.common.partition.support.PartitionContext;

import java.util.List;

/**
 * 自适应Invoker选择器
 *    第一个invoker非注册增强模式时使用默认选择器
 *    启用分区且启用动态路由时使用GeneralPartitionSelector
 *    未启用分区或未启用动态路由时使用DefaultPartitionSelector
 *
 */
@Adaptive
public class AdaptivePartitionSelector extends AbstractPartitionSelector{


	/**
	 * A null or empty list skips the first check and reaches the switch test, so it can still be
	 * handed to the general selector, which returns it as is.
	 */
	@Override
	public <T> List<Invoker<T>> doPartitionSelect(
			List<Invoker<T>> invokers, URL url, Invocation invocation) {
		
		//初始化扩展器
		ExtensionLoader<PartitionSelector> loader = ExtensionLoader.getExtensionLoader(PartitionSelector.class);
		
		//如果invokers不为空且第一个invoker非注册增强模式，则退化为默认方式
		if(invokers!=null && invokers.size()>0 && !(invokers.get(0) instanceof InvokerDelegete)){
			PartitionSelector partitionSelector = loader.getDefaultExtension();
			return partitionSelector.doPartitionSelect(invokers, url, invocation);
		}
		
		//定义返回的扩展选择器
		PartitionSelector partitionSelector;
		//如果启用分区，且启用动态路由，则使用GeneralPartitionSelector
		if(PartitionContext.enable() && this.getShardingSwitch()){
			//获取GeneralPartitionSelector
			partitionSelector = loader.getExtension("general");			
		}
		//兜底操作，未启用分区或者未启用动态路由，使用DefaultPartitionSelector
		else{
			//获取DefaultPartitionSelector
			partitionSelector = loader.getExtension("default");
		}
		
		//执行路由选择
		return partitionSelector.doPartitionSelect(invokers, url, invocation);
	}

}
