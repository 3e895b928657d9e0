/*
 * Dispatches management commands by name and protocol to ICommand instances that are registered
 * lazily on first use. All commands live in one map keyed by their getName value. execute looks up
 * commandName + "_" + protocol, so registered names must carry that suffix. An unknown t3 command
 * gets a JSON error string, and an unknown t2 command gets the T2 failure result. addTrace packs
 * trace data into a parameter map and runs the t3 addTrace command.
 */
package com.wellebex.jrescloud.rpc.def.manager.command;

import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.ManageConstants;
import com.wellebex.jrescloud.rpc.def.manager.command.t2.T2CommandUtils;
import com.wellebex.jrescloud.rpc.def.manager.command.t3.AddTraceCommand;
import com.wellebex.jrescloud.rpc.def.manager.command.t3.ClearTraceCommand;
import com.wellebex.jrescloud.rpc.def.manager.command.t3.DebugOffCommand;
import com.wellebex.jrescloud.rpc.def.manager.command.t3.DebugOnCommand;
import com.wellebex.jrescloud.rpc.def.manager.command.t3.GetTraceCommand;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
	private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);

	/**
	 * Volatile, so the unsynchronized checks in execute and addTrace see the flag once init has
	 * filled the map; init is synchronized and checks the flag again.
	 */
	private static volatile boolean isInit = false;
	private static final String PROTOCOL_T2 = "t2";
	private static final String PROTOCOL_T3 = "t3";
	private static Map<String, ICommand<?>> commands = new HashMap<String, ICommand<?>>();
	private static final String JSON_ERROR = "{\"title\":\"error\",\"info\":\"未知异常\"}";
	
	private synchronized static void init() {
		if (isInit) {
			return;
		}

		ICommand<String> debugOnCommand = new DebugOnCommand();
		ICommand<String> debugOffCommand = new DebugOffCommand();
		ICommand<String> addTraceCommand = new AddTraceCommand();
		ICommand<String> getTraceCommand = new GetTraceCommand();
		ICommand<String> clearTraceCommand = new ClearTraceCommand();

		commands.put(debugOnCommand.getName(), debugOnCommand);
		commands.put(debugOffCommand.getName(), debugOffCommand);
		commands.put(addTraceCommand.getName(), addTraceCommand);
		commands.put(getTraceCommand.getName(), getTraceCommand);
		commands.put(clearTraceCommand.getName(), clearTraceCommand);

		// These t2 classes share simple names with the t3 classes imported above, so they are
		// written with full names. Each one keeps its own entry only if its getName value differs,
		// because put replaces an entry that has an equal key.
		ICommand<?>[] t2Commands = { new com.wellebex.jrescloud.rpc.def.manager.command.t2.DebugOnCommand(),
				new com.wellebex.jrescloud.rpc.def.manager.command.t2.DebugOffCommand(),
				new com.wellebex.jrescloud.rpc.def.manager.command.t2.AddTraceCommand(),
				new com.wellebex.jrescloud.rpc.def.manager.command.t2.GetTraceCommand(),
				new com.wellebex.jrescloud.rpc.def.manager.command.t2.ClearTraceCommand() };
		for (ICommand<?> t2Command : t2Commands) {
			commands.put(t2Command.getName(), t2Command);
		}

		// Set last, so a caller that reads true finds every put already done.
		isInit = true;
	}

	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public static Object execute(String commandName,String protocol,Map<String,Object> params) {
		if (!isInit){
			init();
		}
		ICommand<?> command = commands.get(commandName+"_"+protocol);
		if(null == command && PROTOCOL_T3.equals(protocol)){
			Map<String,String> res = new HashMap<String, String>();
			res.put(ManageConstants.KEY_TITLE, "error");
			res.put(ManageConstants.KEY_INFO, "不支持此命令");
			String json =  JSON_ERROR;
			try {
				json = JsonUtils.getObjectMapper().writeValueAsString(res);
			} catch (Exception e){
				logger.debug(e.getMessage(), e);
			}
			return json;
		}
		if(null == command && PROTOCOL_T2.equals(protocol)){
			return T2CommandUtils.getResultFail();
		}
		return command.execute(params);
	}
	
	public static boolean addTrace(String type, String api, String returnCode, Object value){
		if(!isInit){
			init();
		}
		
		// Both type and api must be non-empty; otherwise nothing is recorded and false is
		// returned.
		if(!StringUtils.isEmpty(type)&&!StringUtils.isEmpty(api)){
			ICommand<?> command = commands.get("addTrace_" + PROTOCOL_T3);
			Map<String,Object> other=new HashMap<String, Object>();
			other.put(ManageConstants.KEY_TYPE, type);
			other.put(ManageConstants.KEY_API, api);
			other.put(ManageConstants.KEY_RETURN_CODE, returnCode);
			// The value is stored as a string: null becomes empty, a String is kept as is, other
			// objects become JSON, and a failed serialization also stores empty. Example: a List
			// of 1 and 2 is stored as "[1,2]".
			if(null == value){
				other.put(ManageConstants.KEY_VALUE, "");
			}else if(value.getClass().isPrimitive()){
				other.put(ManageConstants.KEY_VALUE, String.valueOf(value));
			}else if(value instanceof String){
				other.put(ManageConstants.KEY_VALUE, String.valueOf(value));
			}else{
				try {
					String val = JsonUtils.getObjectMapper().writeValueAsString(value);
					other.put(ManageConstants.KEY_VALUE, val);
				} catch (Exception e) {
					other.put(ManageConstants.KEY_VALUE, "");
				}
			}
			// The command's result is ignored, so true only means the command was run.
			command.execute(other);
			return true;
		}
		return false;
	}
	
}
