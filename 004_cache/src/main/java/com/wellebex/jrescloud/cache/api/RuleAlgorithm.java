package com.wellebex.jrescloud.cache.api;

/**
 * 路由策略
 *
 */
public interface RuleAlgorithm {
    /**
     * 初始化
     */
    public void init(int size);


    /**
     * 计算桶下标
     * @param hashKey
     * @return
     */
    public Integer calculate(String hashKey);

}
