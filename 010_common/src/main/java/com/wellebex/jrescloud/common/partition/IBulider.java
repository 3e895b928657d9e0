package com.wellebex.jrescloud.common.partition;

/**
 * 构造器
 */
public interface IBulider<T> {

    /**
     * 构造实例
     * @return
     */
    public T build();
}
