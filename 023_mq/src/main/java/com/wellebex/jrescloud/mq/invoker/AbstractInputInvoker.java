/*
 * Base for input-side invokers that take messages from a broker binding and record timing
 * statistics for each attempt. setBinding stores the binding and then initializes the class. It
 * resolves the broker type, optionally creates a payload decoder from a configured class name, and
 * looks up an AsyncStatMonitor from Spring, so it must run before the consume methods, which read
 * the binding. consume and batchConsume reject push-mode inputs and delegate to the subclass pull
 * methods. They wrap unexpected exceptions as NETWORK errors and report the outcome and elapsed
 * time through stat on every exit. buildPayload turns raw bytes into an object using the message
 * headers.
 */
package com.wellebex.jrescloud.mq.invoker;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.formatter.MqPayloadDecoder;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.monitor.AsyncStatMonitor;
import com.wellebex.jrescloud.mq.pusher.AbstractPusher;
import com.wellebex.jrescloud.mq.util.ClassUtil;
import com.wellebex.jrescloud.mq.util.MessageConvertUtil;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输入端抽象基础调用器
 *
 * @param <R> {@link Binder} 类型
 * @param <B> 实现输入通道实例
 */
public abstract class AbstractInputInvoker<R extends Binder, B extends Binding<R>> implements InputInvoker<R, B> {

    private static final Logger log = LoggerFactory.getLogger(AbstractInputInvoker.class);

    /**
     * Assigned only through setBinding, which also derives brokerType, decoder and monitor from
     * it.
     */
    protected B binding;
    /**
     * Set to "sofa" when the binding has no binder id, otherwise to the binder's type. This class
     * uses it only in log and error text.
     */
    protected String brokerType;
    /**
     * Stays null if the Spring lookup fails, in which case stat does nothing.
     */
    protected AsyncStatMonitor monitor;
    /**
     * Null when no decoder class is configured. buildPayload then falls back to
     * MessageConvertUtil.
     */
    protected MqPayloadDecoder decoder;


    /**
     * 拉取消息
     * 子类实现
     *
     * @return 接收的消息
     * @throws Exception 接收异常
     */
    public abstract Message consumeMessage() throws Exception;

    /**
     * 健康检查
     * 子类实现
     *
     * @return true 健康 false 不健康
     */
    public abstract boolean checkHealth();


