/*
 * Hands one raw broker message to the listener methods bound to an input, turning the body into a
 * payload, calling the method by reflection, then acking, rejecting or retrying it by the listener
 * and binding flags. Subclasses supply the broker-specific headers, message context, ack and
 * reject. Control runs push, then doPush, then for each matching listener doListenerCall, which
 * goes through assembleMessage and consumeMessage, then one error handler, then logging, postback
 * and ack. Trace spans are opened before the message context is built and closed in
 * doListenerCall's finally block. The same headers map is passed through every step and written to
 * along the way.
 */
package com.wellebex.jrescloud.mq.pusher;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.binding.ListenerBinding;
import com.wellebex.jrescloud.mq.condition.Condition;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.formatter.MqPayloadDecoder;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.result.ConsumeResult;
import com.wellebex.jrescloud.mq.retry.MessageRetry;
import com.wellebex.jrescloud.mq.trace.MQTraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.MQTraceUtilsAdapter;
import com.wellebex.jrescloud.mq.trace.TraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.TraceSwitch;
import com.wellebex.jrescloud.mq.trace.newapi.AbstractSpanAdapter;
import com.wellebex.jrescloud.mq.trace.newapi.EntrySpanAdapter;
import com.wellebex.jrescloud.mq.util.ClassUtil;
import com.wellebex.jrescloud.mq.util.JsonUtil;
import com.wellebex.jrescloud.mq.util.MessageConvertUtil;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.mq.util.TraceContextParamUtil;
import com.wellebex.jrescloud.trace.context.trace.TraceContext;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Subclasses bind R, B and T to one broker and must implement ackMessage, rejectMessage,
 * buildMessageContext and buildMessageHeaders; every other step here calls back into those four.
 */
