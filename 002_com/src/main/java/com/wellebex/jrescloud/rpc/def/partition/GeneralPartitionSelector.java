/*
 * Narrows invokers to one partition for a call. A partition forced by the consumer URL's
 * "apppartition" parameter wins. Otherwise the partition declared in the method's
 * ServiceDefinition is used, and when that is null, selectForPartition falls back to the provider
 * rule and the client's sharding value. Either path throws RpcException 2612 when nothing matches,
 * with a message naming the provider application, group, version, method and the partition tried.
 */
package com.wellebex.jrescloud.rpc.def.partition;

import com.alibaba.dubbo.common.URL;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.util.List;

/**
 * 动态路由下的Invoker选择器
 *    当使用了注册增强模式使用该实现选择器实现路由选择
 *
 */
public class GeneralPartitionSelector extends AbstractPartitionSelector{
	private static final Logger partitionLog = LoggerFactory.getLogger("com.wellebex.jrescloud.common.partition");

	@Override
	public <T> List<Invoker<T>> doPartitionSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		// Application, group and version come from the first invoker's provider URL, so every
		// invoker is routed under that provider's rule; a null or empty list is returned as is.
		if (invokers == null || invokers.isEmpty()) {
			return invokers;
		}
		// Only the first invoker is inspected; if it is not an InvokerDelegete, the whole list is
		// returned without filtering.
		Invoker<T> first = invokers.get(0);
		if(!(first instanceof  InvokerDelegete)){
			return invokers;
		}
		InvokerDelegete<T> firstDelegate = (InvokerDelegete<T>)first;
		String providerAppName = firstDelegate.getProviderUrl().getParameter("application");
		String providerGroup = firstDelegate.getProviderUrl().getParameter("group");
		String providerVersion = firstDelegate.getProviderUrl().getParameter("version");

		List<Invoker<T>> filters = null;
		
		// 消费方有指定分区，则选择对应分区的调用
		URL consumerUrl = RpcContext.getContext().getUrl();
		// The consumer URL comes from RpcContext and may be null, in which case no forced
		// partition applies.
		String partitionKey = null;
		if(consumerUrl != null) {
			partitionKey = consumerUrl.getParameter("apppartition");
		}
		if (partitionKey != null && partitionKey.length() > 0) {
			if (partitionLog.isDebugEnabled()) {
				partitionLog.debug("[AbstractLoadBalance:select] Client Forced Routing to Partition " + partitionKey);
			}
			// Forced routing keeps only providers whose apppartition equals the key; application
			// and group play no part on this path.
			filters = selectForPartition(invokers, partitionKey, providerAppName, providerGroup);
			if (null == filters || filters.size() == 0) {
				StringBuilder errorInfo = new StringBuilder("依据设置的分片选择服务列表为空。Call service failed, provider info is ");
				errorInfo.append("service=");
				errorInfo.append(providerAppName);
				errorInfo.append(", group=");
				errorInfo.append(providerGroup);
				errorInfo.append(", version=");
				errorInfo.append(providerVersion);
				errorInfo.append(", method=");
				errorInfo.append(invocation.getMethodName());
				errorInfo.append(".");
				errorInfo.append(" Client failed to invoke according to partition=");
				errorInfo.append(partitionKey);
				errorInfo.append(", Please check the configuration @CloudReference.");
				throw new RpcException(2612, errorInfo.toString());
			}
		}else {
			// 不是客户端要求的分区，改为按服务定义设置的分区选择
			String partition = null;
			// The definition is looked up by the resolved method and the reference URL's
			// "uniqueid" parameter. No definition, or a null partition on it, sends
			// selectForPartition down the rule-based path.
			ServiceDefinition definition = ServiceDefinitionUtil.getServiceDefinition(RpcUtils.getMethod(invocation), url.getParameter("uniqueid"));
			if (null == definition) {
				// 无服务定义时不指定分区
				partition = null;
			}else {
				partition = definition.getPartition();
			}

			filters = selectForPartition(invokers, partition, providerAppName, providerGroup);
			// On this path an empty result can also come from a rule whose computed partition was
			// null or matched no provider. The message's sharding field is the raw client info
			// string.
			if (null == filters || filters.size() == 0) {
				StringBuilder errorInfo = new StringBuilder("依据接口设置的分片或24号域设置选择服务列表为空。Call service failed, provider info is ");
				errorInfo.append("service=");
				errorInfo.append(providerAppName);
				errorInfo.append(", group=");
				errorInfo.append(providerGroup);
				errorInfo.append(", version=");
				errorInfo.append(providerVersion);
				errorInfo.append(", method=");
				errorInfo.append(invocation.getMethodName());
				errorInfo.append(".");
				errorInfo.append(" API partition=");
				errorInfo.append(partition);
				errorInfo.append(", sharding field=");
				errorInfo.append(this.getShardingField());
				errorInfo.append(".");
				errorInfo.append(" Please check the @CloudFunction or sharding field 24.");
				throw new RpcException(2612, errorInfo.toString());
			}
		}

		return filters;
	}

}
