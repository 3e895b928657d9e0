/*
 * Defines the base MQ exception. It combines a supplied ErrorCode and a detail message into two
 * things: the exception message, and a private copy of the error code that carries that same
 * message.
 */
package com.wellebex.jrescloud.mq.exception;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;
import com.wellebex.jrescloud.middleware.exception.exceptions.MiddlewareBaseException;

import org.springframework.beans.DirectFieldAccessor;

public class BaseMqException extends MiddlewareBaseException {

	/**序列化号*/
	private static final long serialVersionUID = -9143524819384283473L;
	
	public BaseMqException(ErrorCode errorCode,Throwable cause,String errorMsg){
		// The superclass message comes from a fresh ErrorCode built from the caller's system,
		// module, raw code and message, formatted with errorMsg.
		super(ErrorCode.builder().sysCode(errorCode.getSysCode()).moduleCode(errorCode.getModuleCode()).errorCode(rawCode(errorCode))
				.errorMsg(errorCode.getErrorMsg()).build().getFormatResultMsg(errorMsg), cause);
		// A second fresh copy is built so the setErrorMsg below never mutates the ErrorCode passed
		// in, which callers may share.
		ErrorCode ec=ErrorCode.builder().sysCode(errorCode.getSysCode()).moduleCode(errorCode.getModuleCode()).errorCode(rawCode(errorCode))
				.errorMsg(errorCode.getErrorMsg()).build();
		ec.setErrorMsg(super.getMessage());
		super.setErrorCode(ec);
	}	
	
	public BaseMqException(ErrorCode errorCode,String errorMsg){
		this(errorCode,null,errorMsg);
	}	

	/** the errorCode field itself: ErrorCode.getErrorCode() returns the composed code as text */
	private static Integer rawCode(ErrorCode errorCode) {
		// Reads the field directly, bypassing its getter, and casts it to Integer.
		return (Integer) new DirectFieldAccessor(errorCode).getPropertyValue("errorCode");
	}
	
}
