/*
 * Parses configured duration values into milliseconds. A value is either a plain number in the
 * default unit or a number with an s, m or h suffix in either case. parseInterval splits a
 * comma-separated list and converts each entry through parseInteger, which, like parseLong, calls
 * parseDouble with milliseconds as the default unit. Text that fits neither form raises
 * IllegalArgumentException naming the instance and property.
 */
package com.wellebex.jrescloud.mq.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InstanceTimeUtil {

	public static final int MILLISECONDS = 1;
	public static final int SECONDS = 1000;
	public static final int MINUTES = 60000;
	public static final int HOURS = 3600000;

	private static final String NUMBER_REGEX = "^\\d+(\\.\\d+)?$";
	private static final String NUMBER_UNIT_REGEX = "^\\d+(\\.\\d+)?[sSmMhH]?$";

	public static Integer[] parseInterval(String instanceId, String property, String interval) {
		if (StringUtils.isEmpty(interval)) {
			return null;
		}
		String[] arr = interval.split(",");
		List<Integer> tmp = new ArrayList<>();
		// Empty pieces parse to null and are dropped, so "1s,,5s" gives [1000, 5000]; surrounding
		// spaces are trimmed in parseDouble.
		for (String t : arr) {
			Integer intv = parseInteger(instanceId, property, t);
			if (intv != null) {
				tmp.add(intv);
			}
		}
		if (tmp.isEmpty()) {
			return null;
		}
		Integer[] aa = new Integer[tmp.size()];
		return tmp.toArray(aa);
	}

	/**
	 * 将"1000"、"1.5s"、"1m"、"0.5h"等时间格式，转换为毫秒级别的数值。
	 *
	 * @param instanceId 实例id
	 * @param property 属性key
	 * @param str 属性值
	 * @param defaultUnit 默认单位
	 */
	public static Double parseDouble(String instanceId, String property, String str, Integer defaultUnit) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		String val = str.trim();

		double realValue;
		// A plain number is multiplied by the default unit, e.g. "1000" gives 1000.0 with
		// milliseconds.
		if (Pattern.matches(NUMBER_REGEX, val)) {
			realValue = Double.parseDouble(val) * defaultUnit;
		} else if (Pattern.matches(NUMBER_UNIT_REGEX, val)) {
			// 取最后一个字符作为时间单位
			String unit = val.substring(val.length() - 1);
			Integer unitVal;
			// The suffix "m" means minutes, not milliseconds: "1m" gives 60000 and "0.5h" gives
			// 1800000. Signs and negative numbers do not match either pattern and are rejected.
			switch (unit.toLowerCase()) {
				case "s": unitVal = SECONDS; break;
				case "m": unitVal = MINUTES; break;
				case "h": unitVal = HOURS; break;
				default : unitVal = defaultUnit;
			}

			realValue = Double.parseDouble(val.substring(0, val.length() - 1)) * unitVal;
		} else {
			throw new IllegalArgumentException("Instance [id: " + instanceId + "]'s property [" + property + "] gets an illegal value, which is [" + val + "].");
		}
		return realValue;
	}

	public static Integer parseInteger(String instanceId, String property, String str) {
		Double d = parseDouble(instanceId, property, str, MILLISECONDS);
		if (d == null) {
			return null;
		}
		// The fraction is truncated, so "1.5" gives 1. Values beyond the int range saturate, e.g.
		// "1000h" gives 2147483647.
		return d.intValue();
	}

	public static Long parseLong(String instanceId, String property, String str) {
		Double d = parseDouble(instanceId, property, str, MILLISECONDS);
		if (d == null) {
			return null;
		}
		return d.longValue();
	}
}
