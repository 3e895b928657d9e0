/*
 * Each constant carries the lower-case string that getCallType returns. No constant covers the
 * synchronous call, which uses an empty callType.
 */
package com.wellebex.jrescloud.rpc.constant;

/**
 * Call types of a reference ({@code @CloudReference(callType=...)}).
 */
public enum CallTypeEnum {

    FUTURE("future"),

    CALLBACK("callback"),

    ONEWAY("oneway");

    private final String callType;

    CallTypeEnum(String callType) {
        this.callType = callType;
    }

    public String getCallType() {
        return callType;
    }
}
