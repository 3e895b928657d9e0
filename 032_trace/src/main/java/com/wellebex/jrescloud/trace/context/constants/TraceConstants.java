/*
 * Collects configuration keys, default values and fixed strings used by the trace module. The
 * "rpc.trace" keys name properties, while the remaining constants hold default numbers, channel
 * names and marker strings.
 */
package com.wellebex.jrescloud.trace.context.constants;

public class TraceConstants {

    public static final String SPAN_START = "0";

    public static final String SPAN_ASYN_LINK = "-";

    public static final String SPAN_DEPTH_LINK = ".";

    /**
     * A shared zero-length array, safe to reuse because an empty array has no contents to change.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final String BLANK = "";
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    /**
     * Holds one of the TRACE_CHANNEL values; each has a matching channel name below with "Channel"
     * appended.
     */
    public static final String TRACE_CONFIG = "rpc.trace.type";

    public static final String TRACE_CHANNEL_PROTO = "protobuf";

    public static final String TRACE_CHANNEL_JSON  = "json";

    public static final String TRACE_CHANNEL_PROTO_JSON = "protobufandjson";

    public static final String TRACE_PROTO_CHANNEL = "protobufChannel";

    public static final String TRACE_JSON_CHANNEL  = "jsonChannel";

    public static final String TRACE_PROTO_JSON_CHANNEL = "protobufandjsonChannel";

    public static final String TRACE_LOGGER = "com.wellebex.jrescloud.common.log.trace.Trace";

    public static final String PROCESSOR_NAME = "localProcessor";
    //线程池配置
    public static final String TRACE_POOL_SIZE = "rpc.trace.task.poolsize";
    public static final String TRACE_QUEUE_SIZE = "rpc.trace.queuesize";
    public static final String TRACE_DISCARD_IF_FULL = "rpc.trace.queuefull.discard";

    public static final String CURRENT_TRACE_KEY = "trace.currentTrace";

    public static final String CURRENT_OPEN_TRACE_ID_KEY = "open.trace.id";

    public static final String TRACE_UTIL_ERROR_MSG = "链路日志使用方式不正确. 当前节点存在其他没有正确结束的链路.";
    public static final String TRACE_UTIL_ERROR_CODE = "2147483647";//使用Integer.max

    public static final String UTF8_STR = "utf-8";

    public static final String CHARSET_CONFIG = "rpc.protocol.charset";

    /**
     * Fallback values when the pool size or queue size properties are unset.
     */
    public static final int DEFAULT_POOL_SIZE = 50;

    public static final int DEFAULT_QUEUE_SIZE = 1000;

    public static final String PROCESSOR_PREFIX = "traceProcessor";

    public static final int DEFAULT_PRODUCER_NO = 1;//kafka生产者池尺寸
    /**
     * 16384 is 16 KiB.
     */
    public static final int DEFAULT_BATCH_SIZE = 16384;//发送缓冲区
    public static final int DEFAULT_LINGER_MS = 0;
    public static final int DEFAULT_BLOCK_MS = 5000;
    public static final int DEFAULT_RETRIES = 0;
    public static final int DEFAULT_TIME_OUT = 30000;
    /**
     * 33554432 is 32 MiB.
     */
    public static final long DEFAULT_BUFFER_MEMORY = 33554432;
    public static final String DEFAULT_ACK = "0";
    /**
     * Prefix for properties that are passed on to the Kafka producer.
     */
    public static final String TRACE_KAFKA_PREFIX = "rpc.trace.kafka.props";

    public static final String HS_TRACE_KEY = "hs.trace";

    public static final String HS_SPAN_KEY = "hs.span";

    //用于标记远程调用中否是在trace上下文中
    public static final String TRACE_FLAG = "traceFlag";
}
