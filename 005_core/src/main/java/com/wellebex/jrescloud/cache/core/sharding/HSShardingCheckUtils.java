/*
 * Checks the arguments for building a sharding cache and throws a RuntimeException, whose message
 * names HSShardingCacheUtils.getCache, when the name or the rule algorithm is missing.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.wellebex.jrescloud.cache.api.RuleAlgorithm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 分片算法校验工具类
 *
 */
public class HSShardingCheckUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(HSShardingCheckUtils.class);

    /**
     * 分片算法校验
     *
     * @param name
     * @param ruleAlgorithm
     */
    public static void checkNameAndRuleAlgorithm(String name, RuleAlgorithm ruleAlgorithm) {
        // 校验name
        if (StringUtils.isEmpty(name)) {
            // Spring's isEmpty is true only for null or an empty string, so a name made only of
            // spaces passes.
            RuntimeException runtimeException =
                    new RuntimeException("HSShardingCacheUtils.getCache(String name,RuleAlgorithm ruleAlgorithm)方法name不能为空");
            throw runtimeException;
        }
        // 校验分片算法
        if (ObjectUtils.isEmpty(ruleAlgorithm)) {
            // A null algorithm fails here; because the name is checked first, the name error wins
            // when both are missing.
            RuntimeException runtimeException =
                    new RuntimeException("HSShardingCacheUtils.getCache(String name,RuleAlgorithm ruleAlgorithm)方法ruleAlgorithm不能为空");
            throw runtimeException;
        }
    }

}
