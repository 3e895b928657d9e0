/*
 * Converts message payloads between Java objects and byte arrays for three wire formats: JSON,
 * Kryo object serialization and raw binary. On the send side, serializePayload picks the format
 * from the requested serialization type and records the payload class name, content type and (for
 * JSON) encoding in the caller's header map through MessageHeaderUtil. On the receive side,
 * deserializePayloadWithMethod resolves the header type name to a class and reduces the consumer
 * method's parameter type to a plain class where possible. It then hands off to dealJson, dealKryo
 * or dealBinary. For JSON, readJsonValue tries MQT2dataAdapter before falling back to JsonUtil.
 */
package com.wellebex.jrescloud.mq.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.t2data.MQT2dataAdapter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MessageConvertUtil
{
    /**
     * Cached so dealJson can tell a payload that was sent as a String from any other payload that
     * the method merely wants as a String.
     */
    private static final String STRING_CLASS_NAME = String.class.getName();

    private MessageConvertUtil()
    {

    }

    /**
     * Fails with a PARAM error on a null message, so serializePayload rejects null before any
     * header is written.
     */
    private static String getClassName(Object message)
    {
        return Optional.ofNullable(message).map(o -> o.getClass().getName())
                .orElseThrow(() -> new BaseMqException(MqErrorCode.PARAM, "Message body is null."));
    }

    /**
     * 消息序列化
     *
     * @param serializationType
     * @param encoding
     * @param message
     * @param headers
     * @throws IOException
     */
    public static byte[] serializePayload(final String serializationType, final String encoding, final Object message, final Map<String, String> headers) throws IOException
    {
        // 设置载荷类型header
        String type = MessageConvertUtil.getClassName(message);
        // The type header is written before the format is checked, so it stays in the map even
        // when the serialization type is then rejected.
        MessageHeaderUtil.setType(headers, type);
        byte[] buff;
        if (StringUtils.equals(serializationType, MessageHeaderUtil.APPLICATION_JSON)) {
            MessageHeaderUtil.setContentType(headers, MessageHeaderUtil.APPLICATION_JSON);
            MessageHeaderUtil.setContentEncoding(headers, encoding);
            // The adapter is tried first; a non-empty result is encoded with the caller's
            // encoding, while a null or empty result falls back to generic JSON conversion.
            String data = MQT2dataAdapter.transT2Data2Json(message, encoding);
            if (StringUtils.isNotEmpty(data)) {
                buff = data.getBytes(encoding);
            } else {
                buff = JsonUtil.toByteArray(message, encoding);
            }
        } else if (StringUtils.equals(serializationType, MessageHeaderUtil.APPLICATION_X_JAVA_OBJECT)) {
            MessageHeaderUtil.setContentType(headers, MessageHeaderUtil.APPLICATION_X_JAVA_OBJECT);
            buff = KryoUtil.serializationObject(message);
        } else if (StringUtils.equals(serializationType, MessageHeaderUtil.APPLICATION_BINARY)) {
            MessageHeaderUtil.setContentType(headers, MessageHeaderUtil.APPLICATION_BINARY);
            // This test also rejects a null payload, and the binary content type has already been
            // written when it fails.
            if (!(message instanceof byte[])) {
                throw new BizMqException(MqErrorCode.SERIALIZATION, "Payload is null or type is not byte[].");
            }
            buff = (byte[]) message;
        } else {
            throw new BizMqException(MqErrorCode.SERIALIZATION, "Serialization type [" + serializationType + "] doesn't support.");
        }
        return buff;
    }

    /**
     * 消息反序列化
     *
     * @param buff
     * @param serialEncoding
     * @param methodJsonType
     * @param typeName
     * @param serializeAlgorithm
     * @throws Exception
     */
    public static Object deserializePayloadWithMethod(final byte[] buff, final String serialEncoding, final Type methodJsonType, final String typeName, final String serializeAlgorithm) throws Exception {
        Object payload;
        // With no type name, msgPayloadType stays null and each handler falls back to the method
        // type or to the raw bytes.
        final Class<?> msgPayloadType = typeName == null ? null : ClassUtil.getClass(typeName);
        Class<?> methodType = null;

        // Only a plain class becomes methodType; generic and Jackson types leave it null, so the
        // Kryo and binary paths treat them as if no method type were given.
        if (methodJsonType != null && !(methodJsonType instanceof ParameterizedType) && !(methodJsonType instanceof JavaType)) {
            methodType = (Class<?>) methodJsonType;
        }
        if (MessageHeaderUtil.APPLICATION_JSON.equals(serializeAlgorithm)) {
            payload = dealJson(buff, serialEncoding, methodJsonType, msgPayloadType, typeName);
        } else if (MessageHeaderUtil.APPLICATION_X_JAVA_OBJECT.equals(serializeAlgorithm)) {
            payload = dealKryo(buff, methodType, msgPayloadType);
        } else {
            // Every algorithm other than JSON or Kryo, null included, is handled as binary.
            payload = dealBinary(buff, methodType, typeName);
        }
        return payload;
    }

    private static Object dealKryo(final byte[] buff, final Class<?> methodType, final Class<?> msgPayloadType) throws JsonProcessingException {
        Object payload;
        // The header class wins unless the method asks for something other than String, e.g.
        // header Foo with method String deserializes a Foo, while header Foo with method Bar
        // deserializes as Bar.
        if (msgPayloadType != null && (methodType == null || String.class.equals(methodType))) {
            payload = KryoUtil.deserializationObject(buff, msgPayloadType);
        } else if (methodType != null) {
            payload = KryoUtil.deserializationObject(buff, methodType);
        } else {
            payload = buff;
        }
        // Continuing the example, the Foo decoded for a String parameter is turned into its JSON
        // text; a payload that is already a String is left as it is.
        if (String.class.equals(methodType) && msgPayloadType != null && !String.class.equals(msgPayloadType)) {
            payload = JsonUtil.getObjectMapper().writeValueAsString(payload);
        }
        return payload;
    }

    private static Object dealBinary(final byte[] buff, final Class<?> methodType, final String typeName) {
        Object payload;
        // A missing method type or a byte[] parameter gets the bytes unchanged; any other class
        // than String raises a SERIALIZATION error.
        if (methodType == null || byte[].class.equals(methodType)) {
            payload = buff;
        } else if (String.class.equals(methodType)) {
            // A String parameter receives a fixed placeholder rather than text decoded from the
            // bytes.
            payload = MessageHeaderUtil.DEFAULT_STRING_BINARY_CONTENT;
        } else {
            throw new BizMqException(MqErrorCode.SERIALIZATION, "Payload class type is [" + typeName + "], but method param type is [" + methodType + "]");
        }
        return payload;
    }

    private static Object dealJson(final byte[] buff, final String serialEncoding, final Type type, final Class<?> msgPayloadType, final String typeName) throws Exception {
        Object payload;
        if (type instanceof JavaType || type instanceof ParameterizedType) {
            payload = readJsonValue(buff, serialEncoding, type, null);
        } else if (String.class.equals(type) && !STRING_CLASS_NAME.equals(typeName)) {
            payload = new String(buff, StringUtils.isEmpty(serialEncoding) ? MessageHeaderUtil.DEFAULT_CHARSET : serialEncoding);
        } else if (type != null) {
            payload = readJsonValue(buff, serialEncoding, null, (Class<?>) type);
        } else if (msgPayloadType != null) {
            payload = readJsonValue(buff, serialEncoding, null, msgPayloadType);
        } else {
            payload = buff;
        }
        return payload;
    }

    private static Object readJsonValue(final byte[] buff, final String serialEncoding, final Type jtype, final Class<?> type) throws Exception {
        // The adapter is tried only for a plain target class; if it returns null, the generic JSON
        // reader is still used.
        if (jtype == null && type != null) {
            Object result = MQT2dataAdapter.transByteArray2T2Data(type, buff, serialEncoding);
            if (result != null) {
                return result;
            }
        }
        if (jtype != null) {
            return JsonUtil.toObject(buff, jtype, serialEncoding);
        }
        return JsonUtil.toObject(buff, serialEncoding, type);
    }

}
