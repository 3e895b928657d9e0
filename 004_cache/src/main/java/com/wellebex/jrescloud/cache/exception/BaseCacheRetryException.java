/*
 * Exception with the same constructor set as BaseCacheException but a separate type.
 * ExceptionFilter throws it for Redis connection failures, so a catch block can tell those
 * failures apart from other cache errors.
 */
package com.wellebex.jrescloud.cache.exception;

import com.wellebex.jrescloud.common.exception.BaseCommonException;

/**
 * Extends the common exception directly rather than BaseCacheException, so a catch of
 * BaseCacheException does not catch it.
 */
public class BaseCacheRetryException extends BaseCommonException{

	private static final long serialVersionUID = -5435219156847198214L;

	public BaseCacheRetryException(int errorCode) {
		super(errorCode+"");
	}

	public BaseCacheRetryException(int errorCode, Throwable cause) {
		super(errorCode+"", cause);
	}

	public BaseCacheRetryException(int errorCode, String... msg) {
		super(errorCode+"", msg);
	}

	public BaseCacheRetryException(int errorCode, Throwable cause, String... msg) {
		super(errorCode+"", cause, msg);
	}

	public BaseCacheRetryException(String errorCode) {
		super(errorCode);
	}

	public BaseCacheRetryException(String errorCode, String... msg) {
		super(errorCode, msg);
	}

	public BaseCacheRetryException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public BaseCacheRetryException(String errorCode, Throwable cause, String... msg) {
		super(errorCode, cause, msg);
	}
}
