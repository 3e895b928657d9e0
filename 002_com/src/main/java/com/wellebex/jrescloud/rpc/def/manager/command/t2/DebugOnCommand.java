/*
 * Registers a function id for debug mode in DebugCache, optionally narrowed by tag, index and
 * value read from a "params" dataset. The three fields are filled in that order, and the first
 * missing or empty one ends the chain. The "=" formula is set only when all three are present.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugInfo;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * 设置功能号为调试模式
 * 
 */
public class DebugOnCommand implements ICommand<IDatasets> {

	@Override
	public String getName() {
		return "debug.on_t2";
	}

	@Override
	public String getDescription() {
		return "Open debug mode.";
	}

	@Override
	public IDatasets execute(final Map<String, Object> params) {
		// An empty params map and a missing functionId are the only fail cases; every other path
		// adds an entry and succeeds.
		if (CollectionUtils.isEmpty(params)) {
			return T2CommandUtils.getResultFail();
		}
		String functionId = (String) params.get("functionId");
		if (StringUtils.isEmpty(functionId)) {
			return T2CommandUtils.getResultFail();
		}

		DebugInfo info = new DebugInfo();
		info.setFunctionId(functionId);
		IDataset dsParams = (IDataset) params.get("params");
		if (StringUtils.isEmpty(dsParams)) {
			DebugCache.add(info);
			return T2CommandUtils.getResultSuccess();
		}
		String tag = dsParams.getString("tag");
		String index = dsParams.getString("index");
		String value = dsParams.getString("value");
		// Example: tag "x", an empty index and value "5" store only the function id and the tag;
		// the value never reaches info.
		if (null == tag || tag.length() <= 0) {
			DebugCache.add(info);
			return T2CommandUtils.getResultSuccess();
		}
		info.setTag(tag);
		if (null == index || index.length() <= 0) {
			DebugCache.add(info);
			return T2CommandUtils.getResultSuccess();
		}
		info.setIndex(index);
		if (null == value || value.length() <= 0) {
			DebugCache.add(info);
			return T2CommandUtils.getResultSuccess();
		}
		info.setValue(value);
		info.setFormula("=");

		DebugCache.add(info);
		return T2CommandUtils.getResultSuccess();
	}

}
