/*
 * Direction in which a value is truncated: LEFT or RIGHT.
 */
package com.wellebex.jrescloud.common.constants;

public enum TruncateTypeEnum {

    //从左往右
    LEFT,
    //从右往左
    RIGHT;
}
