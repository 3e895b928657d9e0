/*
 * Publishes messages to an output instance, resolving its binding and invoker from the
 * AbstractContext beans and optionally waiting for a reply. Every publish goes through
 * publishCommon: the message is checked, passed through the ExchangeInterceptor beans, then routed
 * by its binding to one hashed or random shard, to each shard in turn, or to the plain instance.
 * When publishing fails before any invoker is found, dealEnd stamps output headers and records
 * trace data. For failures outside the interceptors where a binding exists, it also stores the
 * message in the MqCache bean. The interceptor and context maps are looked up lazily and kept in
 * fields afterwards.
 */
package com.wellebex.jrescloud.mq.core;

import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.cache.MqCache;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.interceptor.ExchangeInterceptor;
import com.wellebex.jrescloud.mq.invoker.AbstractOutputInvoker;
import com.wellebex.jrescloud.mq.invoker.OutputInvoker;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.trace.MQTraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.MQTraceUtilsAdapter;
import com.wellebex.jrescloud.mq.trace.TraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.TraceSwitch;
import com.wellebex.jrescloud.mq.trace.newapi.AbstractSpanAdapter;
import com.wellebex.jrescloud.mq.trace.newapi.ExitSpanAdapter;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 消息交换
 */
public class DefaultOutputExchange implements OutputExchange {

    private static final Logger log = LoggerFactory.getLogger(DefaultOutputExchange.class);

    /**
     * Sharding kind that selects one shard per message; any other kind sends to every shard.
     */
    private static final String SHARDING_KIND_MODE = "mode";

    /**
     * Filled on the first executeInterceptors call and reused afterwards, so the interceptor beans
     * are not looked up again.
     */
    Map<String, ExchangeInterceptor> interceptors;
    /**
     * Cached context beans used by getBindingObject and getInvokerObject; publishCommon does its
     * own fresh lookup instead.
     */
    Map<String, AbstractContext> cmap;

    //-------------------------------------实现接口-------------------------------------------------

