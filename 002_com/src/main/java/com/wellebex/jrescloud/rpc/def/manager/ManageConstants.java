/*
 * Shared map keys for the parameter maps of the debug and trace commands, plus two fixed JSON
 * replies for the t3 protocol.
 */
package com.wellebex.jrescloud.rpc.def.manager;

public class ManageConstants {
	public static final String KEY_COMMAND_NAME = "commandName";
	public static final String KEY_FUNCTIONID = "functionId";
	public static final String KEY_PARAMS = "params";
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_INFO = "info";
	public static final String KEY_TRACE_ID = "traceId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_API = "api";
	public static final String KEY_VALUE = "value";
	public static final String KEY_RETURN_CODE = "returnCode";
	public static final String KEY_TAG = "tag";
	public static final String KEY_INDEX = "index";
	public static final String KEY_FORMULA = "formula";

	public static final String KEY_EVENT = "event";

	/**
	 * Literal JSON with a title of "error" or "ok" and an info text, matching the KEY_TITLE and
	 * KEY_INFO keys above.
	 */
	public static final String T3_RESULT_FAIL = "{\"title\":\"error\",\"info\":\"执行命令出错\"}";
	public static final String T3_RESULT_SUCCESS = "{\"title\":\"ok\",\"info\":\"执行命令成功\"}";
	
	
}
