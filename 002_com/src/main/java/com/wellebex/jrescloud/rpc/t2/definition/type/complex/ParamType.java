package com.wellebex.jrescloud.rpc.t2.definition.type.complex;

import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;
import com.wellebex.jrescloud.rpc.t2.definition.type.DataType;

import java.util.Collections;
import java.util.List;

/**
 * A non-primitive type. For the request and response of a service function its sub-types are the
 * function's parameters (request) or its single return value (response); for any other complex type
 * the list is empty.
 */
public class ParamType implements DataType {

	private final List<Parameter> subTypes;

	public ParamType(List<Parameter> subTypes) {
		this.subTypes = subTypes == null ? Collections.<Parameter>emptyList() : subTypes;
	}

	public List<Parameter> getSubTypes() {
		return subTypes;
	}
}
