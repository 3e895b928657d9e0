/*
 * Supplies the partition-routing helpers shared by the selectors. They read the per-request
 * routing switch and client info from RpcContext, look up a PartitionRule by provider application
 * and group, and filter invokers by the "apppartition" parameter of each provider URL.
 * selectForPartition is the entry point. An explicit partition is matched directly. Otherwise the
 * rule's column value is read from the JSON client info, checked against the forbidden set, turned
 * into a partition through PartitionUtils, and matched the same way. GeneralPartitionSelector
 * calls it with the first provider's application and group.
 */
package com.wellebex.jrescloud.rpc.def.partition;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.fasterxml.jackson.core.type.TypeReference;
import com.wellebex.jrescloud.common.partition.support.PartitionContext;
import com.wellebex.jrescloud.common.partition.support.PartitionRule;
import com.wellebex.jrescloud.common.partition.support.PartitionUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPartitionSelector implements PartitionSelector{

	private static final Logger partitionLog = LoggerFactory.getLogger("com.wellebex.jrescloud.common.partition");

	/**
	 * Reads "invoke.routerEnable" from RpcContext. A missing value makes the Boolean cast yield
	 * null, and unboxing it throws NullPointerException; a non-Boolean value throws
	 * ClassCastException. Both are caught, so only an explicit Boolean false turns routing off.
	 */
	protected boolean getShardingSwitch() {
		Object routerKey = RpcContext.getContext().get("invoke.routerEnable");
		boolean tempRouter = true;
		try {
			tempRouter = (Boolean)routerKey;
		} catch (Exception e) {
			// 未设置或非Boolean时默认开启
			tempRouter = true;
		}
		return tempRouter;
	}

	// 获取上下文中当前请求设置的分片字段的值
	@SuppressWarnings("unchecked")
	private String getSharding(String column) {
		if (null == column || column.length() == 0) {
			return null;
		}
		// The client info is a JSON object of string values. For example, {"branch":"01"} with
		// column "branch" gives "01". A missing key, an empty string or unparsable JSON gives
		// null.
		String sharding = (String) RpcContext.getContext().get("invoke.clientInfo");
		if (null == sharding || sharding.length() == 0) {
			return null;
		}
		Map<String, String> maps = null;
		try {
			maps = JsonUtils.getObjectMapper().readValue(sharding, new TypeReference<Map<String, String>>(){});
		} catch (Exception e) {
			if (partitionLog.isDebugEnabled()) {
				partitionLog.debug("Read sharding value as map failed, sharding : " + sharding);
			}
		}
		if (null == maps || maps.size() <= 0) {
			return null;
		}

		return maps.get(column);
	}

	private String getPartitionForRouter(String providerApplication, String providerGroup) {

		// The rule is keyed by application and group joined through PartitionUtils.generalKey; no
		// rule means no partition.
		PartitionRule rule = PartitionContext.get(PartitionUtils.generalKey(new String[] {providerApplication, providerGroup}));
		if (null == rule) {
			return null;
		}

		String column = rule.getColumn();
		String columnValue = getSharding(column);
		if (null == columnValue) {
			// 用默认的column值，以便尽量能找到
			columnValue = PartitionUtils.getDefaultPartition(rule);
			// If the rule has no default either, the result is null, and isMatchForSharding then
			// rejects every invoker.
			if (ConfigUtils.isEmpty(columnValue)) {
				return null;
			}
		}

		return PartitionUtils.getPartition(providerApplication, providerGroup, column, columnValue);
	}

	/**
	 * Returns true only when the value of the rule's column in the client info exactly equals one
	 * of the rule's forbidden values. A missing value or an empty forbidden set never forbids.
	 */
	@SuppressWarnings("unused")
	private boolean isForbidden(PartitionRule rule, String sharding){
		String column = rule.getColumn();
		String value = getSharding(column);
		// 取分片规则中的禁止枚举值
		Set<String> enums = rule.getForbiddens();

		//分片字段值或禁止枚举为空，不做限制
		if(value==null || value.isEmpty() || enums == null || enums.size() == 0) {
			return false;
		}
		for(String enumValue : enums){
			if(value.equals(enumValue)) {
				return true;
			}
		}
		return false;
	}
	//请求分片强制路由分片
	@SuppressWarnings("unused")
	private <T> boolean isMatchForSharding(Invoker<T> invoker, String partition) {
		// Each invoker must be an InvokerDelegete for this cast. It matches only when the computed
		// partition is non-empty and equals the provider URL's apppartition.
		InvokerDelegete<T> providerInvoker = (InvokerDelegete<T>) invoker;
		String providerApppartition = providerInvoker.getProviderUrl().getParameter("apppartition");
		if (null == partition || partition.length() == 0) {
			if (partitionLog.isDebugEnabled()) {
				partitionLog.debug("[AbstractLoadBalance:isMatchForSharding] partition [" + partition +"] calculated is null or length is 0, not match for sharding");
			}
			return false;
		}

		if (partition.equals(providerApppartition)) {
			return true;
		} else {
			return false;
		}
	}
	//请求按照分片路由
	protected <T> List<Invoker<T>> selectForPartition(List<Invoker<T>> invokers,String partition,String app,String group) throws RpcException {
		// The partition paths build a fresh list, while the no-rule and no-client-info cases
		// return the caller's own list.
		List<Invoker<T>> selectedInvokers = new ArrayList<Invoker<T>>();
		// 按照apipartition强制路由
		if (null != partition && partition.length() > 0) {
			if (partitionLog.isDebugEnabled()) {
				partitionLog.debug("[AbstractLoadBalance:selectForPartition] Force routing based on API partition information:" + partition);
			}
			String apppartition = null;
			InvokerDelegete<T> providerInvoker = null;
			for (Invoker<T> invoker : invokers) {
				providerInvoker = (InvokerDelegete<T>) invoker;
				apppartition = providerInvoker.getProviderUrl().getParameter("apppartition");

				// A provider without an apppartition parameter yields null and never matches, so
				// this forced path can return an empty list.
				if (partition.equals(apppartition)) {
					selectedInvokers.add(invoker);
					if (partitionLog.isDebugEnabled()) {
						partitionLog.debug("[AbstractLoadBalance:selectForPartition] found an invoker matches the force API Routing rule. Invoker information:" + invoker.toString());
					}
				}

				apppartition = null;
				providerInvoker = null;
			}

			return selectedInvokers;
		}else {
			PartitionRule rule = PartitionContext.get(PartitionUtils.generalKey(new String[] {app, group}));
			if (rule == null) {
				if (partitionLog.isDebugEnabled()) {
					partitionLog.debug("[AbstractLoadBalance:selectForPartition] Do not find partition rule for partition key(app&group):" + PartitionUtils.generalKey(new String[] {app, group}) + ". Go back to normal invoker selection");
				}

				return invokers;
			}

			// 未设置分片字段时，回退到普通的invoker选择
			if(this.getShardingField()==null|| this.getShardingField().length() == 0 ){
				if (partitionLog.isDebugEnabled()) {
					partitionLog.debug("[AbstractLoadBalance:selectForPartition] getShardingField() is null or empty,Go back to normal invoker selection");
				}
				return invokers;
			}
			
			//提供者禁止枚举
			if(this.isForbidden(rule, this.getShardingField())){
				StringBuilder errorInfo = new StringBuilder("开启分片功能，遵循禁止枚举匹配规则拒绝服务。The invocation service is rejected, because the value of the sharding field is in the forbidden rule.");
				errorInfo.append("The service information is ");
				errorInfo.append("service=");
				errorInfo.append(app);
				errorInfo.append(", group=");
				errorInfo.append(group);
				errorInfo.append(".");
				errorInfo.append(" The sharding field=");
				errorInfo.append(this.getShardingField());
				errorInfo.append(".");
                // Code 2615 marks a forbidden sharding value, apart from the empty-selection code
                // 2612 used by GeneralPartitionSelector.
                throw  new RpcException(2615, errorInfo.toString());
			}

			// 找分区key
			String calculatedPartitionNum = getPartitionForRouter(app, group);
			
			// 这里针对请求进行判断
			for (Invoker<T> invoker : invokers) {
				// Only providers whose apppartition equals the computed partition are kept. For
				// example, a computed "2" keeps providers registered with apppartition=2 and drops
				// the rest.
				if(this.isMatchForSharding(invoker, calculatedPartitionNum)){
					if (partitionLog.isDebugEnabled()) {
						partitionLog.debug("[AbstractLoadBalance:selectForPartition] invoker[" + invoker.getUrl().getAddress() + ", " + invoker.getUrl().getServiceInterface() + "] matched for partition selection, add to load balance list!");
					}
					selectedInvokers.add(invoker);
				}
			}

			return selectedInvokers;
		}
	}
	/**
	 * Keeps invokers whose provider apppartition is non-empty and equals the given partition. A
	 * null or empty input list yields an empty list.
	 */
	private  <T> List<Invoker<T>> getInvokersByPartition(List<Invoker<T>> invokers, String partition) {
		List<Invoker<T>> selectedInvokers = new ArrayList<Invoker<T>>();
		//如果invokers为空，直接返回
		if(invokers==null || invokers.size() <= 0){
			return selectedInvokers;
		}
		
		//遍历invokers
		for(Invoker<T> invoker : invokers){
			InvokerDelegete<T> providerInvoker = (InvokerDelegete<T> )invoker;
			String providerPartition = providerInvoker.getProviderUrl().getParameter("apppartition");
			if(ConfigUtils.isNotEmpty(providerPartition) && partition.equals(providerPartition)){
				selectedInvokers.add(invoker);
			}
		}
		
		//返回结果
		return selectedInvokers;	
	}

	/**
	 * Returns the same "invoke.clientInfo" string that getSharding parses as JSON.
	 */
	protected String getShardingField() {
		return (String) RpcContext.getContext().get("invoke.clientInfo");
	}
}
