/*
 * Static helpers that drive a per-thread trace context through three kinds of traced work: a local
 * root trace (beginLogTrace/endLogTrace), an inbound server call (inStartLogTrace/inEndLogTrace)
 * and an outbound client call (outStartLogTrace/outEndLogTrace). Each start method initializes the
 * calling thread's context with a trace id and parent span id, creates an entry or exit span, and
 * turns it into a TraceLogInfo through constructTraceLogInfo. Each matching end method first
 * checks that the context still holds a span with the same ids, then fills in results and finishes
 * it, so a start and its end must run in order on one thread. The rest covers id generation, hex
 * conversion, JSON rendering of messages and exceptions, and resolving charset, protocol and span
 * type from arguments or configuration.
 */
package com.wellebex.jrescloud.trace.util;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.RandomUtils;
import com.wellebex.jrescloud.common.util.UUID;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Holds only static constants; all per-thread state lives in the two trace context classes it
 * calls.
 */
@Deprecated
public class TraceUtils {

    // 十六进制ID转换使用的长度.
    private static final int LEN_SIXTEEN = 16;
    /**
     * Longest hex string hexToLong accepts; only its last LEN_SIXTEEN digits are parsed.
     */
    private static final int LEN_THIRTY_TWO = 32;


    /**
     * 获取自定义链路内容.
     * <p>
     * 包括TraceId,SpanId,ServerName信息
     * </p>
     *
     * @return TraceLogInfo 需要设置LogTrace信息.
     */
    public static TraceLogInfo getCustomAsyncTrace() {

        // All four values come from the calling thread's context, so this must run on the thread
        // whose trace should become the parent of the new id.
        String traceid = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getTraceid();
        String parentSpanid = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getParentSpanid();
        EntrySpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getEntrySpan();
        com.wellebex.jrescloud.trace.context.trace.TraceContext.CrossThread crossThread = com.wellebex.jrescloud.trace.context.trace.TraceContext.get()
                .getCrossThread();

        // Without both a trace id and a parent span id there is no trace to continue, and the
        // caller gets null rather than a partial record.
        if (null == traceid || traceid.isEmpty()
                || parentSpanid == null || parentSpanid.isEmpty()) {
            return null;
        }

        TraceLogInfo info = new TraceLogInfo();
        info.setTraceId(traceid);
        StringBuilder newSpanid = new StringBuilder(parentSpanid);
        // Cross-thread ids insert "-" and the span count before the dot. For example, parent "0.1"
        // with the count at 3 gives "0.1-3.3"; without cross-thread it gives "0.1.3". The count is
        // read once, since each read advances it.
        int spanCount = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getSpanCount();
        if (null != crossThread && crossThread.isCrossThread()) {
            newSpanid.append("-");
            newSpanid.append(spanCount);
        }
        newSpanid.append(".");
        newSpanid.append(spanCount);

        info.setSpanId(newSpanid.toString());

        // The server name prefers the cross-thread function, falls back to the entry span's server
        // name, and stays null when neither is available.
        String function = null;
        if (null != crossThread) {
            function = crossThread.getFunction();
        }

        if ((null == function || function.isEmpty()) && null != span) {
            function = span.getServerName();
        }

        info.setServerName(function);

        return info;
    }

    /**
     * 设置自定义链路内容.
     *
     * @param trace 需要设置LogTrace信息.
     */
    public static void setThreadLocalTrace(TraceLogInfo trace) {

        // A null trace is ignored and leaves the thread's context as it was.
        if (null != trace) {
            // The fourth argument is the flag that the two-argument overload exposes as
            // autoClearContext; here it is always false.
            com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(
                    trace.getTraceId(),
                    trace.getSpanId(),
                    true,
                    false,
                    trace.getServerName()
            );

            // Also stores the record under "trace.currentTrace", so getCurrentTrace on this thread
            // returns it.
            TraceContext.getContext().set("trace.currentTrace", trace);
        }
    }


