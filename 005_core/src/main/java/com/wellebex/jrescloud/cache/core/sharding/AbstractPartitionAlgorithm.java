/*
 * Base for custom sharding algorithms that adds Serializable to RuleAlgorithm; getPartitionNum
 * returns -1 unless a subclass overrides it.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.wellebex.jrescloud.cache.api.RuleAlgorithm;

import java.io.Serializable;

/**
 * 扩展自定义分片算法，需要继承该类
 */
public abstract class AbstractPartitionAlgorithm implements RuleAlgorithm, Serializable {

    public int getPartitionNum(){
        return -1;
    }

}
