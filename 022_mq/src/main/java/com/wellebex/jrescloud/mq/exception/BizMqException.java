/*
 * Business-level MQ exception with no extra state. Both constructors forward unchanged to
 * BaseMqException, and the two-argument one has a null cause.
 */
package com.wellebex.jrescloud.mq.exception;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;

public class BizMqException extends BaseMqException {

	private static final long serialVersionUID = 1L;

	public BizMqException(ErrorCode errorCode, String errorMsg) {
		super(errorCode, errorMsg);
	}
	
	public BizMqException(ErrorCode errorCode,Throwable cause,String errorMsg){
		super(errorCode,cause,errorMsg);
	}	

}