    /**
     * 设置自定义链路内容.
     *
     * @param trace            需要设置LogTrace信息.
     * @param autoClearContext 是否自动清理上下文内容.
     */
    public static void setThreadLocalTrace(TraceLogInfo trace, boolean autoClearContext) {

        // Unlike the one-argument overload, this does not store the record under
        // "trace.currentTrace", so getCurrentTrace does not see it.
        if (null != trace) {
            com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(
                    trace.getTraceId(),
                    trace.getSpanId(),
                    true,
                    autoClearContext,
                    trace.getServerName()
            );
        }
    }

    /**
     * 生成链路ID.
     *
     * @return 链路ID
     */
    public static String generatorTraceId() {
        // The id is the UUID text with hyphens removed, followed by the 16 lowercase hex digits of
        // a random long from longToHex.
        StringBuffer buff = new StringBuffer();
        buff.append(UUID.randomUUID().toString().replaceAll("-", ""));
        buff.append(longToHex(RandomUtils.nextLong().longValue()));
        return buff.toString();
    }

    /**
     * begin with simple trace.
     * @param name        节点名称
     * @param serviceName 服务名称
     */
    public static TraceLogInfo beginLogTrace(String name, String serviceName) {
        // Null span type and protocol fall back to PROC_SYNC and to the configured protocol.
        return beginLogTrace(name, serviceName, null, null);
    }


    public static TraceLogInfo beginLogTrace(String name, String serviceName, SpanType spanType, Protocol protocol) {
        // Any context already on this thread is discarded first, so the new entry span is the
        // start of a fresh root trace.
        com.wellebex.jrescloud.trace.context.trace.TraceContext.remove();
        com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(null,null);

        Encode newEncode = resolveCharset();
        SpanType newSpanType = resolveSpanType(spanType);
        EntrySpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().createEntrySpan(newSpanType, serviceName, newEncode);
        span.setDepotid("r0");

        Protocol newProtocol = resolveProtocol(protocol);
        span.setProtocol(newProtocol);

        span.setName(name);

        // No package or extra map is passed, so the SERVER_RECEIVE branch sets no package on the
        // record.
        TraceLogInfo traceInfo = constructTraceLogInfo(span, ModuleType.SERVER_RECEIVE, null, null);
        // Kept under "trace.currentTrace" so getCurrentTrace on this thread can return it.
        TraceContext.getContext().set("trace.currentTrace", traceInfo);
        return traceInfo;
    }

    /**
     * A null record or a blank trace id ends nothing.
     */
    public static void endLogTrace(TraceLogInfo traceInfo, String responseStatus) {
        if (traceInfo == null || StringUtils.isBlank(traceInfo.getTraceId())) {
            return;
        }

        // The context is finished only when the entry span is the only span left; if other spans
        // are still open, the mismatch is written to the syserr log and the context is left in
        // place.
        if (com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getStackSize() == 1) {
            AbstractSpan bottomSpan = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getBottomSpan();
            // If the bottom span belongs to another trace or is not an entry span, the method
            // returns silently without finishing anything.
            if (traceInfo.getTraceId().equals(bottomSpan.getTraceid()) && bottomSpan instanceof EntrySpan) {
                // Only "0" or "1" are copied to the active span's response status; any other value
                // leaves the status unchanged.
                if (StringUtils.isNotBlank(responseStatus) && ("0".equals(responseStatus) || "1".equals(responseStatus))) {
                    com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getActiveSpan().setMessageResponseStatus(responseStatus);
                }
                com.wellebex.jrescloud.trace.context.trace.TraceContext.get().finishIfNoTraceInfo();
                // Removing the context after finishing leaves the thread with no trace state for
                // the next beginLogTrace.
                com.wellebex.jrescloud.trace.context.trace.TraceContext.remove();

            }
        } else {
            String message = "链路日志使用方式不正确. 当前节点存在其他没有正确结束的链路.";
            // The same error number that toJsonException writes, Integer.MAX_VALUE as text.
            String errorNo = "2147483647";
            logSyserr(errorNo, message);
        }

    }

    public static TraceLogInfo outStartLogTrace(TraceLogInfo parent, String spanType, String serverName, String charset) {

        // 新创建的Span类型默认为同步Span
        SpanType newSpanType = SpanType.PROC_SYNC;
        // The span type string is only consulted when there is a parent; with a null parent the
        // exit span is always PROC_SYNC.
        if (parent != null) {
            // The parent's async flag picks the variant, e.g. "4" with an async parent gives
            // MQ_CLIENT_ASYNC and without one MQ_CLIENT_SYNC.
            newSpanType = resolveSpanType(spanType, parent.isInAsyncThread());
        }

        Encode newCharset = resolveCharset(charset);
        // The protocol comes from configuration and the destination is empty.
        return outStartLogTrace(parent, newSpanType, serverName, newCharset, resolveProtocol(), "");
    }

