/*
 * Empties DebugTraceCache through its clear method and ignores params entirely. There is no error
 * branch, so the shared success dataset comes back whenever clear returns normally.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 清空缓存的调用链信息
 * 
 */
public class ClearTraceCommand implements ICommand<IDatasets> {

	@Override
	public String getName() {
		return "clearTrace_t2";
	}

	@Override
	public String getDescription() {
		return "Clear trace informations.";
	}

	@Override
	public IDatasets execute(final Map<String, Object> params) {
		DebugTraceCache.clear();
		return T2CommandUtils.getResultSuccess();
	}

}
