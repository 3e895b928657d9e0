/*
 * Answers trace queries from DebugTraceCache as JSON text, reading an optional traceId and num
 * from the JSON in the "params" entry. A list result and the map returned by getAll are each
 * serialized by the matching getJson overload. An empty result or a serialization failure yields
 * null.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t3;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugTrace;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据traceId查询调用链信息
 * 
 */
public class GetTraceCommand implements ICommand<String> {
	private final static Logger logger = LoggerFactory.getLogger(GetTraceCommand.class);

	private static final String ALL = "all";

	@Override
	public String getName() {
		return "getTrace_t3";
	}

	@Override
	public String getDescription() {
		return "Get API trace information.";
	}

	@Override
	public String execute(final Map<String, Object> other) {
		String params = (String) other.get("params");
		JsonNode node = null;
		// A parse failure is only logged at debug level; it leaves node null, so the unfiltered
		// default query runs.
		try {
			node = JsonUtils.getObjectMapper().readTree(params);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		if (null == node) {
			List<DebugTrace> list = DebugTraceCache.get(null, 0);
			return getJson(list);
		}
		JsonNode traceIdNode = node.get("traceId");
		JsonNode numNode = node.get("num");
		String traceId = null;
		if (null != traceIdNode) {
			traceId = traceIdNode.asText();
		}
		int num = 0;
		// Without num, a given traceId is still passed, with num set to 0.
		if (null == numNode) {
			return getJson(DebugTraceCache.get(traceId, num));
		}
		// num may be a JSON string or a JSON number: "all" selects getAll, 5 or "5" parses to 5,
		// and anything else, such as 5.5, falls back to 0.
		if (ALL.equals(numNode.asText())) {
			return getJson(DebugTraceCache.getAll());
		}
		try {
			num = Integer.parseInt(numNode.asText());
		} catch (Exception e) {
			num = 0;
		}
		return getJson(DebugTraceCache.get(traceId, num));

	}

	private String getJson(final List<?> obj) {
		if (null == obj || obj.isEmpty()) {
			return null;
		}
		try {
			return JsonUtils.getObjectMapper().writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
		}
		return null;
	}

	private String getJson(final Map<String, ?> obj) {
		if (null == obj || obj.isEmpty()) {
			return null;
		}
		try {
			return JsonUtils.getObjectMapper().writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
		}
		return null;
	}

}
