/*
 * Cache exception for Redis hash errors; its message is passed up as the error code, with an
 * optional cause.
 */
package com.wellebex.jrescloud.cache.exception;

/**
 * redis hash相关异常
 */
public class RedisHashException extends BaseCacheException {

	private static final long serialVersionUID = -8040964553491203562L;

	public RedisHashException(String msg, Throwable e) {
		super(msg, e);
	}

	public RedisHashException(String msg) {
		super(msg);
	}

}
