/*
 * Declares string-keyed counters in long and double forms, with optional initial value and expiry
 * seconds. counter("k", 1) binds to the long overload.
 */
package com.wellebex.jrescloud.cache.api;

public interface HSCounter {

    public long counter(String key);

    public long counter(String key, long delta);

    public long counter(String key, long delta, long initValue);

    public long counter(String key, long delta, long initValue, long seconds);

    public double counter(String key, double delta);

    public double counter(String key, double delta, double initValue);

    public double counter(String key, double delta, double initValue, long seconds);

}
