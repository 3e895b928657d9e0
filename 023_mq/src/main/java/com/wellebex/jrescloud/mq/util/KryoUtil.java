/*
 * Serialises objects to bytes and back with Kryo, keeping one configured Kryo instance per thread.
 * Both directions fetch that thread's instance and wrap a byte-array stream with a 100000-byte
 * buffer. Because writeObject stores no class name, the reader must pass the same class that was
 * written.
 */
package com.wellebex.jrescloud.mq.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 *
 * 序列化工具
 *
 *
 */
public class KryoUtil {

    /**
     * 对象池(线程安全)，每个线程持有独立的Kryo实例
     */
    private static final ThreadLocal<Kryo> KRYO_POOL = ThreadLocal.withInitial(()->{
        Kryo kryo = new Kryo();
        // With registration off, any class can be written without registering it first.
        kryo.setRegistrationRequired(false);
        // 在未进行任何其他配置的情况下，Kryo可以使用它的FieldSerializer来序列化或反序列化大多数类。
        // 它通过使用无参数构造函数或Objenesis创建类的实例，来构造新实例。
        ((DefaultInstantiatorStrategy) kryo.getInstantiatorStrategy()).setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
        return kryo;
    });

    /**
     * 序列化对象
     *
     * @param obj 对象参数
     * @param <T> 对象类型
     * @return 返回序列化后的byte[]
     */
    public static <T> byte[] serializationObject(T obj) {
        Kryo kryo = KRYO_POOL.get();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Output output = new Output(baos, 1000 * 100);
        kryo.writeObject(output, obj);
        // The flush pushes buffered bytes into the stream; without it, toByteArray would miss data
        // still held in the Output buffer.
        output.flush();

        return baos.toByteArray();
    }

    /**
     * 反序列化对象
     *
     * @param obj   需要解析的byte[]
     * @param clazz 需要解析的class类型
     * @param <T>   对象类型
     * @return 对象类型的实例
     */
    public static <T> T deserializationObject(byte[] obj, Class<T> clazz) {
        Kryo kryo = KRYO_POOL.get();
        Input input = new Input(new ByteArrayInputStream(obj), 1000 * 100);
        return kryo.readObject(input, clazz);
    }

}
