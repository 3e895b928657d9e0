package com.wellebex.jrescloud.common.support;

/**
 * 构造器
 */
public interface IBuilder<T> {

    /**
     * 构造实例
     * @return
     */
    public T build();
}
