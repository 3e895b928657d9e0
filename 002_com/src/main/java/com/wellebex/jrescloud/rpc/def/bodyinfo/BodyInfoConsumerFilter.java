/*
 * Consumer-side Dubbo filter that copies the caller's body-info values from the thread's
 * RpcContext into the outgoing invocation attachments, so they travel with the request and
 * BodyInfoProviderFilter can read the same keys back on the provider side.
 */
package com.wellebex.jrescloud.rpc.def.bodyinfo;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Order Integer.MIN_VALUE + 1 puts this filter near the front of the consumer chain, ahead of most
 * other filters.
 */
@Activate(group = Constants.CONSUMER, order = Integer.MIN_VALUE + 1)
public class BodyInfoConsumerFilter implements Filter {
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		Map<String, Object> values = RpcContext.getContext().get();
		Map<String, String> attachments = invocation.getAttachments();

		// 将上下文中的 bodyinfo 以字符串形式放入 attachment
		String bodyInfoContent = (String)values.get("bodyinfo.content");
		if (!StringUtils.isEmpty(bodyInfoContent)) {
			attachments.put("bodyinfo.content", bodyInfoContent);
			// Encoding and encrypt travel only together with non-empty content; the casts throw
			// ClassCastException if the context holds a non-String value under these keys.
			attachments.put("bodyinfo.encoding", (String)values.get("bodyinfo.encoding"));
			attachments.put("bodyinfo.encrypt", (String)values.get("bodyinfo.encrypt"));
		}
		String bodyInfoLocale = (String)values.get("bodyinfo.locale");
		if (!StringUtils.isEmpty(bodyInfoLocale)) {
			attachments.put("bodyinfo.locale", bodyInfoLocale);
		}

		return invoker.invoke(invocation);
	}
}
