/*
 * Turns debug mode off for a comma-separated list of function ids by removing each one from
 * DebugCache, and replies with fixed ok or error JSON text.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t3;

import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 关闭功能号的调试模式
 * 
 */
public class DebugOffCommand implements ICommand<String> {

	@Override
	public String getName() {
		return "debug.off_t3";
	}

	@Override
	public String getDescription() {
		return "Close debug mode.";
	}

	@Override
	public String execute(final Map<String, Object> params) {
		String ids = (String) params.get("functionId");
		if (StringUtils.isEmpty(ids)) {
			return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
		}
		// The pieces are not trimmed, so "1, 2" removes "1" and " 2". An error is returned only
		// when the whole string is empty.
		String[] functionIds = ids.split(",");
		for (String functionId : functionIds) {
			DebugCache.remove(functionId);
		}
		return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
	}

}