public abstract class AbstractPusher<R extends Binder, B extends Binding<R>, T extends MessageContext>
        implements Pusher {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractPusher.class);
    /**
     * Evaluated once when the class loads and shared by all pushers; doPush and doLog require it
     * together with traceEnabled before doing any tracing.
     */
    public static final boolean TRACE_SUPPORT = MQTraceUtilsAdapter.support();
    public static final boolean NEW_TRACE_API = MQTraceUtilsAdapter.isNewApi();

    /**
     * Looked up by the binding's instance id at construction; doPush walks this list in order and
     * stops at the first listener that reports success.
     */
    protected List<ListenerBinding> listeners;
    protected B binding;
    protected MessageRetry<T> retry;

    protected String brokerType;
    protected String brokerName;
    protected String brokerAddress;

    protected MqPayloadDecoder decoder;
    protected boolean traceEnabled;
    protected boolean useConsumeNewTrace;

    protected DateTimeFormatter formatter = DateTimeFormatter.ofPattern("");

    /**
     * brokerType falls back to "sofa" when the binding has no binder; brokerAddress stays null
     * when there is no binder bean; both trace switches are copied here once, so later changes to
     * TraceSwitch do not reach this pusher.
     */
    public AbstractPusher(B binding, MessageRetry<T> retry) {
        this.binding = binding;
        this.retry = retry;
        this.listeners = ListenerContext.get(binding.getInstanceId());
        brokerType = binding.getBinder() == null ? "sofa" : binding.getBinderBean().getBinderType();
        brokerName = brokerType + " MQ Broker ";
        if (binding.getBinderBean() != null) {
            brokerAddress = binding.getBinderBean().getAddress();
        }
        this.traceEnabled = TraceSwitch.traceEnabled;
        this.useConsumeNewTrace = TraceSwitch.useConsumeNewTrace;
    }

    /**
     * When a decoder is set, buildMessagePayload uses it for every message instead of
     * MessageConvertUtil.
     */
    public void setDecoder(MqPayloadDecoder decoder) {
        this.decoder = decoder;
    }


    /**
     * Called by doAckMessage, dealRetry and dealUnRetryError once the ack rules below allow it.
     */
    public abstract void ackMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext) throws Exception;

    /**
     * Called by doRejectMessage, noMatchListener and dealErrorStrategy when no retry is
     * configured.
     */
    public abstract void rejectMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext) throws Exception;

    /**
     * 设置上下文
     */
    public abstract T buildMessageContext(Map<String, String> headers, Object... objects);

    /**
     * 在这里设置Topic Routekey 等
     */
    public abstract Map<String, String> buildMessageHeaders(Object... objects);

    /**
     * 扩展参数的设置
     */
    protected <Z> Z buildExtendParams(Class<Z> someClz, Message message, T messageContext) {
        // Default ignores someClz and returns the payload through an unchecked cast; if its real
        // type doesn't fit the parameter, Method.invoke throws IllegalArgumentException, which
        // doListenerCall treats as a non-retryable error.
        return (Z) message.getPayload();
    }

    /**
     * An unconditional listener always matches; a conditional one with no Condition never matches;
     * otherwise the Condition decides from the headers plus the listener's property and param.
     */
    protected boolean judgeCondition(ListenerBinding listener, Map<String, String> headers) {
        if (!listener.isCondition())
            return true;

        Condition condition = listener.getMatch();
        if (condition == null)
            return false;

        return condition.match(headers, listener.getProperty(), listener.getParam());
    }

    protected Message buildMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext, Type jsonType)
            throws Exception {
        Message msg = new DefaultMessage();
        msg.setHeaders(headers);
        msg.setPayload(buildMessagePayload(headers, bodyBytes, messageContext, jsonType));
        return msg;
    }

    // 构建 payload
    protected Object buildMessagePayload(Map<String, String> headers, byte[] bodyBytes, T messageContext, Type jsonType)
            throws Exception {
        // The decoder path resolves the target class from the context's payload class name and
        // ignores jsonType.
        if (decoder != null) {
            Class<?> clz = ClassUtil.getClass(messageContext.getPayloadClass());
            return decoder.decode(bodyBytes, messageContext.getContentEncoding(), clz);
        }
        // Without a decoder, the listener's generic payload type, the content type and the
        // encoding drive deserialization.
        return MessageConvertUtil
                .deserializePayloadWithMethod(bodyBytes, messageContext.getContentEncoding(), jsonType,
                        messageContext.getPayloadClass(), messageContext.getContentType());
    }

    /**
     * The array is sized by getCount but filled only up to types.length, so any extra slots stay
     * null; each parameter is matched by the first rule that fits: MessageContext, then Message,
     * then exactly String, else the extension hook.
     */
    protected Object[] bulidInvokeParams(ListenerBinding listener, Message message, T messageContext, byte[] bodyBytes)
            throws Exception {
        Class<?>[] types = listener.getTypes();
        Object[] params = new Object[listener.getCount()];
        for (int i = 0; i < types.length; i++) {
            if (MessageContext.class.isAssignableFrom(types[i])) {
                params[i] = messageContext;
            } else if (Message.class.isAssignableFrom(types[i])) {
                params[i] = message;
            } else if (String.class.equals(types[i])) {
                params[i] = getStringParam(messageContext, message, bodyBytes);
            } else {
                params[i] = buildExtendParams(types[i], message, messageContext);
            }
        }
        return params;
    }

    /**
     * Only these three content types qualify for the raw-bytes String fallback; null or empty
     * means no.
     */
    private boolean isSupportContentType(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return false;
        }
        return ("application/json".equals(contentType))
                || ("application/x-java-object".equals(contentType))
                || ("application/binary".equals(contentType));
    }

    /**
     * For an empty-string payload with a whitelisted content type, the payload is replaced by the
     * raw bytes and the bytes are decoded, e.g. application/json with no encoding gives a UTF-8
     * string. A non-empty String payload is passed through as is, and any other payload yields
     * null.
     */
    private String getStringParam(MessageContext context, Message message, byte[] bodyBytes) throws UnsupportedEncodingException {
        Object pl = message.getPayload();
        if ("".equals(pl) && isSupportContentType(context.getContentType())) {
            // This changes the shared Message, so a Message parameter later in the same call sees
            // byte[] rather than "".
            message.setPayload(bodyBytes);
            String charset = context.getContentEncoding();
            if (StringUtils.isEmpty(charset)) {
                charset = "UTF-8";
            }
            // An unknown charset throws UnsupportedEncodingException, which reaches
            // doListenerCall's generic handler and so goes to dealRetry.
            return new String(bodyBytes, charset);
        }
        if (pl instanceof String) {
            return (String) message.getPayload();
        }
        return null;
    }

    /**
     * setAccessible lets non-public listener methods be called; anything the method itself throws
     * comes back wrapped in InvocationTargetException, which doListenerCall unwraps.
     */
    protected Object consumeMessage(ListenerBinding listener, Message message, T messageContext, byte[] bodyBytes)
            throws Exception {
        Method method = listener.getMethod();
        method.setAccessible(true);
        Object[] params = bulidInvokeParams(listener, message, messageContext, bodyBytes);
        return method.invoke(listener.getInstance(), params);
    }

    /**
     * The reply carries the exception message, where string concatenation turns a null message
     * into "null". With no exception it carries the result, or "" for null. The reply keeps the
     * incoming postback UUID so the requester can pair it with its request.
     */
    protected void postBackResult(Map<String, String> headers, Object obj, Throwable ex) {
        Message back = new DefaultMessage();
        back.setTopic(MessageHeaderUtil.getPostbackTopic(headers));

        if (ex != null) {
            back.setPayload("" + ex.getMessage());
        } else {
            if (obj == null) {
                back.setPayload("");
            } else {
                back.setPayload(obj);
            }
        }

        Map<String, String> backHeaders = back.getHeaders();
        MessageHeaderUtil.markPostbackMessage(backHeaders);
        MessageHeaderUtil.setPostbackUUID(backHeaders, MessageHeaderUtil.getPostbackUUID(headers));

        B output = null;
        try {
            output = generatePostbackOutput(headers);
            // The temporary output is registered only for this single publish and removed in
            // finally; only BaseMqException is caught and logged.
            MessageUtil.addOutput(output);
            MessageUtil.publish(output.getInstanceId(), back);
        } catch (BaseMqException e) {
            logger.warn("{} input instance [{}] send postback message failed.", brokerType, binding.getInstanceId(), e);
        } finally {
            MessageUtil.removeOutput(output);
        }
    }

    /**
     * Creates a fresh binding of the same runtime class by reflection, with a random instance id
     * and the same binder. It has no auto-retry, a zero retry count and synchronous confirm, and
     * takes its destination and topic from the postback headers. It returns null when the
     * reflective creation gives null.
     */
    protected B generatePostbackOutput(Map<String, String> headers) {
        @SuppressWarnings("unchecked")
        B b = (B) ClassUtil.newInstance(binding.getClass().getName());
        if (b != null) {
            b.setInstanceId(UUID.randomUUID().toString());
            b.setBinder(binding.getBinder());
            b.setBinderBean(binding.getBinderBean());

            b.setAutoRetry(false);
            b.setErrorStrategy("retry_count");
            b.setAsyncConfirm(false);
            b.setRetryCount(0);
            b.setDestination(MessageHeaderUtil.getPostbackDestination(headers));
            b.setTopic(MessageHeaderUtil.getPostbackTopic(headers));

            extendPostbackOutput(b);
        }
        return b;
    }

    /**
     * Hook for subclasses to adjust the postback binding before it is used; the default does
     * nothing.
     */
    public void extendPostbackOutput(B bi) {
    }

    /**
     * Every Throwable from doPush, including noMatchListener's exception, is logged and swallowed,
     * and the ConsumeResult is dropped.
     */
    @Override
    public void push(byte[] bodyBytes, Object... objects) {
        try {
            this.doPush(bodyBytes, objects);
        } catch (Throwable throwable) {
            logger.error("", throwable);
        }
    }

    /**
     * Returns SUCCESS as soon as one matching listener reports success and RECONSUME_LATER when
     * every matching listener returned false. When none matched, noMatchListener throws, so no
     * result is returned.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Object doPush(byte[] bodyBytes, Object... objects) throws Throwable {
        // **********************
        // 1. prepare for trace
        Map<String, String> headers = this.buildMessageHeaders(objects);
        // Tracing needs the instance switch, library support and a header that allows it; canTrace
        // only gates the start here and the end in noMatchListener.
        boolean canTrace = this.traceEnabled && TRACE_SUPPORT && MessageHeaderUtil.canTrace(headers);
        boolean isConsumeRetry = MessageHeaderUtil.isConsumeRetry(headers);
        Map<String, TraceLogAdapter> logs = null;

        if (canTrace) {
            try {
                logs = appendStartTraceLog(headers, isConsumeRetry);
            } catch (Exception e) {
                // A failed trace start leaves logs null; appendEndTraceLog then returns at its
                // empty check, so later trace calls do nothing.
                canTrace = false;
                logger.error("{} input [{}] append trace log error, which the message's topic is [{}]. ", brokerType,
                        binding.getInstanceId(), MessageHeaderUtil.getTopic(headers), e);
            }
        }
        // 2.messageContext
        T messageContext = this.buildMessageContext(headers, objects);
        // Separates "no listener matched", which rejects and throws, from "listeners matched but
        // all failed", which returns RECONSUME_LATER.
        boolean doFlag = false;
        for (ListenerBinding listener : listeners) {
            if (!judgeCondition(listener, headers))
                continue;
            doFlag = true;
            if (this.doListenerCall(listener, headers, bodyBytes, logs, messageContext, isConsumeRetry, objects))
                return ConsumeResult.SUCCESS;
        }

        if (!doFlag) {
            noMatchListener(messageContext, headers, bodyBytes, canTrace, logs, isConsumeRetry);
        }
        return ConsumeResult.RECONSUME_LATER;
    }

    /**
     * Rejects the message without checking any ack flags and closes the trace as failed. It then
     * always throws a CONSUMER_BIZ BizMqException naming the topic and message UUID; a reject
     * failure is only logged.
     */
    protected void noMatchListener(T messageContext, Map<String, String> headers, byte[] bodyBytes, boolean canTrace,
                                   Map<String, TraceLogAdapter> logs, boolean isConsumeRetry) {
        String err = "%s message [ inputId: %s, topic : %s, messageUUID : %s ] didn't match a listener or didn't meet the listening conditions.";
        BizMqException e = new BizMqException(MqErrorCode.CONSUMER_BIZ, String
                .format(err, brokerType, binding.getInstanceId(), messageContext.getTopic(),
                        MessageHeaderUtil.getHeader(headers, "hs-mq-msg-uuid")));

        try {
            this.rejectMessage(headers, bodyBytes, messageContext);
        } catch (Exception e1) {
            logger.error("{} input [{}] reject a message failed, which topic : [{}] , messageUUID : [{}].", brokerType,
                    binding.getInstanceId(), messageContext.getTopic(),
                    MessageHeaderUtil.getHeader(headers, "hs-mq-msg-uuid"), e1);
        } finally {
            if (canTrace) {
                try {
                    appendEndTraceLog(logs, isConsumeRetry, false, e);
                } catch (Exception e1) {
                    logger.error("{} input [{}] append trace log error, which the message' topic is [{}]. ", brokerType,
                            binding.getInstanceId(), MessageHeaderUtil.getTopic(headers), e1);
                }
            }
        }
        throw e;
    }


    /**
     * Any decoding failure becomes a SERIALIZATION BizMqException, so doListenerCall handles a bad
     * body as a non-retryable error.
     */
    protected Message assembleMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext,
                                      ListenerBinding listener) {
        Message message;
        try {
            message = buildMessage(headers, bodyBytes, messageContext, listener.getPayloadJsonType());
        } catch (Exception e) {
            String errInfo = String.format("%s input [%s] parse a message body failed, which topic is [%s].",
                    brokerType, binding.getInstanceId(), messageContext.getTopic());
            throw new BizMqException(MqErrorCode.SERIALIZATION, e, errInfo);
        }
        return message;
    }


    /**
     * @return 成功则直接返回 true
     */
    protected boolean doListenerCall(ListenerBinding listener, Map<String, String> headers, byte[] bodyBytes,
                                     Map<String, TraceLogAdapter> logs, T messageContext, boolean isConsumeRetry,
                                     Object... objects) throws Throwable {
        Object result = null;
        Throwable traceEx = null;
        boolean continueRetry = false;

        try {
            Message message = assembleMessage(headers, bodyBytes, messageContext, listener);

            //监控
            headers = message.getHeaders();
            String timestamp = headers.get("timestamp");
            if (StringUtils.isNoneBlank(timestamp)) {
                // The header holds epoch milliseconds; e.g. now 1000050000 minus timestamp
                // 1000000000 is 50000 ms, which is over 30000 and logs a backlog warning. A
                // non-numeric value throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it is handled as non-retryable.
                long time = System.currentTimeMillis() - Long.valueOf(timestamp);
                if (time > 30 * 1000) {
                    logger.warn("实例[{}]对应队列积压严重，消息超过[" + time + "", listener.getInstanceId());
                }
            }

            result = consumeMessage(listener, message, messageContext, bodyBytes);


            // The finally block still runs after this return, and since traceEx is null it acks
            // the success.
            return true;

        } catch (BizMqException | IllegalArgumentException | IllegalAccessException e) {
            traceEx = e;
            setHeaderTraceFlagEnabled(headers);
            //标记错误信息
            markErrorInHeadersIfNeeded(e, listener, headers);
            return this.dealUnRetryError(listener, headers, bodyBytes, messageContext);
        } catch (InvocationTargetException e) {
            logger.error("调用目标方法失败", e);
            // The decision uses the listener's own exception, not the reflection wrapper, so a
            // BizMqException thrown by the listener can be told apart.
            traceEx = e.getCause();
            setHeaderTraceFlagEnabled(headers);
            continueRetry = dealMethodInvocationError(listener, traceEx, headers, bodyBytes, messageContext);
        } catch (Exception e) {
            traceEx = e;
            setHeaderTraceFlagEnabled(headers);
            // Any other exception, e.g. a bad charset in getStringParam, goes through the retry
            // strategy.
            continueRetry = this.dealRetry(listener, e, headers, messageContext, bodyBytes);
        } finally {

            // Trace and log failures are caught here so that the postback and ack below still run.
            try {
                this.doLog(logs, traceEx, isConsumeRetry, continueRetry, headers);
            } catch (Exception e) {
                logger.error("Rabbit input [{}] append trace log error, which the message' topic is [{}]. ",
                        binding.getInstanceId(), MessageHeaderUtil.getTopic(headers), e);
            }

            // when postback...
            if (!isConsumeRetry && MessageHeaderUtil.isPostbackNeeded(headers)) {
                this.postBackResult(headers, result, traceEx);
            }

            // doing ack
            if (traceEx == null && !dealUserAction(listener, messageContext, headers, bodyBytes)) {
                this.doAckMessage(headers, bodyBytes, messageContext, false, false);
            }
        }

        // Reached only after the InvocationTargetException or generic handler; it returns false
        // whether or not a retry was scheduled.
        return false;
    }

    /**
     * When trace flags are supported and the current trace context carries "0", the header flag is
     * set to "1" so the failed message is marked in its headers.
     */
    private void setHeaderTraceFlagEnabled(Map<String, String> headers) {
        if (TraceContextParamUtil.supportTraceFlag()) {
            String traceFlag = TraceContext.get().getTraceFlag();
            if ("0".equals(traceFlag)) {
                MessageHeaderUtil.setTraceFlag(headers, "1");
            }
        }
    }

    /**
     * binder 可以对此进行重写, 默认会返回 false 进行走默认的处理逻辑。
     */
    protected boolean dealUserAction(ListenerBinding listener, T messageContext, Map<String, String> headers,
                                     byte[] bodyBytes) {
        return false;
    }


    /**
     * @param traceEx        已经处理完wrap 处理行为的异常原因
     * @return 是否继续重试
     */
    protected boolean dealMethodInvocationError(ListenerBinding listener, Throwable traceEx,
                                                Map<String, String> headers, byte[] bodyBytes, T messageContext) {
        boolean continueRetry = false;
        if (listener.isException()) {
            if (traceEx instanceof BizMqException) {
                markErrorInHeadersIfNeeded(traceEx, listener, headers);
                this.doRejectMessage(headers, bodyBytes, messageContext, true);
            } else {
                continueRetry = this.dealRetry(listener, traceEx, headers, messageContext, bodyBytes);
            }
        } else {
            this.doAckMessage(headers, bodyBytes, messageContext, true, true);
        }
        return continueRetry;
    }


    /**
     * Writes an error string of the form brokerType::instanceId::class::method::message. The
     * first-error time is set only while the stored value is negative, so the first failure's time
     * survives retries, and the retry count is set to 0 only when it reads -1.
     */
    protected void markErrorInHeadersIfNeeded(Throwable e, ListenerBinding listener,
                                              Map<String, String> headers) {
        String err = brokerType + "::" + binding.getInstanceId() + "::"
                + listener.getInstance().getClass().getName() + "::" + listener.getMethod().getName() + "::"
                + (e != null? e.getMessage() : "user action");
        headers.put("hs-mq-error-message", err);
        //设置第一次出错时间
        long time = MessageHeaderUtil.getConsumeFirstErrorTime(headers);
        if (time < 0) {
            time = System.currentTimeMillis();
            MessageHeaderUtil.setConsumeFirstErrorTime(headers, time);
        }
        //设置消费次数
        Integer count = MessageHeaderUtil.getConsumeRetryCount(headers);
        if (count == -1) {
            MessageHeaderUtil.setConsumeRetryCount(headers, 0);
        }
    }

    /**
     * Under isException the message is rejected and false lets doPush try the next listener.
     * Otherwise it is acked as a consume error and true makes doPush return SUCCESS.
     */
    private boolean dealUnRetryError(ListenerBinding listener, Map<String, String> headers, byte[] bodyBytes,
                                     T messageContext) {
        if (listener.isException()) {
            this.doRejectMessage(headers, bodyBytes, messageContext, false);
            return false;
        } else {
            this.doAckMessage(headers, bodyBytes, messageContext, true, false);
            return true;
        }
    }


    /**
     * Closes the trace whenever tracing is globally on; if logs is null, appendEndTraceLog returns
     * at once. After that it logs only failures.
     */
    private void doLog(Map<String, TraceLogAdapter> logs, Throwable traceEx, boolean isConsumeRetry,
                       boolean continueRetry, Map<String, String> headers) {
        if (traceEnabled && TRACE_SUPPORT )
        {
            appendEndTraceLog(logs, isConsumeRetry, continueRetry, traceEx);
        }

        if (traceEx == null)
            return;

        // *****************
        // doing logger
        String topic = MessageHeaderUtil.getTopic(headers);
        String uuid = MessageHeaderUtil.getHeader(headers, "hs-mq-msg-uuid");
        if (!isConsumeRetry) {
            logger.error(
                    "{} input [{}] consume a message [topic:{}, messageUUID:{}] failed, reason : {}. ",
                    brokerType, this.binding.getInstanceId(), topic, uuid, traceEx.getMessage(), traceEx);
        } else {
            // On a retry, the log shows the first error time in that fixed offset and the retry
            // count minus one, e.g. a header count of 3 logs 2.
            Long fet = MessageHeaderUtil.getConsumeFirstErrorTime(headers);
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(fet), ZoneOffset.of("+8"));
            logger.error(
                    "{} input [{}] reconsume a message [topic:{}, messageUUID:{},firstErrorTime:{},retryCount:{}] failed, reason : . ",
                    brokerType, this.binding.getInstanceId(), topic, uuid, time.format(formatter),
                    MessageHeaderUtil.getConsumeRetryCount(headers) - 1, traceEx);
        }
    }


    /**
     * forceAutoAck suppresses every reject. A user error is rejected only under autoAck; any other
     * error is rejected unconditionally. Reject failures are only logged.
     */
    protected void doRejectMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext, boolean userError) {
        try {
            if (binding.isForceAutoAck())
                return;

            if (userError) {
                if (binding.isAutoAck()) {
                    this.rejectMessage(headers, bodyBytes, messageContext);
                }
            } else {
                this.rejectMessage(headers, bodyBytes, messageContext);
            }
        } catch (Exception e) {
            logger.warn("{} input [{}] doing message rejected failed.", brokerType, binding.getInstanceId(), e);
        }
    }

    /**
     * forceAutoAck suppresses every ack. A user error is acked only under autoAck; a consume error
     * is always acked; a success is acked only under autoAck. For example, a successful call with
     * autoAck false is not acked here.
     */
    protected void doAckMessage(Map<String, String> headers, byte[] bodyBytes, T messageContext, boolean consumeError, boolean userError) {
        try {
            if (binding.isForceAutoAck())
                return;

            if (userError) {
                if (binding.isAutoAck()) {
                    this.ackMessage(headers, bodyBytes, messageContext);
                }

                return;
            }

            if (consumeError) {
                this.ackMessage(headers, bodyBytes, messageContext);
            } else {
                if (binding.isAutoAck()) {
                    this.ackMessage(headers, bodyBytes, messageContext);
                }

            }
        } catch (Exception e) {
            logger.warn("{} input [{}] doing message ack failed.", brokerType, binding.getInstanceId(), e);
        }
    }


    /**
     * @return 是否继续重试
     */
    protected boolean dealRetry(ListenerBinding listener, Throwable e, Map<String, String> headers,
                                T messageContext, byte[] bodyBytes) {
        if (listener.isException()) {
            markErrorInHeadersIfNeeded(e, listener, headers);
            // 按错误策略处理
            try {
                return this.dealErrorStrategy(headers, messageContext, bodyBytes);
            } catch (Exception e1) {
                logger.error("{} input [{}] doing message retry error.", brokerType, binding.getInstanceId(), e1);
            }
        } else {
            if (!binding.isForceAutoAck()) {
                try {
                    this.ackMessage(headers, bodyBytes, messageContext);
                } catch (Exception e1) {
                    logger.error("{} input [{}] doing message ack error.", brokerType, binding.getInstanceId(), e1);
                }
            }
        }

        return false;
    }

    /**
     * With no MessageRetry the message is rejected and retrying stops; otherwise the retry's
     * boolean result is returned as the "continue retrying" flag.
     */
    protected boolean dealErrorStrategy(Map<String, String> headers, T messageContext, byte[] bodyBytes)
            throws Exception {
        if (this.retry == null) {
            this.rejectMessage(headers, bodyBytes, messageContext);
            return false;
        }

        return this.retry.retry(headers, bodyBytes, messageContext);
    }


    /**
     * Hook for the new consume trace mode when the headers carry no new trace id; the default
     * returns null and leaves the choice to inStartLogTrace.
     */
    protected String generatorTraceId(String messageUUID) {
        return null;
    }

    /**
     * New consume trace mode takes a fresh trace id and records the source trace id and message
     * UUID in an extra JSON package. The other mode continues the propagated trace, depot and span
     * ids. Either way, the resulting trace id is written back into the headers.
     */
    protected MQTraceLogAdapter appendBrokerSR(Map<String, String> headers, boolean isConsumeRetry) {
        String traceId;
        String depotId;
        String spanId;

        ObjectNode node = JsonUtil.getObjectMapper().createObjectNode();
        if (useConsumeNewTrace) {// 新traceId
            traceId = MessageHeaderUtil.getConsumeNewTraceId(headers);
            if (StringUtils.isEmpty(traceId)) {
                traceId = generatorTraceId(headers.get("hs-mq-msg-uuid"));
            }
            depotId = null;
            spanId = null;

            node.put("mq_consumer_source_traceid", MessageHeaderUtil.getTraceId(headers));
            node.put("message_uuid", headers.get("hs-mq-msg-uuid"));
        } else {
            traceId = MessageHeaderUtil.getTraceId(headers);
            depotId = MessageHeaderUtil.getDepotId(headers);
            spanId = MessageHeaderUtil.getSpanId(headers);
        }

        MQTraceLogAdapter mqSR = MQTraceUtilsAdapter.inStartLogTrace(traceId, depotId, spanId,
                MessageHeaderUtil.getTopic(headers), MessageHeaderUtil.getContentEncoding(headers), null);

        if (mqSR == null)
            return null;

        MessageHeaderUtil.setConsumeNewTraceId(headers, mqSR.getTraceId());
        mqSR.setIp(brokerAddress);
        mqSR.setName(brokerName);

        // On a consume retry, the package also records the UUID, retry count and first error time.
        if (isConsumeRetry) {
            node.put("message_uuid", headers.get("hs-mq-msg-uuid"));
            node.put("retry_count", MessageHeaderUtil.getConsumeRetryCount(headers));
            Instant ins = Instant.ofEpochMilli(MessageHeaderUtil.getConsumeFirstErrorTime(headers));
            node.put("first_error_time", LocalDateTime.ofInstant(ins, ZoneOffset.of("+8"))
                    .format(DateTimeFormatter.ofPattern("")));
        }

        // ObjectNode.put stores a null value as a JSON null node, so this is true whenever either
        // branch above wrote message_uuid, even with a null UUID.
        if (node.get("message_uuid") != null) {
            mqSR.setMyPackage(node.toString());
        }
        return mqSR;
    }

    /**
     * Derives the broker's client-send record from the server-receive record and stamps it with
     * the broker name and address; a null input yields null.
     */
    protected MQTraceLogAdapter appendBrokerCS(MQTraceLogAdapter mqSR) {
        if (mqSR == null)
            return null;

        MQTraceLogAdapter mqcs = MQTraceUtilsAdapter.outStartLogTrace(mqSR, mqSR.getServerName(), mqSR.getCharset());
        if (mqcs != null) {
            mqcs.setName(brokerName);
            mqcs.setIp(brokerAddress);
        }
        return mqcs;
    }

    /**
     * Opens the consumer-side receive record as a child of the broker's client-send record,
     * reusing its trace and span ids, and makes it the current trace.
     */
    protected MQTraceLogAdapter appendClientSR(MQTraceLogAdapter mqCS) {
        if (mqCS == null)
            return null;

        MQTraceLogAdapter sr = MQTraceUtilsAdapter.inStartLogTrace(mqCS.getTraceId(), null, mqCS.getSpanId(),
                mqCS.getServerName(), mqCS.getCharset(), null);
        MQTraceUtilsAdapter.putCurrentTrace(sr);

        return sr;
    }

    /**
     * Closes the consumer-side record that appendClientSR opened; the cast assumes the stored log
     * is an MQTraceLogAdapter.
     */
    protected MQTraceLogAdapter appendClientSS(TraceLogAdapter clientSR) {
        if (clientSR == null)
            return null;

        MQTraceLogAdapter csr = (MQTraceLogAdapter) clientSR;
        return MQTraceUtilsAdapter.inEndLogTrace(csr, null);
    }

    /**
     * Closes the broker side with the outcome, which is the exception or null, and stamps the
     * broker name and address.
     */
    protected MQTraceLogAdapter appendBrokerCR(MQTraceLogAdapter clientSS, Object result) {
        if (clientSS == null)
            return null;

        MQTraceLogAdapter mqCR = MQTraceUtilsAdapter.outEndLogTrace(clientSS, null, clientSS.getCharset(), result);
        if (mqCR != null) {
            mqCR.setName(brokerName);
            mqCR.setIp(brokerAddress);
        }
        return mqCR;
    }

    /**
     * New API: the header trace flag goes into the context, the context is set up from the header
     * trace and span ids, an entry span is opened, its span id is written back into the headers as
     * the origin span, and the context is re-set to that span. Old API: broker receive, broker
     * send and client receive are chained, each null when the one before is null.
     */
    protected Map<String, TraceLogAdapter> appendStartTraceLog(Map<String, String> headers, boolean isConsumeRetry) {
        Map<String, TraceLogAdapter> logs = new HashMap<>();
        if (NEW_TRACE_API) {
            if (TraceContextParamUtil.supportTraceFlag()) {
                String traceFlag = MessageHeaderUtil.getTraceFlag(headers);
                if (StringUtils.isNotEmpty(traceFlag)) {
                    TraceContextParamUtil.setTraceFlag(traceFlag);
                }
            }
            String traceId = MessageHeaderUtil.getTraceId(headers);
            String spanId = MessageHeaderUtil.getSpanId(headers);
            String topic = MessageHeaderUtil.getTopic(headers);
            String encoding = MessageHeaderUtil.getContentEncoding(headers);
            String originSpanId = MessageHeaderUtil.getOriginSpanId(headers);
            MQTraceUtilsAdapter.init(traceId, spanId);
            EntrySpanAdapter s = MQTraceUtilsAdapter.createEntrySpan(topic, encoding, brokerName, originSpanId);
            if (s != null) {
                s.setBrokerIp(this.brokerAddress);
                MessageHeaderUtil.setOriginSpanId(headers, s.getSpanId());
                MQTraceUtilsAdapter.init(traceId, s.getSpanId());
                logs.put("new_api", s);
            }
        } else {
            // mq producer sr on source code;
            MQTraceLogAdapter mqSR = appendBrokerSR(headers, isConsumeRetry);
            logs.put("", mqSR);

            MQTraceLogAdapter mqCS = appendBrokerCS(mqSR);
            logs.put("", mqCS);

            // mq consumer sr on source code
            MQTraceLogAdapter clientSR = appendClientSR(mqCS);
            MQTraceUtilsAdapter.putCurrentTrace(clientSR);

            logs.put("clientSR", clientSR);
        }
        return logs;
    }

    /**
     * Does nothing for null or empty logs. On error the context trace flag "0" is raised to "1".
     */
    protected void appendEndTraceLog(Map<String, TraceLogAdapter> logs, boolean isConsumeRetry,
                                     boolean canContinueRetry, Object e) {
        if (CollectionUtils.isEmpty(logs)) {
            return;
        }
        if (NEW_TRACE_API) {
            if (TraceContextParamUtil.supportTraceFlag() && "0".equals(TraceContextParamUtil.getTraceFlag()) && e != null) {
                TraceContextParamUtil.setTraceFlag("1");
            }
            TraceLogAdapter na = logs.get("new_api");
            if (na == null) {
                return;
            }

            AbstractSpanAdapter span = (AbstractSpanAdapter) na;
            span.setMessage(e);

            // Spans are finished on success, on first delivery, or on a retry that will not
            // continue. A failed retry that will continue is discarded so the next attempt can
            // report it instead.
            if (e == null || (isConsumeRetry && !canContinueRetry) || (!isConsumeRetry)) {
                MQTraceUtilsAdapter.finish();
            } else {
                MQTraceUtilsAdapter.remove();
            }
        } else {

            // The old API closes the client record, then the broker record with the outcome, and
            // writes every collected adapter under the same finish rule as the new API.
            MQTraceLogAdapter clientSS = appendClientSS(logs.get("clientSR"));
            logs.put("clientSS", clientSS);

            MQTraceLogAdapter mqCR = appendBrokerCR(clientSS, e);
            logs.put("", mqCR);

            logs.remove("");

            if (e == null || (isConsumeRetry && !canContinueRetry) || (!isConsumeRetry)) {
                logTrace(logs.values().toArray(new MQTraceLogAdapter[0]));
            }
        }
    }


    /**
     * Writes the trace records through the Spring context; any failure is only logged as a
     * warning, so tracing never breaks consumption.
     */
    protected void logTrace(MQTraceLogAdapter... logs) {
        try {
            MQTraceUtilsAdapter.logTrace(SpringContext.getContext(), logs);
        } catch (Exception e) {
            logger.warn("", e);
        }
    }
}
