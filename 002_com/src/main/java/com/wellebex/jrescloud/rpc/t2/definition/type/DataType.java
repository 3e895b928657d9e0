package com.wellebex.jrescloud.rpc.t2.definition.type;

/**
 * The kind of a {@link com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter}: a
 * {@link com.wellebex.jrescloud.rpc.t2.definition.type.primitive.PrimitiveType} (a Java primitive or
 * its wrapper, carried as one field) or a
 * {@link com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType} (anything else, and the
 * request/response lists of a service function).
 */
public interface DataType {
}
