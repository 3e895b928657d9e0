/*
 * Lists signing algorithms, with HS256 as the only constant.
 */
package com.wellebex.jrescloud.common.jwt.constant;

/**
 * @Description: 算法
 */
public enum AlgorithmTypeEnum {
    /**
     * HS256
     */
    HS256;

    AlgorithmTypeEnum() {
    }
}
