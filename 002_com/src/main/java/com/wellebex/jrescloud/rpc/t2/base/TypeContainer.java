package com.wellebex.jrescloud.rpc.t2.base;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread cache of the Jackson types resolved while one message is converted between datasets
 * and Java objects. The codec clears it when the conversion of a message is done.
 */
public class TypeContainer {

	private static final ThreadLocal<Map<Type, JavaType>> TYPES = new ThreadLocal<Map<Type, JavaType>>();

	public static JavaType get(Type type) {
		Map<Type, JavaType> types = TYPES.get();
		if (types == null) {
			types = new HashMap<Type, JavaType>();
			TYPES.set(types);
		}
		JavaType javaType = types.get(type);
		if (javaType == null) {
			javaType = TypeFactory.defaultInstance().constructType(type);
			types.put(type, javaType);
		}
		return javaType;
	}

	public static void clear() {
		TYPES.remove();
	}
}
