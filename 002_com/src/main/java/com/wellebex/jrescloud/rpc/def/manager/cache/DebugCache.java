/*
 * Keeps a process-wide table of debug rules keyed by function id and decides whether an incoming
 * event matches one. add stores a rule and replaces any earlier rule for the same id. isDebug
 * finds the rule for the event's service alias and compares one tagged attribute of the event
 * against the rule's value. remove drops a rule. Every method is synchronized on the class, so the
 * plain HashMap is only touched under that lock.
 */
package com.wellebex.jrescloud.rpc.def.manager.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugInfo;

import java.util.HashMap;
import java.util.Map;

public class DebugCache {
	private static Map<String, DebugInfo> container = new HashMap<String, DebugInfo>();
	private final static String EQUAL_SYMBOL = "=";

	public synchronized static boolean add(DebugInfo info) {
		if (null == info) {
			return false;
		}
		String functionId = info.getFunctionId();
		if (StringUtils.isEmpty(functionId)) {
			return false;
		}

		container.put(functionId, info);
		return true;
	}

	/**
	 * A rule with no tag matches every event of its function. Otherwise only an "=" formula can
	 * give true, and any other formula ends in false. Example: tag type 'A', index "1" and value
	 * "b" match an event whose array is [a, b].
	 */
	public synchronized static boolean isDebug(IEvent event) {
		if (null == event) {
			return false;
		}
		String functionId = event.getServiceAlias();

		if (!container.containsKey(functionId)) {
			return false;
		}

		DebugInfo info = container.get(functionId);
		if (null == info) {
			return true;
		}
		String tag = info.getTag();
		if (StringUtils.isEmpty(tag)) {
			return true;
		}

		char tagType = event.getAttributeType(tag);

		if (tagType == 'I') {
			String tagVal = event.getStringAttributeValue(tag);
			if (StringUtils.isEmpty(tagVal)) {
				return false;
			}
			if (StringUtils.equals("=", info.getFormula())) {
				return StringUtils.equals(tagVal, info.getValue());
			}

		} else if (tagType == 'A') {
			String[] tagVal = event.getStringArrayAttributeValue(tag);
			if (null == tagVal || tagVal.length == 0) {
				return false;
			}

			int index = 0;
			try {
				index = Integer.parseInt(info.getIndex());
			} catch (Exception e) {
				return false;
			}
			if (index < 0 || index >= tagVal.length) {
				return false;
			}

			if (StringUtils.equals("=", info.getFormula())) {
				return StringUtils.equals(tagVal[index], info.getValue());
			}

		} else if (tagType == 'S') {

			String tagVal = event.getStringAttributeValue(tag);
			if (StringUtils.isEmpty(tagVal)) {
				return false;
			}

			if (!StringUtils.isEmpty(info.getIndex())) {
				try {
					// For a string tag with an index, the value is parsed as JSON and the index
					// names a field; malformed JSON returns false through the catch.
					JsonNode root = JsonUtils.getObjectMapper().readTree(tagVal);
					if (null == root) {
						return false;
					}
					JsonNode indexNode = root.get(info.getIndex());
					if (null == indexNode) {
						return false;
					}

					if (StringUtils.equals("=", info.getFormula())) {
						return StringUtils.equals(indexNode.asText(), info.getValue());

					}

					return false;

				} catch (Exception e) {

					return false;
				}
			}

			if (StringUtils.equals("=", info.getFormula())) {
				return StringUtils.equals(tagVal, info.getValue());
			}

		}

		return false;
	}

	public synchronized static void remove(String value) {
		if (container.containsKey(value)) {
			container.remove(value);
		}
	}
}
