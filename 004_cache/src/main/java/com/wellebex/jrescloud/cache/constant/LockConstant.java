/*
 * Key prefix and marker value for lock entries; the prefix is followed by the lock key.
 */
package com.wellebex.jrescloud.cache.constant;

public class LockConstant {
    public static final String COUNTER_LOCK_PREFIX = "lock."; //后面跟随lockKey
    public static final String COUNTER_LOCK_VALUE = "distributedLock"; //value值
}