    public static TraceLogInfo outStartLogTrace(TraceLogInfo parent, SpanType spanType, String serverName, Encode charset, Protocol protocol, String destination) {
        SpanType newSpanType = spanType;
        // A null parent starts the context with empty trace and span ids; otherwise the exit span
        // is created under the parent's trace id and span id.
        if (parent == null) {
            com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init("", "");
        } else {
            com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(parent.getTraceId(), parent.getSpanId());
            // For a parent in an async thread the span is created as PROC_ASYN whatever type was
            // passed; its recorded type is changed again below after creation.
            if (parent.isInAsyncThread()) {
                newSpanType = SpanType.PROC_ASYN;
            }
        }

        ExitSpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().createExitSpan(newSpanType, serverName, charset);
        Protocol newProtocol = resolveProtocol(protocol);
        span.setProtocol(newProtocol);
        span.setDepotid("r0");

        // The span's name is the application name; the target service name was handed to
        // createExitSpan.
        span.setName(ConfigUtils.getAppName());
        span.setDestination(destination);
        if (parent != null && parent.isInAsyncThread()) {
            // 如果入口Span是异步Span，那么其第一个出口Span应该是同步Span.
            span.setSpanType(SpanType.PROC_SYNC);
        }

        // CLIENT_SEND sets only the module type, so the returned record has no package.
        return constructTraceLogInfo(span, ModuleType.CLIENT_SEND, null, null);
    }

    public static TraceLogInfo outEndLogTrace(TraceLogInfo start, String depotId, String charset, Object result) {
        Encode encode = resolveCharset(charset);
        // No extra map is passed, so the package holds only what the result itself yields.
        return outEndLogTrace(start, depotId, encode, result, null);
    }

    public static TraceLogInfo outEndLogTrace(TraceLogInfo start, String depotId, Encode charset, Object result, Map<String, String> myPackageExtraMap) {
        // Blank ids mean the start record was never valid, so nothing is finished and null is
        // returned.
        if (start == null || StringUtils.isBlank(start.getTraceId()) || StringUtils.isBlank(start.getSpanId())) {
            return null;
        }

        AbstractSpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getActiveSpan();
        // The active span must be the one created by the matching outStartLogTrace; otherwise the
        // mismatch goes to the syserr log and null is returned with the span left open.
        if (span == null || !span.getTraceid().equals(start.getTraceId()) || !span.getSpanid().equals(start.getSpanId())) {
            String message = "链路日志使用方式不正确. 当前节点存在其他没有正确结束的链路.";
            String errorNo = "2147483647";
            logSyserr(errorNo, message);
            return null;
        }

        // The depot id is lowercased and defaults to "a0", e.g. "R1" becomes "r1" and a blank
        // value becomes "a0".
        String newDepotId = StringUtils.isNotBlank(depotId) ? depotId.toLowerCase() : "a0";
        span.setDepotid(newDepotId);
        span.setEncode(charset);
        // The type is resolved again from the start record's string and its async flag, e.g. "8"
        // with an async start record gives KAFKA_CLIENT_ASYNC.
        SpanType newSpanType = resolveSpanType(start.getSpanType(), start.isInAsyncThread());
        span.setSpanType(newSpanType);
        span.setName(ConfigUtils.getAppName());
        span.setServerName(start.getServerName());

        // The record is built before finishIfNoTraceInfo, so the CLIENT_RECEIVE branch still sets
        // the message on the span before the span is finished.
        TraceLogInfo traceLogInfo = constructTraceLogInfo(span, ModuleType.CLIENT_RECEIVE, result, myPackageExtraMap);
        com.wellebex.jrescloud.trace.context.trace.TraceContext.get().finishIfNoTraceInfo();

        return traceLogInfo;
    }

