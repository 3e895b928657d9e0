/*
 * Records trace entries in the same way as the dataset variant, but replies with fixed JSON text
 * whose title is ok or error. The trace id comes from params. Failing that, it comes from the
 * Dubbo RpcContext, which is used only when DebugCache.isDebug accepts the context's invoke event.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t3;

import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugTrace;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 增加调用链信息
 * 
 */
public class AddTraceCommand implements ICommand<String> {
	@Override
	public String getName() {
		return "addTrace_t3";
	}

	@Override
	public String getDescription() {
		return "Add trace information for the same request.";
	}

	@Override
	public String execute(final Map<String, Object> params) {
		String traceId = (String) params.get("traceId");
		if (StringUtils.isEmpty(traceId)) {
			traceId = (String) RpcContext.getContext().get("trace.traceId");
			IEvent event = (IEvent) RpcContext.getContext().get("invoke.event");
			boolean isDebug = DebugCache.isDebug(event);
			if (!isDebug) {
				return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
			}
		}
		// This parse runs before the traceId check, so a missing or non-numeric type throws
		// NumberFormatException and no JSON reply is returned.
		int type = Integer.parseInt((String) params.get("type"));
		// The context fallback can still yield an empty id, hence this second check.
		if (StringUtils.isEmpty(traceId)) {
			return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
		}
		DebugTrace trace = new DebugTrace();
		trace.setTraceId(traceId);
		trace.setFunctionId((String) params.get("functionId"));
		trace.setTimestamp(System.currentTimeMillis());
		// Only the low byte of type is kept, e.g. 257 becomes 1.
		trace.setType((byte) type);
		trace.setValue((String) params.get("value"));
		trace.setApi((String) params.get("api"));
		trace.setReturnCode((String) params.get("returnCode"));
		trace.setEvent((String) params.get("event"));
		DebugTraceCache.put(traceId, trace);
		return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
	}

}
