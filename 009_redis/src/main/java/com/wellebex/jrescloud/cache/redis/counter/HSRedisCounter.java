/*
 * Implements Redis counters for long and double values. Each public overload fills in default
 * arguments and ends in a four-argument counter, which rejects "multi" mode and passes the single
 * redisTemplate to a private helper. The helper prefixes the key and, inside one RedisCallback,
 * either creates the key with the initial value or increments it by delta, taking one of three
 * paths chosen by the expiry. Exceptions go to ExceptionFilter.checkException; if that returns,
 * they are logged and the caller gets -1.
 */
package com.wellebex.jrescloud.cache.redis.counter;

import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.SafeEncoder;

/**
 * 基于redis的计数器
 */
public class HSRedisCounter implements HSCounter {

    private static final Logger LOGGER = LoggerFactory.getLogger(HSRedisCounter.class);

    protected RedisTemplate<?, ?> redisTemplate;

    protected RedisTemplate<?, ?>[] redisTemplates;


    /**
     * Steers every counter call: "multi" (any case) throws, "cluster" uses separate setNX and
     * expire commands, and any other value, null included, uses one SET NX EX command.
     */
    private String mode;

    private static final String CLUSTER = "cluster";

    public HSRedisCounter(RedisTemplate<?, ?> redisTemplate, String mode) {
        this.redisTemplate = redisTemplate;
        this.mode = mode;
    }

    public HSRedisCounter(RedisTemplate<?, ?>[] redisTemplates, String mode) {
        this.redisTemplates = redisTemplates;
        this.mode = mode;
    }

    @Override
    public long counter(String key) {
        // Uses delta 1, initial 1 and expiry 0, so the first call returns 1 and each later call
        // adds 1.
        return counter(key, 1);
    }

    @Override
    public long counter(String key, long delta) {
        return counter(key, delta, 1);
    }

    @Override
    public long counter(String key, long delta, long initial) {
        return counter(key, delta, initial, 0L);
    }

    @Override
    public long counter(final String key, final long delta, final long initial, final long expiry) {
        // The check runs before any Redis access, so nothing is written when the mode is rejected.
        if ("multi".equalsIgnoreCase(mode)) {
            RuntimeException exception =  new BaseCacheException(2200, new String[]{"多写模式不支持非覆盖操作!"});
            throw exception;
        }
        return counterIn(redisTemplate, key, delta, initial, expiry);
    }