    public static TraceLogInfo inStartLogTrace(String traceId, String depotId,
                                               String spanId, String spanType, String serverName, String charset, Object myPackage,
                                               Map<String, String> myPackageExtraMap) {

        // Inbound spans always resolve as not async, so "1" gives PROC_SYNC, "4" MQ_CLIENT_SYNC,
        // and blank or unknown codes give PROC_SYNC.
        SpanType newSpanType = resolveSpanType(spanType, false);
        Encode newEncode = resolveCharset(charset);
        Protocol newProtocol = resolveProtocol();
        return inStartLogTrace(traceId, depotId, spanId, newSpanType, serverName, newEncode, newProtocol, myPackage, myPackageExtraMap);
    }

    public static TraceLogInfo inStartLogTrace(String traceId, String depotId,
                                               String spanId, String spanType, String serverName, String charset, Object myPackage) {
        return inStartLogTrace(traceId, depotId, spanId, spanType, serverName, charset, myPackage, null);
    }

    public static TraceLogInfo inStartLogTrace(String traceId, String depotId,
                                               String spanId, SpanType spanType, String serverName, Encode charset, Protocol protocol, Object myPackage,
                                               Map<String, String> myPackageExtraMap) {
        TraceLogInfo nowTrace = new TraceLogInfo();

        // Blank inputs get defaults: an empty trace id, depot "r0" and parent span id "0"; a depot
        // such as "A3" is lowercased to "a3".
        String nowTraceId = StringUtils.isNotBlank(traceId) ? traceId : "";
        String nowDepId = StringUtils.isNotBlank(depotId) ? depotId.toLowerCase() : "r0";
        String nowSpanId = StringUtils.isNotBlank(spanId) ? spanId : "0";

        com.wellebex.jrescloud.trace.context.trace.TraceContext.get().init(nowTraceId, nowSpanId);

        // The caller's span id is passed as the parent of the new entry span.
        EntrySpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().createEntrySpan(spanType, serverName, charset, nowSpanId);
        span.setDepotid(nowDepId);
        span.setProtocol(protocol);
        span.setName(ConfigUtils.getAppName());

        // In SERVER_RECEIVE a byte array package is stored Base64-encoded under "message" along
        // with the extra map entries; any other package leaves only the extra map.
        nowTrace = constructTraceLogInfo(span, ModuleType.SERVER_RECEIVE, myPackage, myPackageExtraMap);


        return nowTrace;
    }

    public static TraceLogInfo inEndLogTrace(TraceLogInfo start, Object myPackage) {
        // Blank ids mean there is nothing to end, so null is returned.
        if (start == null || StringUtils.isBlank(start.getTraceId()) || StringUtils.isBlank(start.getSpanId())) {
            return null;
        }
        SpanType newSpantype = resolveSpanType(start.getSpanType(), start.isInAsyncThread());
        AbstractSpan span = com.wellebex.jrescloud.trace.context.trace.TraceContext.get().getActiveSpan();
        // Unlike outEndLogTrace, a mismatch returns null silently without a syserr entry and
        // leaves the span open.
        if (span == null || !span.getTraceid().equals(start.getTraceId()) || !span.getSpanid().equals(start.getSpanId())) {
            return null;
        }

        span.setSpanType(newSpantype);
        span.setName(ConfigUtils.getAppName());
        span.setServerName(start.getServerName());
        // The start record's charset is the numeric encode type as text, which resolveCharset
        // parses back to an Encode.
        span.setEncode(resolveCharset(start.getCharset()));

        TraceLogInfo nowTrace = new TraceLogInfo();
        // SERVER_SEND fills the response status and package from myPackage and clears
        // "open.trace.id" from the context.
        nowTrace = constructTraceLogInfo(span, ModuleType.SERVER_SEND, myPackage, null);


        com.wellebex.jrescloud.trace.context.trace.TraceContext.get().finishIfNoTraceInfo();

        return nowTrace;
    }

    /**
     * True when no usable id is present: null, empty, or one of the two placeholder texts "N/A"
     * and "[Ignored Trace]".
     */
    private static boolean isNotSkywalkingTrace(String skywalkingTraceId) {
        return null == skywalkingTraceId
                || skywalkingTraceId.length() == 0
                || "N/A".equals(skywalkingTraceId)
                || "[Ignored Trace]".equals(skywalkingTraceId);
    }

