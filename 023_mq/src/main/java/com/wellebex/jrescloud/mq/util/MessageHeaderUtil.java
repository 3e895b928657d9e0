/*
 * Reads and writes message headers kept as a String-to-String map. Each key has a private or
 * public constant and, for most keys, a static getter and setter. Getters supply defaults for
 * absent keys, and several setters replace empty input with a default or remove the key when given
 * null or an out-of-range value. The content type, type and encoding headers are written by
 * MessageConvertUtil during serialization, and getType's default depends on the content type
 * already stored. The other keys carry consume-retry and republish counters, trace data, priority,
 * expiration and postback routing. Every method mutates or reads the map passed in and keeps no
 * state of its own.
 */
package com.wellebex.jrescloud.mq.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageHeaderUtil
{

    /**
     * 内容类型，设置后系统自动转换对象
     */
    public static final  String APPLICATION_JSON          = "application/json";

    /**
     * 二进制
     */
    public static final  String APPLICATION_BINARY        = "application/binary";

    /**
     * kryo对象
     */
    public static final  String APPLICATION_X_JAVA_OBJECT = "application/x-java-object";

    /**
     * The topic key is the literal without its leading dot; setTopic and getTopic are the only
     * users.
     */
    private static final String DLT_TOPIC                 = ".topic".substring(1);

    public static final String  DEFAULT_CHARSET           = "UTF-8";

    /**
     * Used as the type name when setType gets an empty value, and by getType when no type header
     * exists and the content type is not binary.
     */
    public static final String  DEFAULT_TYPE              = HashMap.class.getName();

    private static final String HS_MQ_COMMON_CONSUME_FIRST_ERROR_TIME = "hs-mq-firstErrorTime";

    private static final String HS_MQ_COMMON_CONSUME_RETRY_COUNT = "hs-mq-retryCount";

    /**
     * The text MessageConvertUtil gives to a String method parameter when the payload is binary;
     * it ends with a NUL character.
     */
    public static final String  DEFAULT_STRING_BINARY_CONTENT = "hs-default-binary-string"+'\0';

    public static final String HEADER_REPUB_COUNT = "hs-mq-repub-count";

    public static final String HEADER_REPUB_TIME = "hs-mq-repub-time";

    private static final String HS_MQ_COMMON_HEADER_PRIORITY = "hs-mq-header-priority";

    private static final String HS_MQ_COMMON_CONSUME_NEW_TRACE_ID = "hs-mq-consume-new-trace-id";

    private static final String HS_MQ_COMMON_HEADER_TRACE_ID = "hs-mq-trace-id";

    private static final String HS_MQ_COMMON_HEADER_SPAN_ID = "hs-mq-trace-spanid";

    private static final String HS_MQ_COMMON_HEADER_ORIGIN_SPAN_ID = "hs-mq-trace-origin-spanid";

    private static final String HS_MQ_COMMON_HEADER_PARENT_SPAN_ID = "hs-mq-trace-parent-spanid";

    private static final String HS_MQ_COMMON_HEADER_SPAN_TYPE = "hs-mq-trace-spantype";

    private static final String HS_MQ_COMMON_HEADER_TRACE_FLAG = "hs-mq-trace-flag";

    private static final String HS_MQ_COMMON_HEADER_DEPOT_ID = "hs-mq-trace-depotid";

    private static final String HS_MQ_COMMON_HEADER_REPUB = "hs-mq-repub";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_NEEDED = "hs-mq-postback-needed";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_MESSAGE = "hs-mq-postback-message";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_UUID = "hs-mq-postback-uuid";

    private static final String HS_MQ_COMMON_HEADER_EXPIRATION = "hs-mq-header-expiration";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_TOPIC = "hs-mq-postback-topic";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_DESTINATION = "hs-mq-postback-destination";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_GROUP = "hs-mq-postback-group";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_ID = "hs-mq-outputId";

    private static final String HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_TYPE = "hs-mq-outputType";

    private static final String HS_MQ_COMMON_HEADER_RETRY_INTERVAL = "hs-mq-header-retry-interval";

    /**
     * 设置内容类型
     *
     * @param headers      headers
     * @param contentType contentType
     */
    public static void setContentType(Map<String, String> headers, String contentType)
    {
        // An empty content type is stored as binary, so the header is always present after this
        // call.
        if(StringUtils.isEmpty(contentType)){
            contentType = APPLICATION_BINARY;
        }
        headers.put("contentType", contentType);
    }

    public static String getContentType(Map<String, String> headers)
    {
        // Absent means binary, which also makes getType default to the byte[] class name.
        return  headers.getOrDefault("contentType", APPLICATION_BINARY);
    }

    /**
     * 获取类型
     *
     * @param headers headers
     */
    public static String getType(Map<String, String> headers)
    {
        String defaultType = DEFAULT_TYPE;
        // Example: an empty map has no content type, so it reads as binary and the type defaults
        // to the byte[] class name; with content type application/json, the default is the HashMap
        // class name.
        if (APPLICATION_BINARY.equalsIgnoreCase(getContentType(headers))){
            defaultType=byte[].class.getName();
        }
        return headers.getOrDefault("type", defaultType);
    }

    /**
     * 设置类型
     *
     * @param headers 文件头
     * @param type 类型名称
     */
    public static void setType(Map<String, String> headers, String type)
    {
        // A null or empty type is stored as the HashMap class name, never left empty.
        if(StringUtils.isEmpty(type)){
            type = DEFAULT_TYPE;
        }
        headers.put("type", type);
    }

    /**
     * 获取编码
     *
     * @param headers
     */
    public static String getContentEncoding(Map<String, String> headers)
    {
        return headers.getOrDefault("contentEncoding", DEFAULT_CHARSET);
    }

    /**
     * 设置编码，无效编码时使用默认编码
     *
     * @param headers
     * @param charset
     */
    public static void setContentEncoding(Map<String, String> headers, String charset)
    {
        // Empty input becomes UTF-8 before the lookup.
        if(StringUtils.isEmpty(charset)){
            charset = DEFAULT_CHARSET;
        }
        try {
            // Aliases are normalized to the canonical charset name, e.g. utf8 becomes UTF-8; an
            // unknown or illegal name is replaced with UTF-8.
            charset = Charset.forName(charset).name();
        } catch (Exception e) {
            charset = DEFAULT_CHARSET;
        } finally {
            // Written in finally, so the header is set whether or not the charset lookup failed.
            headers.put("contentEncoding", charset);
        }
    }

    public static boolean isConsumeRetry(final Map<String, String> headers)
    {
        // False only when both retry headers are absent or both read as -1; a stored count of 0
        // already counts as a retry.
        return !(MessageHeaderUtil.getConsumeRetryCount(headers) == -1 && MessageHeaderUtil.getConsumeFirstErrorTime(headers) == -1);
    }

    public static Integer getConsumeRetryCount(final Map<String, String> headers) {
        // Absent means -1; a non-numeric stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(headers.getOrDefault(HS_MQ_COMMON_CONSUME_RETRY_COUNT, "-1"));
    }

    public static void setConsumeRetryCount(final Map<String, String> headers, final Integer retryCount) {
        // Zero and above are stored; null or any negative value removes the key, which then reads
        // back as -1.
        if (retryCount != null && retryCount > -1) {
            headers.put(HS_MQ_COMMON_CONSUME_RETRY_COUNT, String.valueOf(retryCount));
        } else {
            headers.remove(HS_MQ_COMMON_CONSUME_RETRY_COUNT);
        }
    }

    public static void setConsumeFirstErrorTime(final Map<String, String> headers, final Long firstConsumeErrorTime) {
        // Same rule as the retry count: a negative or null time clears the key rather than storing
        // it.
        if (firstConsumeErrorTime != null && firstConsumeErrorTime > -1) {
            headers.put(HS_MQ_COMMON_CONSUME_FIRST_ERROR_TIME, String.valueOf(firstConsumeErrorTime));
        } else {
            headers.remove(HS_MQ_COMMON_CONSUME_FIRST_ERROR_TIME);
        }
    }

    public static Long getConsumeFirstErrorTime(final Map<String, String> headers) {
        return Long.parseLong(headers.getOrDefault(HS_MQ_COMMON_CONSUME_FIRST_ERROR_TIME, "-1"));
    }

    public static void setRepubCount(final Map<String, String> headers, final Integer count) {
        // Unlike the consume-retry counter, an absent repub count reads back as 0, not -1.
        if (count != null && count >= 0) {
            headers.put(HEADER_REPUB_COUNT, String.valueOf(count));
        } else {
            headers.remove(HEADER_REPUB_COUNT);
        }
    }

    public static Integer getRepubCount(final Map<String, String> headers) {
        return Integer.parseInt(headers.getOrDefault(HEADER_REPUB_COUNT, "0"));
    }

    public static Long getRepubTime(final Map<String, String> headers) {
        return Long.parseLong(headers.getOrDefault(HEADER_REPUB_TIME, "-1"));
    }

    public static void setRepubTime(final Map<String, String> headers, final Long againTime) {
        // Here -1 is stored, unlike the other setters; a stored -1 and an absent key both read
        // back as -1.
        if (againTime != null && againTime >= -1) {
            headers.put(HEADER_REPUB_TIME, String.valueOf(againTime));
        } else {
            headers.remove(HEADER_REPUB_TIME);
        }
    }

    public static void setTopic(Map<String, String> headers, String topic){
        headers.put(DLT_TOPIC, topic);
    }

    public static String getTopic(Map<String, String> headers){
        return headers.get(DLT_TOPIC);
    }

    public static void setPriority(Map<String, String> headers, Integer priority){
        // Null, zero or negative priorities are ignored and leave any existing value in place.
        if(priority!=null && priority>0){
            headers.put(HS_MQ_COMMON_HEADER_PRIORITY, priority.toString());
        }
    }

    public static Integer getPriority(Map<String, String> headers){
        String priorityStr = headers.get(HS_MQ_COMMON_HEADER_PRIORITY);
        // A missing value, or one such as -2 that contains a non-digit, gives null; a digit string
        // too large for int makes parseInt throw.
        if(StringUtils.isNumeric(priorityStr)){
            return Integer.parseInt(priorityStr);
        }
        return null;
    }

    public static String getConsumeNewTraceId(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_CONSUME_NEW_TRACE_ID);
    }

    public static void setConsumeNewTraceId(Map<String, String> headers, String newTraceId){
        headers.put(HS_MQ_COMMON_CONSUME_NEW_TRACE_ID, newTraceId);
    }

    /**
     * 获取traceId
     *
     * @param headers
     */
    public static String getTraceId(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_TRACE_ID);
    }


    /**
     * 设置traceId
     *
     * @param headers headers
     * @param traceId traceId
     */
    public static void setTraceId(Map<String, String> headers, String traceId)
    {
        headers.put(HS_MQ_COMMON_HEADER_TRACE_ID, traceId);
    }

    public static String getSpanId(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_SPAN_ID);
    }

    public static String getOriginSpanId(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_ORIGIN_SPAN_ID);
    }

    public static void setOriginSpanId(Map<String, String> headers, String originSpanId){
        headers.put(HS_MQ_COMMON_HEADER_ORIGIN_SPAN_ID, originSpanId);
    }

    /**
     * 设置spanId
     *
     * @param headers headers
     * @param spanId  spanId
     */
    public static void setSpanId(Map<String, String> headers, String spanId)
    {
        headers.put(HS_MQ_COMMON_HEADER_SPAN_ID, spanId);
    }

    public static void setParentSpanId(Map<String, String> headers, String spanId)
    {
        headers.put(HS_MQ_COMMON_HEADER_PARENT_SPAN_ID, spanId);
    }

    public static String getParentSpanId(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_HEADER_PARENT_SPAN_ID);
    }

    /**
     * 获取全链路消耗spanType
     *
     * @param headers
     */
    public static String getSpanType(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_SPAN_TYPE);
    }

    /**
     * 设置全链路消耗spanType
     *
     * @param spanType spanType
     */
    public static void setSpanType(Map<String, String> headers, String spanType)
    {
        headers.put(HS_MQ_COMMON_HEADER_SPAN_TYPE, spanType);
    }


    /**
     * 获取来源标志
     *
     * @param headers
     */
    public static String getTraceFlag(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_TRACE_FLAG);
    }

    /**
     * 设置来源标志
     *
     * @param traceFlag TraceFlag
     */
    public static void setTraceFlag(Map<String, String> headers, String traceFlag)
    {
        headers.put(HS_MQ_COMMON_HEADER_TRACE_FLAG, traceFlag);
    }

    public static String getDepotId(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_DEPOT_ID);
    }

    public static void setDepotId(Map<String, String> headers, String depotId)
    {
        headers.put(HS_MQ_COMMON_HEADER_DEPOT_ID, depotId);
    }

    /**
     * 是否是再次发布消息
     *
     * @param headers
     */
    public static boolean isRepublish(Map<String, String> headers)
    {
        // Any value counts as republished, e.g. a stored 0 gives true here while getRepublish
        // returns 0.
        return headers.get(HS_MQ_COMMON_HEADER_REPUB) != null;
    }

    public static int getRepublish(Map<String, String> headers){
        // Returns 1 only for the exact text 1; absent or any other value gives 0.
        return "1".equals(headers.get(HS_MQ_COMMON_HEADER_REPUB))?1:0;
    }

    public static void markRepublish(Map<String, String> headers)
    {
        headers.put(HS_MQ_COMMON_HEADER_REPUB, "1");
    }

    public static void clearRepublish(Map<String, String> headers)
    {
        headers.remove(HS_MQ_COMMON_HEADER_REPUB);
    }

    public static void markPostbackNeeded(Map<String, String> headers){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_NEEDED, "1");
    }

    public static boolean isPostbackNeeded(Map<String, String> headers)
    {
        return "1".equals(headers.get(HS_MQ_COMMON_HEADER_POSTBACK_NEEDED));
    }

    public static void markPostbackMessage(Map<String, String> headers){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_MESSAGE, "1");
    }

    public static boolean isPostbackMessage(Map<String, String> headers)
    {
        return "1".equals(headers.get(HS_MQ_COMMON_HEADER_POSTBACK_MESSAGE));
    }

    public static void setPostbackUUID(Map<String, String> headers, String uuid){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_UUID, uuid);
    }

    public static String getPostbackUUID(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_UUID);
    }

    /**
     * Null clears the expiration instead of storing an empty value.
     */
    public static void setExpiration(Map<String, String> headers, Long expiration){
        if(expiration==null){
            headers.remove(HS_MQ_COMMON_HEADER_EXPIRATION);
        }else{
            headers.put(HS_MQ_COMMON_HEADER_EXPIRATION, expiration.toString());
        }
    }

    public static String getExpiration(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_HEADER_EXPIRATION);
    }

    public static void setPostbackTopic(Map<String, String> headers, String topic){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_TOPIC, topic);
    }

    public static String getPostbackTopic(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_TOPIC);
    }

    public static String getPostbackDestination(Map<String, String> headers) {
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_DESTINATION);
    }

    public static void setPostbackDestination(Map<String, String> headers, String topic){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_DESTINATION, topic);
    }

    public static String getPostbackGroup(Map<String, String> headers){
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_GROUP);
    }

    public static void setPostbackGroup(Map<String, String> headers, String group){
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_GROUP, group);
    }


    public static String getOutputId(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_ID);
    }

    public static void setOutputId(Map<String, String> headers, String outputId)
    {
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_ID, outputId);
    }

    public static String getOutputType(Map<String, String> headers)
    {
        return headers.get(HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_TYPE);
    }

    public static void setOutputType(Map<String, String> headers, String outputType)
    {
        headers.put(HS_MQ_COMMON_HEADER_POSTBACK_OUTPUT_TYPE, outputType);
    }

    public static void setRetryInterval(final Map<String, String> headers, final Integer interval){
        // Null leaves any interval already in the map unchanged.
        if(interval!=null){
            headers.put(HS_MQ_COMMON_HEADER_RETRY_INTERVAL, interval.toString());
        }
    }

    public static Integer getRetryInterval(final Map<String, String> headers){
        String intervalStr = headers.get(HS_MQ_COMMON_HEADER_RETRY_INTERVAL);
        // Empty or absent gives null; a non-numeric value makes parseInt throw.
        if(StringUtils.isEmpty(intervalStr)){
            return null;
        }else{
            return Integer.parseInt(headers.get(HS_MQ_COMMON_HEADER_RETRY_INTERVAL));
        }
    }

    public static void setHeader(Map<String, String> headers, String key, String value)
    {
        headers.put(key, value);
    }

    public static String getHeader(Map<String, String> headers, String key, String defaultValue)
    {
        return headers.getOrDefault(key, defaultValue);
    }

    public static String getHeader(Map<String, String> headers, String key)
    {
        return headers.get(key);
    }

    /**
     * 移除Header
     *
     * @param headers headers
     * @param names   names
     */
    public static void removeHeader(final Map<String, String> headers, final String... names)
    {
        // Null or empty name lists do nothing; absent names are ignored by Map.remove.
        if (names != null && names.length > 0) {
            for (final String n : names) {
                headers.remove(n);
            }
        }
    }

    public static boolean canTrace(Map<String, String> headers)
    {
        // Tracing needs a trace id and is turned off for postback messages even when one is
        // present.
        return MessageHeaderUtil.getTraceId(headers) != null && !MessageHeaderUtil.isPostbackMessage(headers);
    }

}
