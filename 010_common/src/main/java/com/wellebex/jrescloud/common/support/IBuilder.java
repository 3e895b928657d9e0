package com.wellebex.jrescloud.common.support;

/**
 * A builder of T.
 */
public interface IBuilder<T> {

    T build();
}