    /**
     * 批量拉取消息
     *
     * @param timeout 超时时间
     * @return 接收的消息
     */
    public List<Message> batchConsume(long timeout) {
        long startTime = System.currentTimeMillis();
        // The flag starts true and is cleared in each catch, so the finally block reports a
        // failure whenever an exception escapes.
        boolean flag = true;

        try {
            // The push-mode rejection is itself a BaseMqException. The first catch rethrows it
            // unchanged rather than rewrapping it as NETWORK, but it still counts as a failure.
            if (!isOnlyPullMode()){
                throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, String.format("%s input [%s] is push mode.", brokerType, binding.getInstanceId()));
            }
            return batchConsumeMessage(timeout);
        } catch (BaseMqException e) {
            flag = false;
            throw e;
        } catch (Exception e) {
            flag = false;
            log.error("[{}] input [{}] batch pull messages failed.", brokerType, binding.getInstanceId(), e);
            throw new BaseMqException(MqErrorCode.NETWORK, e, String.format("%s input [%s] pull a message failed.", brokerType, binding.getInstanceId()));
        } finally {
            // Elapsed time is in milliseconds. For example, a start at 1000 and an end at 1250
            // reports 250.
            stat(flag, System.currentTimeMillis() - startTime);
        }

    }

    /**
     * 批量拉取消息
     * 默认拉取单条消息，子类可覆盖
     *
     * @param timeout 超时时间
     * @return 接收的消息
     * @throws Exception 接收异常
     */
    public List<Message> batchConsumeMessage(long timeout) throws Exception {
        Message message = consumeMessage();
        // The list always has exactly one element. If consumeMessage returns null, the list holds
        // that null.
        return Collections.singletonList(message);
    }

    /**
     * 是否是只是拉取的入口
     *
     * @return true 是 false否
     */
    public abstract boolean isOnlyPullMode();

    @Override
    public Message consume() {
        long startTime = System.currentTimeMillis();
        boolean flag = true;

        try {
            if (!isOnlyPullMode()){
                throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, String.format("%s input [%s] is push mode.", brokerType, binding.getInstanceId()));
            }
            return consumeMessage();
        } catch (BaseMqException e) {
            flag = false;
            throw e;
        } catch (Exception e) {
            flag = false;
            log.error("[{}] input [{}] pull a message failed.", brokerType, binding.getInstanceId(), e);
            throw new BaseMqException(MqErrorCode.NETWORK, e, String.format("%s input [%s] pull a message failed.", brokerType, binding.getInstanceId()));
        } finally {
            stat(flag, System.currentTimeMillis() - startTime);
        }

    }


    protected void stat(boolean success, long timeDiff) {
        if (monitor != null) {
            try {
                // A success is reported with a null status and a failure with "-1". Monitor
                // exceptions are only logged, so statistics never break the consume path.
                monitor.statConsumerData(binding.getInstanceId(), success ? null : "-1", timeDiff);
            } catch (Exception e) {
                log.warn("submit monitor task failed.", e);
            }

        }
    }

    public <C extends MessageContext> void pushMessage(AbstractPusher<R, B, C> pusher, byte[] body, Object... args) {
        long startTime = System.currentTimeMillis();
        boolean flag = true;

        try {
            // Only a BaseMqException clears the flag. Any other unchecked exception from push
            // propagates with the flag still true.
            pusher.push(body, args);
        } catch (BaseMqException e) {
            flag = false;
            throw e;
        } finally {
            stat(flag, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 解码请求payload
     *
     * @param body    请求内容
     * @param headers 消息头
     * @return 请求参数内容
     */
    protected Object buildPayload(byte[] body, Map<String, String> headers) {
        // The decoder path uses only the encoding and class name. The fallback path also passes
        // the content type and a null method argument.
        String encoding = MessageHeaderUtil.getContentEncoding(headers);
        String classType = MessageHeaderUtil.getType(headers);
        String contentType = MessageHeaderUtil.getContentType(headers);
        try {
            Object payload;
            if (decoder != null) {
                // 使用配置的自定义解码器按消息头中的类型解码
                payload = decoder.decode(body, encoding, ClassUtil.getClass(classType));
            } else {
                payload = MessageConvertUtil.deserializePayloadWithMethod(body, encoding, null, classType, contentType);
            }

            return payload;
        } catch (Exception e) {
            // An exception from either decoding path becomes a BizMqException with SERIALIZATION,
            // keeping the original as the cause.
            throw new BizMqException(MqErrorCode.SERIALIZATION, e, String.format("%s input [%s] deserialize a message payload failed.", brokerType, binding.getInstanceId()));
        }
    }

    /**
     * 设置输入通道实例并初始化
     *
     * @param binding 输入通道实例
     */
    public void setBinding(B binding) {
        this.binding = binding;
        // The binding must be assigned first because initialization reads it. Calling setBinding
        // again re-runs initialization, but initMonitor keeps a monitor it already has.
        afterPropertiesSet();
    }

    /**
     * 初始化
     */
    protected void afterPropertiesSet() {
        // 未配置binder时视为sofa
        String binderId = binding.getBinder();
        // isEmpty is true for both null and "", so a missing binder id selects "sofa".
        if (StringUtils.isEmpty(binderId)) {
            brokerType = "sofa";
        } else {
            brokerType = binding.getBinderBean().getBinderType();
        }
        // 初始化解码器与监控
        initDecoder();

        // This runs after initDecoder, so a decoder failure throws CONFIG before any monitor
        // lookup.
        initMonitor();

    }

    protected void initDecoder() {
        String decoderName = binding.getDecoder();
        // With no decoder name, the decoder field is left unchanged, which is null on first
        // initialization.
        if (StringUtils.isEmpty(decoderName)) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(decoderName);
            // newInstance needs an accessible no-argument constructor. A class that is not an
            // MqPayloadDecoder fails the cast with a ClassCastException, which this catch does not
            // cover.
            decoder = (MqPayloadDecoder) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // brokerType is already resolved here, because afterPropertiesSet sets it before
            // calling initDecoder.
            throw new BaseMqException(MqErrorCode.CONFIG, e, brokerType + " input [" + binding.getInstanceId() + "] cannot instance the decoder [" + decoderName + "]");
        }
    }

    protected void initMonitor() {
        if (monitor == null) {
            try {
                monitor = SpringContext.getBean(AsyncStatMonitor.class);
            } catch (Exception e) {
                // A lookup failure is only logged, so consuming still works without statistics.
                log.warn(e.getMessage());
            }
        }
    }

    /**
     * 获取输入通道实例
     */
    @Override
    public B getBinding() {
        return binding;
    }


}
