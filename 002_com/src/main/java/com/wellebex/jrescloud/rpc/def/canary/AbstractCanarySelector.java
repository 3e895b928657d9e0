/*
 * Shared helpers for canary selectors that look up a CanaryRule per provider, keyed by the
 * provider URL's group, application, version and IP. isCanary matches the caller's client info
 * from RpcContext against a provider's rule, first by exact value and then by numeric range.
 * selectRightInvoker keeps the providers that have no rule at all.
 */
package com.wellebex.jrescloud.rpc.def.canary;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.support.InvokerDelegete;
import com.fasterxml.jackson.core.type.TypeReference;
import com.wellebex.jrescloud.common.partition.support.RangeRule;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.router.CanaryCache;
import com.wellebex.jrescloud.rpc.def.router.CanaryRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCanarySelector implements CanarySelector {

	protected <T> boolean isCanary(Invoker<T> invoker) {
		// Only InvokerDelegete invokers carry the provider URL; other invoker types fail this cast
		// with ClassCastException.
		InvokerDelegete<T> delegate = (InvokerDelegete) invoker;
		URL url = delegate.getProviderUrl();

		String group = url.getParameter("group");
		String service = url.getParameter(Constants.APPLICATION_KEY);
		String version = url.getParameter("version");
		String addr = url.getIp();

		// A missing parameter becomes the text null in the key, e.g. null:app:1.0.0:10.0.0.1.
		String key = group + ":" + service + ":" + version + ":" + addr;

		CanaryRule rule = CanaryCache.get(key);
		if (null == rule) {
			return false;
		}
		String customId = getSharding(rule.getField());
		if (customId == null || customId.length() == 0) {
			return false;
		}
		Set<String> ruleValues = rule.getFieldValue();
		if (ruleValues.contains(customId)) {
			return true;
		}
		return isRangeMatch(rule, customId);
	}

	private boolean isRangeMatch(CanaryRule rule, String customId) {
		if(null == rule.getRanges() || rule.getRanges().isEmpty()) {
			return false;
		}
		int size = rule.getTruncateMaxSize();
		int len = customId.length();
		String truncateSharding = customId;
		// Over-long ids are cut to the maximum size: with size 4, id 1234567 gives 1234 for LEFT
		// and 4567 for RIGHT, and any other truncate type rejects the id.
		if(size > 0 && len > size) {
			switch (rule.getTruncateType()) {
				case LEFT:
					truncateSharding = customId.substring(0, size);
					break;
				case RIGHT:
					truncateSharding = customId.substring(len - size);
					break;
				default:
					return false;
			}
		}
		int target = 0;
		try {
			// Non-numeric ids, and values beyond int range, match no range.
			target = Integer.parseInt(truncateSharding);
		} catch(Exception e) {
			return false;
		}

		for(RangeRule range : rule.getRanges()) {
			if(range.isRangeMatch(target)) {
				return true;
			}
		}
		return false;
	}

	private String getSharding(String column) {
		if (null == column || column.length() == 0) {
			return null;
		}
		// Client info is read as a JSON object of string values, and the rule's field name picks
		// one of them; JSON that cannot be read yields null.
		String sharding = (String) RpcContext.getContext().get("invoke.clientInfo");
		if (null == sharding || sharding.length() == 0) {
			return null;
		}

		Map<String, String> maps = null;
		try {
			maps = JsonUtils.getObjectMapper().readValue(sharding, new TypeReference<Map<String, String>>() {
			});
		} catch (Exception e) {
			return null;
		}

		if (null != maps && maps.size() > 0) {
			return maps.get(column);
		}
		return null;
	}

	protected <T> List<Invoker<T>> selectRightInvoker(List<Invoker<T>> invokers) {
		if (invokers == null || invokers.size() == 0) {
			// Returns null for a null or empty list, but an empty list when every provider has a
			// rule.
			return null;
		}
		List<Invoker<T>> list = new ArrayList<Invoker<T>>();
		for (Invoker<T> invoker : invokers) {
			if(isRight(invoker)){
				list.add(invoker);
			}
		}
		return list;
	}

	/**
	 * 判断对应的 invoker 是否没有配置规则
	 */
	private <T> boolean isRight(Invoker<T> invoker) {
		InvokerDelegete<T> delegete = (InvokerDelegete)invoker;
		URL url = delegete.getProviderUrl();

		String group = url.getParameter("group");
		String service = url.getParameter(Constants.APPLICATION_KEY);
		String version = url.getParameter("version");
		String addr = url.getIp();

		String key = group + ":" + service + ":" + version + ":" + addr;
		CanaryRule rule = CanaryCache.get(key);
		if(null == rule){
			return true;
		}
		return false;

	}
}
