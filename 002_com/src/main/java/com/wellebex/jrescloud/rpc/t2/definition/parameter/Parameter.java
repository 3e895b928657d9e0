package com.wellebex.jrescloud.rpc.t2.definition.parameter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.wellebex.jrescloud.rpc.t2.definition.type.DataType;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;
import com.wellebex.jrescloud.rpc.t2.definition.type.primitive.PrimitiveType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One parameter (or the return value) of a service function, or the parameter list itself when its
 * type is a {@link ParamType} with sub-types.
 */
public class Parameter {

	private final String name;
	private final Class<?> parameterType;
	private final JavaType javaType;
	private final DataType type;

	/**
	 * A single parameter or return value named name (the name used on the wire is given by
	 * {@link ParameterConvertor#getTransportName}).
	 */
	public Parameter(String name, Class<?> parameterType, Type genericType) {
		this.name = name;
		this.parameterType = parameterType;
		// Only generic types need the full Jackson type; plain classes are read by class.
		this.javaType = genericType instanceof Class ? null : TypeFactory.defaultInstance().constructType(genericType);
		this.type = PrimitiveType.isPrimitive(parameterType) ? new PrimitiveType() : new ParamType(null);
	}

	/**
	 * The request or response list of a function: its type is a ParamType holding the parameters.
	 */
	public Parameter(String name, List<Parameter> subTypes) {
		this.name = name;
		this.parameterType = Object[].class;
		this.javaType = null;
		this.type = new ParamType(subTypes);
	}

	public String getName() {
		return name;
	}

	public Class<?> getParameterType() {
		return parameterType;
	}

	/** The full Jackson type for generic declarations (List&lt;User&gt;...), null for plain classes. */
	public JavaType getJavaType() {
		return javaType;
	}

	public DataType getType() {
		return type;
	}

	/** Arrays and collections: their body is a JSON array or a dataset of several rows. */
	public boolean isArray() {
		return parameterType.isArray() || Collection.class.isAssignableFrom(parameterType);
	}

	/**
	 * A request without body gives this parameter a new empty instance instead of null: true for
	 * concrete bean classes with a public no-argument constructor.
	 */
	public boolean isNullToObject() {
		if (isArray() || type instanceof PrimitiveType || parameterType.isInterface() || parameterType.isEnum()
				|| Modifier.isAbstract(parameterType.getModifiers()) || CharSequence.class.isAssignableFrom(parameterType)
				|| Number.class.isAssignableFrom(parameterType) || Date.class.isAssignableFrom(parameterType)
				|| Map.class.isAssignableFrom(parameterType) || parameterType.getName().startsWith("java.")) {
			return false;
		}
		try {
			Constructor<?> constructor = parameterType.getConstructor();
			return Modifier.isPublic(constructor.getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
