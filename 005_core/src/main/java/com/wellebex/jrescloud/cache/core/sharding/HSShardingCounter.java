/*
 * Routes whole-number and floating-point counter updates to one of several backing counters,
 * chosen per key. Overloads that fill in defaults funnel into the two four-argument counter
 * methods. Those prefix the key with ValueFilter.prefixKey, pick the shard through
 * getShardingCounter and pass the original key on. ruleAlgorithm must be set before the first
 * call.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.api.RuleAlgorithm;
import com.wellebex.jrescloud.cache.core.HSCacheUtils;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSShardingCounter implements HSCounter {
    private static final Logger LOGGER = LoggerFactory.getLogger(com.wellebex.jrescloud.cache.core.sharding.HSShardingCounter.class);

    private RuleAlgorithm ruleAlgorithm;
    private Map <Integer, String> redisHashMap = new HashMap <>();

    public HSShardingCounter(RuleAlgorithm ruleAlgorithm, Map <Integer, String> redisHashMap) {
        this.ruleAlgorithm = ruleAlgorithm;
        this.redisHashMap = redisHashMap;
    }

    /**
     * ruleAlgorithm stays null after this constructor until setRuleAlgorithm is called.
     */
    public HSShardingCounter(Map <Integer, String> redisHashMap) {
        this.ruleAlgorithm = ruleAlgorithm;
        this.redisHashMap = redisHashMap;
    }

    public RuleAlgorithm getRuleAlgorithm() {
        return ruleAlgorithm;
    }

    public void setRuleAlgorithm(RuleAlgorithm ruleAlgorithm) {
        this.ruleAlgorithm = ruleAlgorithm;
    }


    @Override
    public long counter(String key) {
        // The defaults fill in step by step: delta 1, then initial 1, then expiry 0. For example,
        // counter("k") becomes counter("k", 1, 1, 0).
        return counter(key, 1);
    }

    @Override
    public long counter(String key, long delta) {
        return counter(key, delta, 1);
    }

    @Override
    public long counter(String key, long delta, long initial) {
        return counter(key, delta, initial, 0);
    }

    @Override
    public long counter(String key, long delta, long initial, long expiry) {
        String keyStr = ValueFilter.prefixKey(key);
        // The prefixed key only picks the shard. The delegate gets key as passed, with delta,
        // initial and expiry unchanged.
        return getShardingCounter(keyStr).counter(key, delta, initial, expiry);
    }

    @Override
    public double counter(String key, double delta, double initial, long expiry) {
        String keyStr = ValueFilter.prefixKey(key);
        return getShardingCounter(keyStr).counter(key, delta, initial, expiry);
    }

    @Override
    public double counter(String key, double delta) {
        // Because delta is a double, the literal 1 widens to a double. The call resolves to the
        // double overload, not to the long counter.
        return counter(key, delta, 1);
    }

    @Override
    public double counter(String key, double delta, double initial) {
        // The int literal 0 widens to long for expiry, so this call lands on the double
        // four-argument counter.
        return counter(key, delta, initial, 0);
    }

    /**
     * Gets the shard number from ruleAlgorithm, the cache name from redisHashMap, and then that
     * named cache's counter from HSCacheUtils. Any failure is logged at error level with its stack
     * trace and rethrown wrapped in a RuntimeException.
     */
    public HSCounter getShardingCounter(String shardingKey) {
        try {
            int h = ruleAlgorithm.calculate(shardingKey);
            return HSCacheUtils.get(redisHashMap.get(h)).getCache().getCounter();
        } catch (Exception e) {
            LOGGER.error("获取分片counter失败", e);
            throw new RuntimeException(e);
        }
    }
}
