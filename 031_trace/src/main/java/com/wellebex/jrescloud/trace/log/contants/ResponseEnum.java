/*
 * Response status codes for trace logs: SUCCESS is "0" and FAIL is "1", read through getResult().
 */
package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 响应状态 枚举
 */
@Deprecated
public enum ResponseEnum {
    // 成功
    SUCCESS("0"),
    // 失败
    FAIL("1");

    private final String result;

    ResponseEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
