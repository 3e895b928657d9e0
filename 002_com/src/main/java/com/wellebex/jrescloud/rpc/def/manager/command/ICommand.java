/*
 * Contract for a named management command run with a parameter map.
 */
package com.wellebex.jrescloud.rpc.def.manager.command;

import java.util.Map;

public interface ICommand<T>{
	public String getName();
	public String getDescription();
	public T execute(Map<String,Object> params);
}
