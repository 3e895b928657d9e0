/*
 * Maps a caught exception to what callers see. ClassCastException, NullPointerException,
 * IndexOutOfBoundsException and cache exceptions pass through as they are. Redis connection
 * failures become retryable errors with code 2200, and other runtime errors become cache errors
 * with the same code.
 */
package com.wellebex.jrescloud.cache.util;

import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.exception.BaseCacheRetryException;

import org.springframework.data.redis.RedisConnectionFailureException;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * cache异常过滤
 */
public class ExceptionFilter {
    /**
     * Checked exceptions match no branch, so the method returns normally for them and the caller
     * must handle them.
     */
    public static void checkException(Exception e) {
        if (e instanceof RuntimeException) {
            if (e instanceof ClassCastException || e instanceof NullPointerException
                    || e instanceof IndexOutOfBoundsException || e instanceof BaseCacheException
                    || e instanceof IndexOutOfBoundsException) {
                throw (RuntimeException) e;
            }
            else if (e instanceof RedisConnectionFailureException
                    || e instanceof JedisConnectionException) {
                throw new BaseCacheRetryException(2200, e);
            }
            else {
                throw new BaseCacheException(2200, e);
            }

        }
    }
}
