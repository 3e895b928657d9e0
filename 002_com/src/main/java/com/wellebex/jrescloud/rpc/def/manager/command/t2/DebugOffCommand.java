/*
 * Turns debug mode off for one or more function ids by removing each one from DebugCache, then
 * answers with the shared ok or error dataset.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 关闭功能号的调试模式
 * 
 */
public class DebugOffCommand implements ICommand<IDatasets> {

	@Override
	public String getName() {
		return "debug.off_t2";
	}

	@Override
	public String getDescription() {
		return "Close debug mode.";
	}

	@Override
	public IDatasets execute(final Map<String, Object> params) {
		String ids = (String) params.get("functionId");
		if (StringUtils.isEmpty(ids)) {
			return T2CommandUtils.getResultFail();
		}
		// The pieces are not trimmed, so "a, b" removes "a" and " b". Trailing empty pieces are
		// dropped by split, while "a,,b" passes an empty id to remove.
		String[] functionIds = ids.split(",");
		for (String functionId : functionIds) {
			DebugCache.remove(functionId);
		}
		return T2CommandUtils.getResultSuccess();
	}

}
