package com.wellebex.jrescloud.trace.context.constants;

/**
 * Trace output channel chosen by rpc.trace.type: json, protobufandjson (JSONPROTO) or protobuf.
 */
public enum ChannelType {
    JSON,
    JSONPROTO,
    PROTOBUF
}
