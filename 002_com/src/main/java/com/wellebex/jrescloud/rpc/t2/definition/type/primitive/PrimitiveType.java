package com.wellebex.jrescloud.rpc.t2.definition.type.primitive;

import com.wellebex.jrescloud.rpc.t2.definition.type.DataType;

/**
 * A Java primitive or primitive wrapper: travels as a single named field of the body.
 */
public class PrimitiveType implements DataType {

	/**
	 * True for int, long, boolean... and Integer, Long, Boolean..., the types that
	 * are written as one field.
	 */
	public static boolean isPrimitive(Class<?> type) {
		return type.isPrimitive() || type == Integer.class || type == Long.class || type == Short.class
				|| type == Byte.class || type == Double.class || type == Float.class || type == Boolean.class
				|| type == Character.class;
	}
}
