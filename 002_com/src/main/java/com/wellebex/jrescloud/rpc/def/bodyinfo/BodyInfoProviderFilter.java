/*
 * Provider-side Dubbo filter that takes the body-info attachments sent by BodyInfoConsumerFilter
 * and puts them into the thread's RpcContext for the service code. It then applies the requested
 * locale to the shared ErrorFormatter before the invocation continues.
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
import com.wellebex.jrescloud.common.util.ErrorFormatter;

import java.util.Map;

import org.springframework.util.StringUtils;

@Activate(group = Constants.PROVIDER, order = Integer.MIN_VALUE + 1)
public class BodyInfoProviderFilter implements Filter {
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

		Map<String, String> attachments = invocation.getAttachments();

		String bodyInfoContent = attachments.get("bodyinfo.content");
		if (!StringUtils.isEmpty(bodyInfoContent)) {
			RpcContext.getContext().set("bodyinfo.content", bodyInfoContent);
			RpcContext.getContext().set("bodyinfo.encoding", attachments.get("bodyinfo.encoding"));
			RpcContext.getContext().set("bodyinfo.encrypt", attachments.get("bodyinfo.encrypt"));
		}

		String bodyInfoLocale = attachments.get("bodyinfo.locale");
		// Set unconditionally, so a request without a locale does not keep one left by an earlier
		// call on the same thread.
		RpcContext.getContext().set("bodyinfo.locale", bodyInfoLocale);
		if (!StringUtils.isEmpty(bodyInfoLocale)) {
			ErrorFormatter.getInstance().setLocale(bodyInfoLocale);
			if (ErrorFormatter.getInstance().getLocale() != null) {
				// Reads the locale back from ErrorFormatter and returns it in hyphen form under
				// bodyinfo.locale.return, e.g. zh_CN becomes zh-CN.
				attachments.put("bodyinfo.locale.return", ErrorFormatter.getInstance().getLocale().replace("_", "-"));
			}
		}

		return invoker.invoke(invocation);

	}
}