    @Override
    public void publish(String instanceId, Message message) throws BaseMqException {
        publishCommon(instanceId, message, null, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T publishAndReceive(String instanceId, Message message, long timeout) throws BaseMqException {
        // A reply is produced only when the invoker is an AbstractOutputInvoker; otherwise
        // publishCommon returns null and so does this method.
        Message msg = publishCommon(instanceId, message, timeout, true);
        if (msg != null) {
            Object result = msg.getPayload();
            if ("".equals(result)) {
                return null;
            } else if (result instanceof String && ((String) result).startsWith("")) {
                String str = (String) result;
                throw new BaseMqException(MqErrorCode.DEFAULT, str.replaceFirst("", ""));
            } else {
                return (T) msg.getPayload();
            }
        }
        return null;
    }

    //---------------------------------内部实现---------------------------------------------------

    /**
     * 发布消息，异常时记录链路并按需缓存消息
     *
     * @param needReceive 是否获取返回消息，仅AbstractOutputInvoker支持
     * @throws BaseMqException
     */
    private Message publishCommon(String instanceId, Message message, Long timeout, boolean needReceive) {
        // Stays null until getInvoker succeeds; dealEnd uses that to tell a lookup failure from a
        // failure inside the invoker.
        OutputInvoker<?, ?> invoker = null;
        Exception ex = null;
        // checkNullMessage also fails while this is still true, so a rejected message is never
        // cached either.
        boolean interceptor = true; //拦截器执行阶段标记，拦截器异常时不缓存消息
        message.getMsgUUID();

        try {
            checkNullMessage(message);

            executeInterceptors(message);

            interceptor = false;

            // Only the binding is found here, taken from the first context that has one; a null
            // binding falls through to the default mode.
            Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);
            Binding binding = null;
            if (!CollectionUtils.isEmpty(cmap)) {
                AbstractContext cc = null;
                for (Iterator<Map.Entry<String, AbstractContext>> iterator = cmap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, AbstractContext> entry = iterator.next();
                    cc = entry.getValue();
                    if ((binding = cc.getOutputBinding(instanceId)) != null) {
                        break;
                    }
                }
            }
            /**
             * 模式1
             *  相同的键发往相同分片
             */
            if (binding != null && binding.isSharding()) {
                if (SHARDING_KIND_MODE.equals(binding.getShardingKind())) {
                    int shardingNo;
                    //按键赋值，相同的键落到相同的分片
                    String shardingValue;
                    if ((shardingValue = message.getHeader(binding.getShardingField())) != null) {
                        // Shard numbers run from 1 to the count: a key hashing to -7 with 3 shards
                        // gives floorMod(-7, 3) = 2, then shard 3. A count of zero makes floorMod
                        // throw, and the generic catch wraps that in a BaseMqException.
                        shardingNo = (Math.floorMod(shardingValue.hashCode(), binding.getShardingCount()) + 1);
                    } else {
                        // 不指定键时，随机赋值，从1到配置的最大数之间
                        shardingNo = RandomUtils.nextInt(1, binding.getShardingCount() + 1);
                    }
                    // The shard's invoker is looked up under an id combining instanceId with the
                    // shard number.
                    invoker = getInvoker(instanceId + "" + shardingNo, message);
                    if (needReceive && invoker instanceof AbstractOutputInvoker) {
                        return ((AbstractOutputInvoker) invoker).publishAndReceive(message, timeout);
                    } else {
                        invoker.publish(message);
                        return null;
                    }
                }
                /**
                 * 模式2
                 *  依次发往所有分片
                 */
                else {
                    // When a reply is wanted and the shard's invoker supports it, the method
                    // returns after the first shard, so later shards are not published to.
                    // Otherwise every shard from 1 to the count receives the same message.
                    for (int i = 1; i <= binding.getShardingCount(); i++) {
                        invoker = getInvoker(instanceId + "" + i, message);
                        if (needReceive && invoker instanceof AbstractOutputInvoker) {
                            return ((AbstractOutputInvoker) invoker).publishAndReceive(message, timeout);
                        } else {
                            invoker.publish(message);
                        }
                    }
                    return null;
                }
            }
            /**
             * 默认模式
             */
            else {
                invoker = getInvoker(instanceId, message);
                if (needReceive && invoker instanceof AbstractOutputInvoker) {
                    return ((AbstractOutputInvoker) invoker).publishAndReceive(message, timeout);
                } else {
                    invoker.publish(message);
                    return null;
                }
            }
        } catch (BaseMqException e) {
            ex = e;
            throw e;
        } catch (Exception e) {
            ex = e;
            throw new BaseMqException(MqErrorCode.DEFAULT, e, String.format("Message output [%s] publish a message failed.", instanceId));
        } finally {
            // Runs on success too, but dealEnd does nothing unless an exception occurred.
            dealEnd(ex, interceptor, invoker, instanceId, message);
        }
    }

    /**
     * Acts only when the failure came before an invoker was obtained, for example a null payload,
     * an interceptor error, or a missing or unready output. Errors raised by the invoker itself
     * skip all of this.
     */
    private void dealEnd(Exception ex, boolean interceptor, OutputInvoker<?, ?> invoker, String instanceId, Message message) {
        if (ex != null && invoker == null) {
            boolean invalid = false;
            String brokerName = null;
            Binding<?> binding = getBindingObject(instanceId);

            if (binding == null) {
                invalid = true;
            } else {
                brokerName = binding.getBinderBean().getBinderType() + " MQ Broker";
            }

            // Example: a binding without a ready invoker gives a BaseMqException outside the
            // interceptor phase, so the message is saved; a missing binding or an interceptor
            // failure is not saved.
            boolean needSave = !interceptor && !invalid && !(ex instanceof BizMqException);

            boolean isRepublish = MessageHeaderUtil.isRepublish(message.getHeaders());

            TraceLogAdapter cs = saveAndRecordIfNeeded(instanceId, message, isRepublish, needSave, binding, brokerName);
            appendTraceLog(cs, ex, isRepublish);
        }
    }

    /**
     * Fetches the cache bean before recording but stores the message only after
     * recordLogAndStatus, so the message passed to the cache already carries the output headers
     * and a cleared republish flag. A missing cache bean or a failing put is only logged, never
     * rethrown, so the caller still sees the original exception.
     */
    private TraceLogAdapter saveAndRecordIfNeeded(String instanceId, Message message, boolean isRepublish, boolean needSave, Binding<?> binding, String brokerName) {
        MqCache cache = null;
        if (needSave) {
            try {
                cache = SpringContext.getBean("getAmqpCache", MqCache.class);
            } catch (Exception e) {
                log.debug("", e);
            }
        }

        TraceLogAdapter cs = recordLogAndStatus(instanceId, message, binding, isRepublish, brokerName);
        if (needSave && cache != null) {
            try {
                cache.putMessages(new Message[]{message});
            } catch (Exception e) {
                log.warn("", e);
            }
        }
        return cs;
    }

    /**
     * Stamps the output headers, then starts a trace record only for first-time publishes when
     * tracing is on and supported. The new API needs an active span and the old one a current
     * trace; otherwise it returns null, which appendTraceLog treats as nothing to finish.
     */
    private TraceLogAdapter recordLogAndStatus(String instanceId, Message message, Binding<?> binding, boolean isRepublish, String brokerName) {
        Map<String, String> headers = message.getHeaders();
        MessageHeaderUtil.setOutputId(headers, instanceId);
        if (binding != null) {
            MessageHeaderUtil.setOutputType(headers, binding.getClass().getName());
        }

        MessageHeaderUtil.clearRepublish(headers);  //清除重复发布标识

        MQTraceLogAdapter cs = null;
        if (!isRepublish && TraceSwitch.traceEnabled && MQTraceUtilsAdapter.support()) {
            if (MQTraceUtilsAdapter.isNewApi()) {
                // 存在活动span时才创建出口span
                AbstractSpanAdapter span = MQTraceUtilsAdapter.getActiveSpan();
                if (span != null) {
                    ExitSpanAdapter css = MQTraceUtilsAdapter.createExitSpan(message.getTopic(), "UTF-8", false, brokerName);
                    appendLog2Header(headers, css, MQTraceUtilsAdapter.getParentSpanId());
                    return css;
                }
            } else {
                // 存在当前链路时才开始输出链路记录
                MQTraceLogAdapter start = MQTraceUtilsAdapter.getCurrentTrace();
                if (start != null) {
                    cs = MQTraceUtilsAdapter.outStartLogTrace(start, message.getTopic(), "UTF-8");
                    appendLog2Header(headers, cs, null);
                }
            }
        }
        return cs;
    }

    /**
     * Copies the trace, span, span type and depot ids into the headers; the parent span id is
     * added only when non-empty, and only the new-API path passes one.
     */
    private void appendLog2Header(Map<String, String> headers, TraceLogAdapter cs, String parentSpanId) {
        if (cs == null) {
            return;
        }
        MessageHeaderUtil.setTraceId(headers, cs.getTraceId());
        MessageHeaderUtil.setSpanId(headers, cs.getSpanId());
        MessageHeaderUtil.setSpanType(headers, cs.getSpanType());
        MessageHeaderUtil.setDepotId(headers, cs.getDepotId());
        if (StringUtils.isNotEmpty(parentSpanId)) {
            MessageHeaderUtil.setParentSpanId(headers, parentSpanId);
        }
    }

    /**
     * Runs every interceptor in bean-map order; the first one that throws stops the rest and is
     * rethrown as a BizMqException with the INTERCEPTOR code. Interceptor beans registered after
     * the first call are not seen, because the map is kept.
     */
    private boolean executeInterceptors(Message message) {
        if (interceptors == null) {
            interceptors = SpringContext.getBeans(ExchangeInterceptor.class);
        }
        if (!CollectionUtils.isEmpty(interceptors)) {
            try {
                Iterator<Map.Entry<String, ExchangeInterceptor>> iterator = interceptors.entrySet().iterator();
                while (iterator.hasNext()) {
                    ExchangeInterceptor interceptor = iterator.next().getValue();
                    interceptor.handle(message);
                }
            } catch (Exception e) {
                log.error("Execution of interceptor error.", e);
                throw new BizMqException(MqErrorCode.INTERCEPTOR, e, "Execution of interceptor error");
            }
        }
        return true;
    }

    /**
     * An existing invoker wins; otherwise the binding decides the error type. A missing binding
     * gives a BizMqException, which dealEnd will not cache. A binding without an invoker gives a
     * BaseMqException with INSTANCE_NONEXISTS, which it will cache.
     */
    private OutputInvoker<?, ?> getInvoker(String instanceId, Message message) {
        OutputInvoker<?, ?> invoker;

        if ((invoker = getInvokerObject(instanceId)) != null) {
            return invoker;
        }
        Binding<?> binding;
        if (null == (binding = getBindingObject(instanceId))) {
            log.warn("Message output [{}] does not exists【binding和invoker都不存在】, please modify the configuration.", instanceId);
            // 当invoker和binding都不存在的时候说明配置出了问题，直接抛出
            throw new BizMqException(MqErrorCode.DEFAULT, "Message output [" + instanceId + "] does not exists, please modify the configuration.");
        } else {
            log.warn("Message output [{}] not ready【invoker不存在，但是binding已存在】, maybe broker is unavailable or initialize failed.", instanceId);
            // 当invoker不存在而binding存在的时候，说明初始化没成功
            throw new BaseMqException(MqErrorCode.INSTANCE_NONEXISTS, "Message output [" + instanceId + "] not ready, maybe broker is unavailable or initialize failed.");
        }
    }

    /**
     * Returns the first binding any cached context reports, or null after logging an error when
     * none matches or no contexts exist.
     */
    private Binding<?> getBindingObject(String instanceId) {
        Binding<?> binding = null;
        if (cmap == null) {
            cmap = SpringContext.getBeans(AbstractContext.class);
        }
        if (!CollectionUtils.isEmpty(cmap)) {
            for (Map.Entry<String, AbstractContext> entry : cmap.entrySet()) {
                AbstractContext cc = entry.getValue();
                if ((binding = cc.getOutputBinding(instanceId)) != null) {
                    return binding;
                }
            }
            if (binding == null) {
                log.error("Map<String,AbstractContext> cmap中没有OutputBinding，instance [" + instanceId + "");
            }
        } else {
            log.error("Map<String,AbstractContext> cmap为空，这不应该发生，请联系开发");
        }
        return null;
    }

    /**
     * Works like getBindingObject but for invokers; a miss is logged only at info level because
     * getInvoker then checks the binding to choose the error.
     */
    private OutputInvoker<?, ?> getInvokerObject(String instanceId) {
        OutputInvoker<?, ?> invoker = null;
        if (cmap == null) {
            cmap = SpringContext.getBeans(AbstractContext.class);
        }
        if (!CollectionUtils.isEmpty(cmap)) {
            for (Map.Entry<String, AbstractContext> entry : cmap.entrySet()) {
                AbstractContext cc = entry.getValue();
                if ((invoker = cc.getOutputInvoker(instanceId)) != null) {
                    break;
                }
            }
            if (invoker == null) {
                log.info("Map<String,AbstractContext> cmap中没有OutputInvoker，instance [" + instanceId + "");
            }
        } else {
            log.error("Map<String,AbstractContext> cmap为空，这不应该发生，请联系开发");
        }
        return invoker;
    }

    /**
     * Trace logging failures are logged as warnings and swallowed, so they never replace the
     * publish outcome.
     */
    protected void logTrace(MQTraceLogAdapter... logs) {
        try {
            MQTraceUtilsAdapter.logTrace(SpringContext.getContext(), logs);
        } catch (Exception e) {
            log.warn("", e);
        }
    }

    /**
     * @param css          可以是MQTraceLogAdapter或者AbstractSpanAdapter
     * @param e            消息发送异常
     * @param isRepublish
     */
    protected void appendTraceLog(TraceLogAdapter css, Exception e, boolean isRepublish) {
        if (isRepublish || css == null) {
            // 重复发布或未创建链路记录时，仅清理新版链路上下文
            if (MQTraceUtilsAdapter.isNewApi()) {
                MQTraceUtilsAdapter.remove();
            }
        } else {
            if (MQTraceUtilsAdapter.isNewApi()) {
                AbstractSpanAdapter span = (AbstractSpanAdapter) css;
                span.setMessage(e);
                MQTraceUtilsAdapter.finish();
            } else {
                MQTraceLogAdapter cs = (MQTraceLogAdapter) css;
                MQTraceLogAdapter cr = MQTraceUtilsAdapter.outEndLogTrace(cs, null, cs.getCharset(), e);
                logTrace(cs, cr);
            }
        }
    }

    /**
     * Returns true or throws a BizMqException with the PARAM code.
     */
    private boolean checkNullMessage(Message message) {
        if (null != message && null != message.getPayload()) {
            return true;
        }
        log.warn("The message or payload is empty,stop message sending.");
        throw new BizMqException(MqErrorCode.PARAM, "message is null.");
    }
}