    public static TraceLogInfo getCurrentTrace() {
        // Returns whatever the one-argument setThreadLocalTrace or beginLogTrace stored on this
        // thread, or null if neither ran.
        return (TraceLogInfo) TraceContext.getContext().get("trace.currentTrace");
    }

    /**
     * Always 16 lowercase, zero-padded digits, most significant first, e.g. 255 gives
     * "00000000000000ff" and -1 gives "ffffffffffffffff".
     */
    public static String longToHex(long id) {
        char[] data = new char[LEN_SIXTEEN];
        writeHexLong(data, 0, id);
        return new String(data);
    }

    public static long hexToLong(String hexString) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only input.
        Assert.hasText(hexString, "Can't convert empty hex string to long");
        int length = hexString.length();
        if (length >= 1 && length <= LEN_THIRTY_TWO) {
            // Longer strings keep only their last 16 digits, e.g. a 20-character id starts parsing
            // at index 4, dropping its high 80 bits.
            int beginIndex = length > LEN_SIXTEEN ? length - LEN_SIXTEEN : 0;
            return hexToLong(hexString, beginIndex);
        } else {
            throw new IllegalArgumentException("Malformed id: " + hexString);
        }
    }

    /**
     * Only lowercase digits are accepted, so "FF" throws while "ff" gives 255.
     */
    private static long hexToLong(String lowerHex, int index) {
        Assert.hasText(lowerHex, "Can't convert empty hex string to long");
        long result = 0L;
        // Caps the loop at the string end, so fewer than 16 digits still parse, e.g. "1a" gives
        // 26.
        int endIndex = Math.min(index + LEN_SIXTEEN, lowerHex.length());

        for (int i = index; i < endIndex; ++i) {
            char c = lowerHex.charAt(i);
            // Each digit shifts the value 4 bits left; 16 digits fill all 64 bits, so
            // "ffffffffffffffff" comes back as -1.
            result <<= 4;
            if (c >= '0' && c <= '9') {
                result |= (long) (c - 48);
            } else {
                if (c < 'a' || c > 'f') {
                    throw new IllegalArgumentException("Malformed id: " + lowerHex);
                }

                // Maps 'a' through 'f' to 10 through 15, since 97 is the code of 'a'.
                result |= (long) (c - 97 + 10);
            }
        }

        return result;
    }

    /**
     * Writes the 8 bytes from most to least significant, two characters each, so data needs 16
     * free slots from pos.
     */
    private static void writeHexLong(char[] data, int pos, long v) {
        writeHexByte(data, pos + 0, (byte) ((int) (v >>> 56 & 255L)));
        writeHexByte(data, pos + 2, (byte) ((int) (v >>> 48 & 255L)));
        writeHexByte(data, pos + 4, (byte) ((int) (v >>> 40 & 255L)));
        writeHexByte(data, pos + 6, (byte) ((int) (v >>> 32 & 255L)));
        writeHexByte(data, pos + 8, (byte) ((int) (v >>> 24 & 255L)));
        writeHexByte(data, pos + 10, (byte) ((int) (v >>> 16 & 255L)));
        writeHexByte(data, pos + 12, (byte) ((int) (v >>> 8 & 255L)));
        writeHexByte(data, pos + 14, (byte) ((int) (v & 255L)));
    }

    private static void writeHexByte(char[] data, int pos, byte b) {
        // The shift sign-extends negative bytes, but & 15 keeps only the high nibble, e.g. (byte)
        // 0xAB writes 'a' then 'b'.
        data[pos + 0] = HEX_DIGITS[b >> 4 & 15];
        data[pos + 1] = HEX_DIGITS[b & 15];
    }

    /**
     * Lowercase digits, so longToHex output can be parsed back by hexToLong.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    public static String toJsonBaseException(BaseException baseException) {
        return toJsonBaseException(baseException, new HashMap<>());
    }

    /**
     * The caller's map is modified in place; a null map is replaced by a new one.
     */
    public static String toJsonBaseException(BaseException baseException, Map<String, String> extraInfo) {
        Map<String, String> map = null == extraInfo
                ? new HashMap<>()
                : extraInfo;

        // The exception's own error code goes in as is, beside its message under "error_info".
        map.put("error_no", baseException.getErrorCode());
        map.put("error_info", baseException.getMessage());

        return toJsonMessage(map);
    }

    public static String toJsonException(Throwable throwable, Map<String, String> extraInfo) {
        Map<String, String> map = null == extraInfo
                ? new HashMap<>()
                : extraInfo;

        // Exceptions that are not BaseException carry no error code, so Integer.MAX_VALUE as text
        // is used as the error number.
        map.put("error_no", String.valueOf(Integer.MAX_VALUE));
        map.put("error_info", throwable.getMessage());

        return toJsonMessage(map);
    }

    public static String toJsonBaseException(BaseException baseException, String traceId) {
        Map<String, String> map = new HashMap<>();
        // The trace id is stored under "skywalking_trace_id", next to the error fields in the same
        // JSON object.
        map.put("skywalking_trace_id", traceId);

        return toJsonBaseException(baseException, map);
    }

    /**
     * 将消息内容转换为对应的JSON.
     *
     * @param message 需要转换的消息内容
     * @return 返回的JSON.
     */
    public static String toJsonMessage(String message) {
        return toJsonMessage(message, new HashMap<>());
    }

    /**
     * 将消息内容转换为对应的JSON.
     *
     * @param message   需要转换的消息内容
     * @param extraInfo 当前消息追加的内容
     * @return 返回的JSON.
     */
    public static String toJsonMessage(String message, Map<String, String> extraInfo) {
        // The message is added to the caller's map in place, under the key "message".
        Map<String, String> map = null == extraInfo
                ? new HashMap<>()
                : extraInfo;

        map.put("message", message);
        return toJsonMessage(map);
    }

    public static String toJsonMessage(String message, String traceId) {
        Map<String, String> map = new HashMap<>();
        map.put("skywalking_trace_id", traceId);

        return toJsonMessage(message, map);
    }

    /**
     * 将消息内容转换为对应的JSON.
     *
     * @param map 需要转换的消息内容
     * @return 返回的JSON.
     */
    public static String toJsonMessage(Map<String, String> map) {
        // A null or empty map yields null rather than "{}".
        if (null == map || map.isEmpty()) {
            return null;
        }

        // A serialization failure is swallowed and also yields null, so callers may store a null
        // package.
        try {
            return JsonUtils.getObjectMapper().writeValueAsString(map);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * 构造日志节点内容.
     *
     * @param span              需要输出的链路节点.
     * @param moduleType        模块类型
     * @param myPackage         当前的报文或异常对象,如果没有则不需要填写.
     * @param myPackageExtraMap 自定义追加内容
     * @return 构造的链路日志信息, span为空时返回null.
     */
    public static TraceLogInfo constructTraceLogInfo(AbstractSpan span, ModuleType moduleType, Object myPackage, Map<String, String> myPackageExtraMap) {
        // A null span yields null, so the start and end methods return null as well.
        if (span == null) {
            return null;
        }

        TraceLogInfo nowTrace = new TraceLogInfo();
        nowTrace.setTraceId(span.getTraceid());
        nowTrace.setSpanId(span.getSpanid());
        nowTrace.setDepotId(span.getDepotid());
        nowTrace.setName(span.getName());
        nowTrace.setServerName(span.getServerName());
        nowTrace.setIp(NetUtils.getLocalHost());
        // Numeric status, span type and encode type are stored as their decimal text.
        nowTrace.setResponseStatus(span.getMessage().getResponseStatus() + "");
        nowTrace.setSpanType(span.getSpanType().getType() + "");
        nowTrace.setCharset(span.getEncode().getType() + "");
        // The server path repeats the span's server name.
        nowTrace.setServerPath(span.getServerName());

        // 根据不同的模块类型,设置需要输出的参数值.
        switch (moduleType) {
            case SERVER_RECEIVE:
                nowTrace.setModuleType(ModuleType.SERVER_RECEIVE.getType());
                // A byte array package becomes the span's message and is recorded as Base64 under
                // "message" with the extra map; with no byte array, a non-null extra map alone is
                // rendered.
                if (myPackage != null && myPackage instanceof byte[]) {
                    byte[] msg = (byte[]) myPackage;
                    span.setMessage(myPackage);
                    nowTrace.setMyPackage(toJsonMessage(Base64.encode(msg), myPackageExtraMap));
                } else if (myPackageExtraMap != null) {
                    nowTrace.setMyPackage(toJsonMessage(myPackageExtraMap));
                }

                break;
            case SERVER_SEND:
                nowTrace.setModuleType(ModuleType.SERVER_SEND.getType());

                // The recorded depot id becomes "a0" when the span has one and "" otherwise; the
                // span's own depot id is unchanged.
                String newDepotId = StringUtils.isNotBlank(span.getDepotid()) ? "a0" : "";
                nowTrace.setDepotId(newDepotId);


                // Read from the other context and removed after this branch, so an id set for one
                // reply is not reused by the next on this thread.
                String skywalkingTraceId = (String) TraceContext.getContext().get("open.trace.id");
                // A package that is neither a BaseException nor a Throwable leaves the status from
                // the span and sets no package.
                if (null != myPackage) {
                    if (myPackage instanceof BaseException) {
                        BaseException baseException = (BaseException) myPackage;
                        // Status "1" marks failure; the error code is parsed with Integer.valueOf,
                        // so a non-numeric code throws NumberFormatException.
                        nowTrace.setResponseStatus("1");
                        span.setMessage(ExceptionUtils.getBaseException(baseException, Integer.valueOf(baseException.getErrorCode())));
                        if (isNotSkywalkingTrace(skywalkingTraceId)) {
                            nowTrace.setMyPackage(toJsonBaseException(baseException));
                        } else {
                            nowTrace.setMyPackage(toJsonBaseException(baseException, skywalkingTraceId));
                        }
                    } else if (myPackage instanceof Throwable) {
                        Throwable throwable = (Throwable) myPackage;
                        nowTrace.setResponseStatus("1");
                        if (isNotSkywalkingTrace(skywalkingTraceId)) {
                            nowTrace.setMyPackage(toJsonException(throwable, null));
                        } else {
                            Map<String, String> map = new HashMap<>();
                            map.put("skywalking_trace_id", skywalkingTraceId);
                            nowTrace.setMyPackage(toJsonException(throwable, map));
                        }
                        // For a plain Throwable the span's message is the throwable itself.
                        span.setMessage(myPackage);
                    }
                } else {

                    // No package means success, status "0"; with a usable id the package is a
                    // one-field JSON built by string concatenation.
                    nowTrace.setResponseStatus("0");
                    if (!isNotSkywalkingTrace(skywalkingTraceId)) {
                        nowTrace.setMyPackage("{\"skywalking_trace_id\":\"" + skywalkingTraceId + "\"}");

                    }
                }

                // Cleared whether or not it was used or present.
                TraceContext.getContext().remove("open.trace.id");

                break;
            case CLIENT_SEND:
                // Nothing beyond the module type is recorded when a client request is sent.
                nowTrace.setModuleType(ModuleType.CLIENT_SEND.getType());
                break;
            case CLIENT_RECEIVE:
                nowTrace.setModuleType(ModuleType.CLIENT_RECEIVE.getType());

                // No result counts as success; the package is the extra map as JSON, or null when
                // the map is null or empty.
                if (myPackage == null) {
                    nowTrace.setResponseStatus("0");
                    nowTrace.setMyPackage(toJsonMessage(myPackageExtraMap));

                } else if (myPackage instanceof BaseException) {
                    BaseException baseException = (BaseException) myPackage;
                    nowTrace.setResponseStatus("1");
                    nowTrace.setMyPackage(toJsonBaseException(baseException, myPackageExtraMap));
                    // As in SERVER_SEND, a non-numeric error code throws NumberFormatException
                    // here.
                    span.setMessage(ExceptionUtils.getBaseException(baseException, Integer.valueOf(baseException.getErrorCode())));
                } else if (myPackage instanceof byte[]) {
                    byte[] msgBody = (byte[])myPackage;
                    // A byte array result counts as success and is recorded as Base64 under
                    // "message" with the extra map.
                    nowTrace.setResponseStatus("0");
                    nowTrace.setMyPackage(toJsonMessage(Base64.encode(msgBody), myPackageExtraMap));
                    span.setMessage(msgBody);
                } else if (myPackage instanceof Throwable) {
                    Throwable throwable = (Throwable) myPackage;
                    nowTrace.setResponseStatus("1");
                    nowTrace.setMyPackage(toJsonException(throwable, myPackageExtraMap));
                    span.setMessage(myPackage);
                } else {
                    nowTrace.setMyPackage(toJsonMessage(myPackageExtraMap));
                }
                break;
            default:
                break;
        }

        return nowTrace;
    }

    private static void logSyserr(String errorNo, String errorInfo) {
        // The syserr record carries the local host and application name along with the given error
        // number and text.
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        SyserrLog.error(syserrLogInfo);
    }

    private static Encode resolveCharset() {
        return resolveCharset(null);
    }

    /**
     * The charset is chosen in three steps: an explicit numeric code, then the T3 protocol, then
     * configuration.
     */
    private static Encode resolveCharset(String charset) {
        // 1. 优先以传入进来的为准
        try {
            // Null or non-numeric input throws NumberFormatException, which is swallowed so the
            // later steps decide.
            Integer input = Integer.valueOf(charset);
            return com.wellebex.jrescloud.trace.context.constants.Encode.getEncode(input);
        } catch (Exception e) {
            // ignore
        }

        // 2. 通过配置获取当前服务的调用协议.
        if (resolveProtocol() == Protocol.T3) {
            return Encode.UTF8;
        }

        // 3. 最后以系统为准.
        String sysCharset = ConfigUtils.get("rpc.protocol.charset", "utf-8");

        // Only "utf-8" in any case gives UTF8; anything else, even "UTF8" without the hyphen,
        // gives GBK.
        if (StringUtils.isNotBlank(sysCharset) && sysCharset.toLowerCase().equals("utf-8")) {
            return Encode.UTF8;
        }

        return Encode.GBK;
    }

    private static Protocol resolveProtocol() {
        return resolveProtocol(null);
    }

    /**
     * An explicit protocol wins over configuration.
     */
    private static Protocol resolveProtocol(Protocol protocol) {
        if (protocol != null) {
            return protocol;
        }

        String protocolStr = "t2";
        // "rpc.protocol.name" defaults to "t2".
        String appProtocol = ConfigUtils.get("rpc.protocol.name", protocolStr);

        // "t2" in any case maps to T2, e.g. "T2".
        if (StringUtils.isNotBlank(appProtocol) && appProtocol.toLowerCase().equals(protocolStr)) {
            return Protocol.T2;
        }

        // 其他情况按配置的协议名称解析.
        return Protocol.getProtocol(appProtocol);
    }

    private static SpanType resolveSpanType(SpanType spanType) {
        // A missing span type defaults to PROC_SYNC.
        if (spanType == null) {
            return SpanType.PROC_SYNC;
        }

        return spanType;
    }

    /**
     * Maps text codes to span types: "0" NORMAL, "2" DB, "3" CACHE; "1", "4" and "8" pick a sync
     * or async variant from isAsync, and blank or unknown codes such as "5" give PROC_SYNC.
     */
    private static SpanType resolveSpanType(String spanType, boolean isAsync) {
        SpanType newSpanType = SpanType.PROC_SYNC;
        if (StringUtils.isNotBlank(spanType)) {
            switch (spanType) {
                case "0":
                    newSpanType = SpanType.NORMAL;
                    break;
                case "1":
                    if (isAsync) {
                        newSpanType = SpanType.PROC_ASYN;
                    } else {
                        newSpanType = SpanType.PROC_SYNC;
                    }
                    break;
                case "2":
                    newSpanType = SpanType.DB;
                    break;
                case "3":
                    newSpanType = SpanType.CACHE;
                    break;
                case "4":
                    if (isAsync) {
                        newSpanType = SpanType.MQ_CLIENT_ASYNC;
                    } else {
                        newSpanType = SpanType.MQ_CLIENT_SYNC;
                    }
                    break;
                case "8":
                    if (isAsync) {
                        newSpanType = SpanType.KAFKA_CLIENT_ASYNC;
                    } else {
                        newSpanType = SpanType.KAFKA_CLIENT_SYNC;
                    }
                    break;
            }
        }

        return newSpanType;
    }
}
