/*
 * Converts between objects and JSON text or bytes through one shared ObjectMapper. The mapper is
 * created on first use inside a nested holder class and is configured with snake_case property
 * names, a fixed Date pattern in GMT+8, and tolerance for unknown properties and empty beans. It
 * also registers custom serializers and deserializers that write LocalDateTime, LocalDate and
 * LocalTime as strings in the class's three patterns. The byte-based methods first normalise the
 * charset name, then pass through the JSON string form.
 */
package com.wellebex.jrescloud.mq.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 基于{@link ObjectMapper}
 * 1.可以将对象转化为json或json文本或字节数组
 * 2.可以从json或json文本或字节数组转化为对象
 * 日期类型使用约定格式：yyyy-MM-dd HH:mm:ss
 * </pre>
 *
 */
@Deprecated
public class JsonUtil {

    public static final String DEFAULT_UTF8 = "UTF-8";
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT_PATTERN = "HH:mm:ss";

    private JsonUtil() {
    }

    /**
     * The JVM initialises this holder once and thread-safely on the first getObjectMapper call.
     * Its static block runs right after MAPPER is assigned, so the java.time module is registered
     * before any caller can get the mapper.
     */
    private static class ObjectMapperHolder {
        /**
         * With snake_case naming, a field orderId maps to the JSON key "order_id" in both
         * directions.
         */
        public static final ObjectMapper MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setDateFormat(new SimpleDateFormat(JsonUtil.DATE_FORMAT_PATTERN))
                .setTimeZone(TimeZone.getTimeZone("GMT+8"))
                .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        static {
            SimpleModule simpleModule = new SimpleModule();
            simpleModule.addSerializer(LocalDateTime.class, new LocalDateTimeJsonSerializer());
            simpleModule.addDeserializer(LocalDateTime.class, new LocalDateTimeJsonDeserializer());
            simpleModule.addSerializer(LocalDate.class, new LocalDateJsonSerializer());
            simpleModule.addDeserializer(LocalDate.class, new LocalDateJsonDeserializer());
            simpleModule.addSerializer(LocalTime.class, new LocalTimeJsonSerializer());
            simpleModule.addDeserializer(LocalTime.class, new LocalTimeJsonDeserializer());
            MAPPER.registerModule(simpleModule);
        }

    }

    public static class LocalDateTimeJsonSerializer extends JsonSerializer<LocalDateTime> {
        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.format(DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN)));
        }
    }

    public static class LocalDateTimeJsonDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String time = p.getValueAsString();
            // A null or empty JSON value becomes null; text not in the pattern makes
            // LocalDateTime.parse throw DateTimeParseException.
            if (StringUtils.isEmpty(time)) {
                return null;
            }
            return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN));
        }
    }

    public static class LocalDateJsonSerializer extends JsonSerializer<LocalDate> {
        @Override
        public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.format(DateTimeFormatter.ofPattern(DATE_DATE_FORMAT_PATTERN)));
        }
    }

    public static class LocalDateJsonDeserializer extends JsonDeserializer<LocalDate> {
        @Override
        public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String time = p.getValueAsString();
            // Applies the same empty-to-null rule for dates in the date-only pattern.
            if (StringUtils.isEmpty(time)) {
                return null;
            }
            return LocalDate.parse(time, DateTimeFormatter.ofPattern(DATE_DATE_FORMAT_PATTERN));
        }
    }

    public static class LocalTimeJsonSerializer extends JsonSerializer<LocalTime> {
        @Override
        public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT_PATTERN)));
        }
    }

    public static class LocalTimeJsonDeserializer extends JsonDeserializer<LocalTime> {
        @Override
        public LocalTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String time = p.getValueAsString();
            // Applies the same empty-to-null rule for times in the time-only pattern.
            if (StringUtils.isEmpty(time)) {
                return null;
            }
            return LocalTime.parse(time, DateTimeFormatter.ofPattern(DATE_TIME_FORMAT_PATTERN));
        }
    }


    /**
     * 取得ObjectMapper实例（单例模式）
     */
    public static ObjectMapper getObjectMapper() {
        return ObjectMapperHolder.MAPPER;
    }

    public static byte[] toByteArray(Object obj) throws UnsupportedEncodingException, JsonProcessingException {
        return toByteArray(obj, DEFAULT_UTF8);
    }

    public static byte[] toByteArray(Object obj, String charset) throws UnsupportedEncodingException, JsonProcessingException {
        String csn = formatCharset(charset);
        // The object is serialised to a string first and then encoded with the normalised charset.
        return toJson(obj).getBytes(csn);
    }

    @Deprecated
    public static String toJson(Object obj) throws JsonProcessingException {
        return getObjectMapper().writeValueAsString(obj);
    }

    private static String formatCharset(String charset) {
        // Null, empty or any-case "utf-8" all become "UTF-8". Other names resolve to their
        // canonical form, e.g. "gbk" becomes "GBK", and an unknown name throws
        // UnsupportedCharsetException.
        if (StringUtils.isEmpty(charset) || DEFAULT_UTF8.equalsIgnoreCase(charset)) {
            return DEFAULT_UTF8;
        }
        Charset cs = Charset.forName(charset);
        return cs.name();
    }

    /**
     * 将字节数组反序列化成对象
     *
     * @param json    字节数组
     * @param type    对象类型
     * @param charset 字符编码方式
     */
    public static <T> T toObject(byte[] json, Type type, String charset) throws JsonProcessingException, UnsupportedEncodingException {
        String csn = formatCharset(charset);
        String jsonStr = new String(json, csn);
        // Building a JavaType from a java.lang.reflect.Type keeps generic arguments, so a
        // List<Order> payload is read as a list of Order rather than of maps.
        JavaType javaType = getObjectMapper().getTypeFactory().constructType(type);
        return getObjectMapper().readValue(jsonStr, javaType);
    }

    /**
     * 将字节数组反序列化成对象
     *
     * @param json 字节数组
     * @param type 对象类型
     * @param <T>  返回值类型
     * @return <T> T
     * @throws JsonProcessingException      异常处理
     * @throws UnsupportedEncodingException 异常处理
     */
    public static <T> T toObject(byte[] json, Type type) throws JsonProcessingException, UnsupportedEncodingException {
        // A Class argument chooses the more specific Class overload below, so this one is reached
        // with generic Type values.
        return toObject(json, type, DEFAULT_UTF8);
    }

    /**
     * 将字节数组反序列化成对象
     *
     * @param json  字节数组
     * @param clazz 对象类型
     */
    public static <T> T toObject(byte[] json, Class<?> clazz) throws IOException {
        return toObject(json, DEFAULT_UTF8, clazz);
    }

    /**
     * 将字节数组反序列化成对象
     *
     * @param json    字节数组
     * @param clazz   对象类型
     * @param charset 字符编码方式
     */
    public static <T> T toObject(byte[] json, String charset, Class<?> clazz) throws IOException {
        // Note the argument order differs from the Type overload: here the charset comes before
        // the class.
        String csn = formatCharset(charset);
        String jsonStr = new String(json, csn);
        return (T) getObjectMapper().readValue(jsonStr, clazz);
    }

}
