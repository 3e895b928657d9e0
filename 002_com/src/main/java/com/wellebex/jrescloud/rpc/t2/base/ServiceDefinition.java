package com.wellebex.jrescloud.rpc.t2.base;

import com.wellebex.jrescloud.rpc.t2.definition.parameter.Parameter;

import java.lang.reflect.Method;

import lombok.Getter;
import lombok.Setter;

/**
 * The definition of one service function: its ids, the interface method that serves it, its
 * request (the method parameters) and response (the return value). Built by
 * {@link com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil}.
 */
@Getter
@Setter
public class ServiceDefinition {

	/** The T3 module id; empty when the function is addressed by its function id alone. */
	private String serviceId;
	private String functionId;
	private String desc;
	/** Group, version and path of the exported service (provider side). */
	private String group;
	private String version;
	private String path;
	/** The partition the function is routed by (partition routing); null for none. */
	private String partition;
	private Method serviceMethod;
	private Parameter request;
	private Parameter response;
	/** The provider answers later through the call's AsyncFuture. */
	private boolean async;
	/** Request and response travel as raw packed bytes (PassThroughObj). */
	private boolean passThrough;
	/** The response type is an IRpcResultDTO: errors are returned inside it. */
	private boolean resultDTO;
}