    /**
     * Returns the stored value after the operation. A newly created key returns initial, not
     * initial plus delta: with initial 10 and delta 5, the first call gives 10 and the second gives
     * 15. For expiry, 0 never sets a TTL and a positive value sets one in seconds when the key is
     * created. A negative value only increments a key that already exists; otherwise it returns 0
     * and does not create the key.
     */
    private long counterIn(RedisTemplate<?, ?> redis, final String key, final long delta, final long initial, final long expiry) {
        final String keyStr = ValueFilter.prefixKey(key);
        // The callback returns a Long on every shown path, and the cast unboxes that value for the
        // long return type.
        return (long) redis.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    long result = 0;
                    if (expiry == 0) {
                        // The initial value is stored as decimal text, such as "10", so that a
                        // later INCRBY can parse it as an integer.
                        if (connection.setNX(keyStr.getBytes(), (initial + "").getBytes())) {
                            result = initial;
                        } else {
                            result = connection.incrBy(keyStr.getBytes(), delta);
                        }
                    } else if (expiry > 0) {//有过期时间
                        if (CLUSTER.equalsIgnoreCase(mode)) {
                            //key 不存在才设置值
                            if (connection.setNX(keyStr.getBytes(), (initial + "").getBytes())) {
                                result = initial;
                                //设置过期时间
                                connection.expire(keyStr.getBytes(), expiry);
                            } else {//自加
                                result = connection.incrBy(keyStr.getBytes(), delta);
                                // Redis returns -1 for a key that exists with no TTL and -2 for a
                                // missing key. Only -1 triggers expire, so an existing TTL is not
                                // renewed: a 60-second key with 10 seconds left still has 10
                                // seconds after this increment.
                                long ttl = connection.ttl(keyStr.getBytes());
                                if (ttl == -1L) {//未设置过期时间时补设
                                    connection.expire(keyStr.getBytes(), expiry);
                                }
                            }

                        } else {
                            // One SET with NX and EX both creates the key and sets its TTL in a
                            // single command. Redis replies nil when NX finds the key already
                            // present, and that reply arrives here as null.
                            Object execute = connection.execute("set", keyStr.getBytes(), (initial + "").getBytes(), SafeEncoder.encode("NX"), SafeEncoder.encode("EX"), Protocol.toByteArray(expiry));
                            if (execute == null) {//key 已存在则自加
                                result = connection.incrBy(keyStr.getBytes(), delta);
                            } else {//set 成功
                                result = initial;
                            }
                        }

                    } else {
                        if (connection.exists(keyStr.getBytes())) {
                            result = connection.incrBy(keyStr.getBytes(), delta);

                        }
                    }
                    return result;
                } catch (Exception e) {
                    // Only exceptions that checkException lets through reach the log, and the
                    // caller then receives -1.
                    ExceptionFilter.checkException(e);
                    LOGGER.error("HSRedisCounter: ", e);
                    return -1L;
                }
            }
        });
    }

    @Override
    public double counter(final String key, final double delta, final double initial, final long expiry) {
        if ("multi".equalsIgnoreCase(mode)) {
            RuntimeException exception =  new BaseCacheException(2200, new String[]{"多写模式不支持非覆盖操作!"});
            throw exception;
        }
        return counterInD(redisTemplate, key, delta, initial, expiry);
    }


    /**
     * Works like counterIn but applies INCRBYFLOAT through incrBy(byte[], double). It returns the
     * same results: initial on creation, the increased value afterwards, and 0 when a negative
     * expiry finds no key.
     */
    private double counterInD(RedisTemplate<?, ?> redis, final String key, final double delta, final double initial, final long expiry) {
        final String keyStr = ValueFilter.prefixKey(key);
        return (double) redis.execute(new RedisCallback<Double>() {
            @Override
            public Double doInRedis(RedisConnection connection) throws DataAccessException {
                try {
                    double result = 0;
                    if (expiry == 0) {
                        // Java formats doubles with a decimal point, so 1.0 is stored as "1.0".
                        // Integer INCRBY, used by the long counter methods, rejects that text, so
                        // one key should be used with only one numeric type.
                        if (connection.setNX(keyStr.getBytes(), (initial + "").getBytes())) {
                            result = initial;
                        } else {
                            result = connection.incrBy(keyStr.getBytes(), delta);
                        }
                    } else if (expiry > 0) {//有过期时间
                        if (CLUSTER.equalsIgnoreCase(mode)) {
                            //key 不存在才设置值
                            if (connection.setNX(keyStr.getBytes(), (initial + "").getBytes())) {
                                result = initial;
                                //设置过期时间
                                connection.expire(keyStr.getBytes(), expiry);
                            } else {//自加
                                // With delta 0.5 on a stored "1.0", INCRBYFLOAT writes back and
                                // returns 1.5.
                                result = connection.incrBy(keyStr.getBytes(), delta);
                                long ttl = connection.ttl(keyStr.getBytes());
                                if (ttl == -1L) {//未设置过期时间时补设
                                    connection.expire(keyStr.getBytes(), expiry);
                                }
                            }

                        } else {
                            Object execute = connection.execute("set", keyStr.getBytes(), (initial + "").getBytes(), SafeEncoder.encode("NX"), SafeEncoder.encode("EX"), Protocol.toByteArray(expiry));
                            if (execute == null) {//key 已存在则自加
                                result = connection.incrBy(keyStr.getBytes(), delta);
                            } else {//set 成功
                                result = initial;
                            }
                        }


                    } else {
                        if (connection.exists(keyStr.getBytes())) {
                            result = connection.incrBy(keyStr.getBytes(), delta);
                        }
                    }
                    return result;
                } catch (Exception e) {
                    ExceptionFilter.checkException(e);
                    LOGGER.error("HSRedisCounter: ", e);
                    // Failure is reported as -1.0, which mirrors the long variant's -1.
                    return -1.0;
                }
            }
        });
    }

    @Override
    public double counter(String key, double delta) {
        // Uses initial 1.0 and expiry 0, so the first call returns 1.0 whatever delta is, and each
        // later call adds delta.
        return counter(key, delta, 1.0);
    }

    @Override
    public double counter(String key, double delta, double initial) {
        // An expiry of 0 takes the path that never sets a TTL, so keys created through these
        // overloads never expire.
        return counter(key, delta, initial, 0L);
    }
}
