/*
 * Runtime exception that carries a string code and message, plus a public static mutable set of
 * names shared across the JVM.
 */
package com.wellebex.jrescloud.mq.exception;

import java.util.HashSet;
import java.util.Set;

public class TaException extends RuntimeException {
	private static final long serialVersionUID = -8573567560259146451L;
	
	public static final Set<String> tayf2bApps = new HashSet<String>();
	//错误码
    private String errorCode;

    //错误信息
    private String errorInfo;
    
	public String getCode() {
		return errorCode;
	}
	/**
	 * Sets errorCode despite the getter and setter being named code.
	 */
	public void setCode(String code) {
		this.errorCode = code;
	}
	public TaException(String code, String msg) {
        super(msg);
        this.errorCode = code;
        this.errorInfo = msg;
    }
	public String getErrorInfo() {
		return errorInfo;
	}
	/**
	 * Changes only errorInfo, while getMessage() keeps the constructor's message.
	 */
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	/**
	 * Leaves both the code and errorInfo null.
	 */
	public TaException() {
		super();
	}
	
}
