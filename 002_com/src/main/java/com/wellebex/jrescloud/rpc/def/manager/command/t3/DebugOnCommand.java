/*
 * Registers a function id for debug mode in DebugCache, optionally narrowed by tag, index and
 * value from a JSON object in the "params" entry, and replies with fixed JSON text. The fields are
 * applied in that order, and the first absent key ends the chain. The "=" formula is set only when
 * all three keys exist.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t3;

import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.JsonUtils;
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
public class DebugOnCommand implements ICommand<String> {

	@Override
	public String getName() {
		return "debug.on_t3";
	}

	@Override
	public String getDescription() {
		return "Open debug mode.";
	}

	@Override
	public String execute(final Map<String, Object> other) {
		if (CollectionUtils.isEmpty(other)) {
			return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
		}
		String functionId = (String) other.get("functionId");
		if (StringUtils.isEmpty(functionId)) {
			return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
		}

		DebugInfo info = new DebugInfo();
		info.setFunctionId(functionId);
		// Unlike the dataset variant, the presence of a key decides, not whether it is empty:
		// {"tag":""} still sets an empty tag.
		String params = (String) other.get("params");
		if (StringUtils.isEmpty(params)) {
			DebugCache.add(info);
			return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
		}

		try {
			JsonNode root = JsonUtils.getObjectMapper().readTree(params);
			if (null == root) {
				DebugCache.add(info);
				return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
			}
			JsonNode tagNode = root.get("tag");
			JsonNode indexNode = root.get("index");
			JsonNode valueNode = root.get("value");
			if (null == tagNode) {
				DebugCache.add(info);
				return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
			}
			// asText turns non-text values into text, e.g. {"tag":"t","index":2,"value":true}
			// gives index "2" and value "true", and a JSON null gives "null".
			info.setTag(tagNode.asText());

			if (null == indexNode) {
				DebugCache.add(info);
				return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
			}
			info.setIndex(indexNode.asText());

			if (null == valueNode) {
				DebugCache.add(info);
				return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
			}
			info.setValue(valueNode.asText());
			info.setFormula("=");

			DebugCache.add(info);
			return "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
		} catch (Exception e) {
			return "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
		}
	}

}
