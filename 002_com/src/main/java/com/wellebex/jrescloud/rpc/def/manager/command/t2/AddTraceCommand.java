/*
 * Records one trace entry for a request in DebugTraceCache and answers with the shared ok or error
 * dataset from T2CommandUtils. The trace id comes from params. When it is absent, the id is taken
 * from the Dubbo RpcContext, but only if DebugCache.isDebug accepts that context's invoke event.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugTrace;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 增加调用信息
 * 
 */
public class AddTraceCommand implements ICommand<IDatasets> {
	@Override
	public String getName() {
		return "addTrace_t2";
	}

	@Override
	public String getDescription() {
		return "Add trace information for the same request.";
	}

	@Override
	public IDatasets execute(final Map<String, Object> params) {
		String traceId = (String) params.get("traceId");
		if (StringUtils.isEmpty(traceId)) {
			// The context may also lack an id, which is why traceId is checked a second time after
			// the debug test.
			traceId = (String) RpcContext.getContext().get("trace.traceId");
			IEvent event = (IEvent) RpcContext.getContext().get("invoke.event");
			boolean isDebug = DebugCache.isDebug(event);
			if (!isDebug) {
				return T2CommandUtils.getResultFail();
			}
		}
		// This parse runs before the second traceId check, so a missing or non-numeric type throws
		// NumberFormatException instead of returning the fail dataset.
		int type = Integer.parseInt((String) params.get("type"));
		if (StringUtils.isEmpty(traceId)) {
			return T2CommandUtils.getResultFail();
		}
		DebugTrace trace = new DebugTrace();
		trace.setTraceId(traceId);
		trace.setFunctionId((String) params.get("functionId"));
		// The timestamp is taken when the entry is stored, not from params.
		trace.setTimestamp(System.currentTimeMillis());
		// The narrowing cast keeps only the low byte, e.g. type 300 is stored as 44.
		trace.setType((byte) type);
		trace.setValue((String) params.get("value"));
		trace.setApi((String) params.get("api"));
		trace.setReturnCode((String) params.get("returnCode"));
		trace.setEvent((String) params.get("event"));
		DebugTraceCache.put(traceId, trace);
		return T2CommandUtils.getResultSuccess();
	}

}
