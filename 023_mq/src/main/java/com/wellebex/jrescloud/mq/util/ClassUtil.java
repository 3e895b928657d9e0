/*
 * Reflection helpers for the MQ layer. They turn class names into cached Class objects and
 * instances, read the type arguments a class passes to its generic superclass, build configured
 * payload encoders and decoders, and work out which listener-method parameter carries the payload.
 * getClass feeds newInstance, which feeds buildDecoder and buildEncoder. getGenericClassList feeds
 * the containClass overloads. getMethodPayloadTypes skips framework parameters with isInnerType
 * and turns generic types into Jackson types with getJavaType.
 */
package com.wellebex.jrescloud.mq.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.formatter.MqPayloadDecoder;
import com.wellebex.jrescloud.mq.formatter.MqPayloadEncoder;
import com.wellebex.jrescloud.mq.message.Message;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类处理工具类
 */
public class ClassUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassUtil.class);

    private ClassUtil() {

    }

    /**
     * 比较clazz是否一致
     *
     * @param from 前
     * @param target 后
     * @return true：相等，false：不相等
     */
    public static boolean equals(Class<?> from, Class<?> target) {
        // The comparison is by fully qualified name, so two Class objects with the same name from
        // different class loaders count as equal.
        String f = from.getName();
        String t = target.getName();
        return StringUtils.equals(f, t);
    }

    /**
     * 比较类名是否一致
     *
     * @param clazz             类
     * @param className 类名
     * @return true：相等，false：不相等
     */
    public static boolean equals(Class<?> clazz, String className) {
        return StringUtils.equals(clazz.getName(), className);
    }

    /**
     * A cache of name lookups that also records failed lookups, with Object.class as the marker,
     * so a missing class is not searched for again.
     */
    private static final Map<String, Class<?>> CLAZZMAP = new ConcurrentHashMap<>();

    /**
     * 类名转 Class
     *
     * @param type 类名
     * @return Class
     */
    public static Class<?> getClass(String type) {

        Class<?> clazz = CLAZZMAP.computeIfAbsent(type, k -> {
            try {

                return Class.forName(type);
            } catch (ClassNotFoundException e1) {
                return Object.class;
            }
        });
        // The miss marker is turned back into null for callers.
        if (Object.class.equals(clazz)) {
            return null;
        }
        return clazz;
    }

    /**
     * 类名转实例
     *
     * @param className 类名
     * @param <T>       反射强转类型
     * @return T 实例对象
     */
    public static <T> T newInstance(String className) {
        if (StringUtils.isNotEmpty(className)) {
            try {
                Class<?> clazz = getClass(className);
                if (clazz == null) {
                    return null;
                }
                // Uses the no-argument constructor. The unchecked cast means a class of the wrong
                // type fails at the caller's assignment with ClassCastException, not here.
                return (T) clazz.newInstance();
            } catch (Exception e) {
                // Any failure to instantiate is logged at warn level and reported as null.
                LOGGER.warn(e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * 取得实例的泛型Class
     *
     * @param obj 代理对象的实例
     * @return 返回解析代理对象实例泛型Class对象列表
     */
    public static List<Class<?>> getGenericClassList(Object obj) {
        if(obj==null){
            return Collections.emptyList();
        }
        // Stays null, not an empty list, when the direct superclass is not parameterized;
        // containClass guards against this with CollectionUtils.isNotEmpty.
        List<Class<?>> entityClass = null;
        // Only the direct superclass is read; interfaces and higher ancestors are not.
        Type genericSuperclass  = obj.getClass().getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) genericSuperclass ).getActualTypeArguments();
            if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                entityClass = new ArrayList<>();
                // Example: for a class extending Handler<Order, List<String>>, the result is
                // [Order.class, List.class]. Each argument must be a Class or a ParameterizedType;
                // a type variable or wildcard makes the cast throw ClassCastException.
                for (Type actualTypeArgument : actualTypeArguments) {
                    if (actualTypeArgument instanceof ParameterizedType) {
                        entityClass.add((Class<?>) ((ParameterizedType) actualTypeArgument).getRawType());
                    } else {
                        entityClass.add((Class<?>) actualTypeArgument);
                    }
                }
            }
        }
        return entityClass;
    }

    /**
     * 判断某一类型对象， 其泛型列表中是否包含特定类
     * @param genericObj 范型实例
     * @param objClass 类型
     * @return 是否包含该类型
     */
    public static boolean containClass(Object genericObj, String objClass){
        if(genericObj==null || StringUtils.isEmpty(objClass)){
            return false;
        }else {
            Class<?> clazz = ClassUtil.getClass(objClass);
            if (clazz != null) {
                // An unresolvable class name yields false rather than an exception.
                return containClass(genericObj, clazz);
            } else {
                return false;
            }
        }
    }
    /**
     * 判断某一类型对象， 其泛型列表中是否包含类型
     * @param genericObj 泛型实例
     * @param obj 对象
     * @return 是否包含该对象类
     */
    public static boolean containClass(Object genericObj, Object obj) {
        if(genericObj==null || obj==null){
            return false;
        }else {
            // Overload resolution sends String and Class arguments to their own overloads, so this
            // one handles other objects through their runtime class.
            return containClass(genericObj, obj.getClass());
        }
    }

    /**
     * 判断某对象范型列表中是否包含某一类型
     * @param genericObj 范型实例
     * @param clazz 类型
     * @return 是否包含此类型
     */
    public static boolean containClass(Object genericObj, Class<?> clazz) {
        if(genericObj==null || clazz==null){
            return false;
        }else {
            List<Class<?>> list = getGenericClassList(genericObj);
            if (CollectionUtils.isNotEmpty(list)) {
                // Class equality means an exact match; a subclass of a listed type does not count.
                return list.contains(clazz);
            } else {
                return false;
            }
        }
    }

    /**
     * 构建payload 解码器
     * @param decoder 解码器实现类名
     * @param instanceId 缺省消费实例id
     * @return 解码器实例
     */
    public static MqPayloadDecoder buildDecoder(String decoder, String instanceId){
        MqPayloadDecoder returnDecoder = null;
        if (StringUtils.isNotEmpty(decoder)) {
            // Here T is inferred as MqPayloadDecoder, so a configured class of another type throws
            // ClassCastException at this assignment.
            returnDecoder = ClassUtil.newInstance(decoder);
            // An empty name means no decoder and returns null, while a non-empty name that cannot
            // be instantiated is a configuration error.
            if (returnDecoder == null) {
                throw new BaseMqException(MqErrorCode.CONFIG, "MQ input [" + instanceId + "] decoder [" + decoder + "] can not new a java instance.");
            }
        }
        return returnDecoder;
    }

    /**
     * 构建payload 编码器
     * @param encoder 编码器实现类名
     * @param instanceId 生产实例id
     * @return 编码器实例
     */
    public static MqPayloadEncoder buildEncoder(String encoder, String instanceId){
        MqPayloadEncoder returnEncoder = null;
        if (StringUtils.isNotEmpty(encoder)) {
            returnEncoder = ClassUtil.newInstance(encoder);
            if (returnEncoder == null) {
                throw new BaseMqException(MqErrorCode.CONFIG, "MQ output [" + instanceId + "] encoder [" + encoder + "] can not new a java instance.");
            }
        }
        return returnEncoder;
    }

    public static Type getMethodPayloadTypes(Method method) {
        if (method == null) {
            return null;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        Type[] genericParameterTypes = method.getGenericParameterTypes();
        // Parameters are scanned in declaration order, and the first one that is not a framework
        // type decides the payload type. Example: for (Message m, List<Order> orders) the result
        // is the Jackson type List<Order>; if every parameter is a framework type, the result is
        // null.
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> pt = parameterTypes[i];
            Type gpt = genericParameterTypes[i];
            if (isInnerType(pt)) {
                continue;
            } else if (!(gpt instanceof ParameterizedType)) {
                return pt;
            } else {
                return getJavaType(gpt);
            }
        }
        return null;

    }
    /**
     * Builds a Jackson JavaType recursively: each type argument is converted first, then attached
     * to the raw class.
     */
    public static JavaType getJavaType(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType)type).getActualTypeArguments();
            Class<?> rowClass = (Class<?>)((ParameterizedType)type).getRawType();
            JavaType[] javaTypes = new JavaType[actualTypeArguments.length];
            for(int i=0; i<actualTypeArguments.length; i++){
                javaTypes[i] = getJavaType(actualTypeArguments[i]);
            }
            return TypeFactory.defaultInstance().constructParametricType(rowClass, javaTypes);
        } else {
            // Other Type forms, such as wildcards, type variables or generic arrays, are left to
            // Jackson's own constructType.
            if (!(type instanceof Class)) {
                return TypeFactory.defaultInstance().constructType(type);
            }
            Class<?> clazz = (Class<?>)type;
            return TypeFactory.defaultInstance().constructParametricType(clazz, new JavaType[0]);
        }
    }

    /**
     * 是否框架内部参数类型
     * @param type 被判断的类型
     * @return true：内部类型， false：不是内部类型
     */
    private static boolean isInnerType(Class<?> type){
        // Message and MessageContext match any subtype. The broker client classes are matched only
        // by exact name, so this class loads without those client libraries on the classpath.
        return Message.class.isAssignableFrom(type)
                || MessageContext.class.isAssignableFrom(type)
                || StringUtils.equalsAny(type.getName(), RABBIT_CHANNEL, KAFKA_CONSUMER, KAFKA_RECORD, ROCKET_CONSUMER);
    }

    private static final String RABBIT_CHANNEL = "com.rabbitmq.client.Channel";
    private static final String KAFKA_CONSUMER = "org.apache.kafka.clients.consumer.KafkaConsumer";
    private static final String KAFKA_RECORD = "org.apache.kafka.clients.consumer.ConsumerRecord";
    private static final String ROCKET_CONSUMER = "org.apache.rocketmq.client.consumer.DefaultMQPushConsumer";

}
