/*
 * Cache-layer exception that carries an error code, with constructors taking the code as an int or
 * a String and, optionally, a cause and message arguments.
 */
package com.wellebex.jrescloud.cache.exception;

import com.wellebex.jrescloud.common.exception.BaseCommonException;

/**
 * 缓存异常
 */
public class BaseCacheException extends BaseCommonException{

	private static final long serialVersionUID = 2054704970162308910L;

	/**
	 * Integer codes are stored in their decimal string form, so code 2200 becomes "2200", the same
	 * as passing it to the String constructors.
	 */
	public BaseCacheException(int errorCode) {
		super(errorCode+"");
	}

	public BaseCacheException(int errorCode, Throwable cause) {
		super(errorCode+"", cause);
	}

	public BaseCacheException(int errorCode, String... msg) {
		super(errorCode+"", msg);
	}

	public BaseCacheException(int errorCode, Throwable cause, String... msg) {
		super(errorCode+"", cause, msg);
	}

	public BaseCacheException(String errorCode) {
		super(errorCode);
	}

	public BaseCacheException(String errorCode, String... msg) {
		super(errorCode, msg);
	}

	public BaseCacheException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public BaseCacheException(String errorCode, Throwable cause, String... msg) {
		super(errorCode, cause, msg);
	}

}
