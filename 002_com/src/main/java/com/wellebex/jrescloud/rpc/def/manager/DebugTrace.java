package com.wellebex.jrescloud.rpc.def.manager;

import lombok.Data;

/**
 * One captured call of a debugged function.
 */
@Data
public class DebugTrace {

    private String traceId;

    private byte type;

    private long timestamp;

    private String functionId;

    private String api;

    private String returnCode;

    private String value;

    private String event;
}
