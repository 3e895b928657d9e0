/*
 * Empties DebugTraceCache through clear and ignores params. The fixed ok JSON text comes back
 * whenever clear returns normally; there is no error reply.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t3;

import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

/**
 * 清空缓存的调用链信息
 * 
 */
public class ClearTraceCommand implements ICommand<String> {

	@Override
	public String getName() {
		return "clearTrace_t3";
	}

	@Override
	public String getDescription() {
		return "Clear trace informations.";
	}

	@Override
	public String execute(final Map<String, Object> params) {
		DebugTraceCache.clear();
		return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
	}

}
