/*
 * Base for message-queue output invokers: publish wraps a subclass's doPublish with header
 * stamping, trace begin/end logging, caching of failed messages for retry, and publish statistics.
 * setBinding must come first, because afterPropertiesSet derives the broker name and address and
 * optionally loads the callback, encoder, cache, monitor and trace span cache. With async
 * confirmation, broker results come back through addConfirmCallback, which passes the messages to
 * the user callback and finishes the cached trace spans. publishAndReceive builds request/reply on
 * top of publish, using postback headers, a temporary input binding and a PendingReply that is
 * found by its postback UUID.
 */
package com.wellebex.jrescloud.mq.invoker;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.cache.MqCache;
import com.wellebex.jrescloud.mq.callback.Callback;
import com.wellebex.jrescloud.mq.callback.ConfirmCallback;
import com.wellebex.jrescloud.mq.callback.MessagePublishCallback;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.formatter.MqPayloadEncoder;
import com.wellebex.jrescloud.mq.hodler.PendingReply;
import com.wellebex.jrescloud.mq.hodler.ReplyHolder;
import com.wellebex.jrescloud.mq.listener.MessageNonConvertListener;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.monitor.AsyncStatMonitor;
import com.wellebex.jrescloud.mq.trace.MQTraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.MQTraceUtilsAdapter;
import com.wellebex.jrescloud.mq.trace.TraceLogAdapter;
import com.wellebex.jrescloud.mq.trace.TraceSwitch;
import com.wellebex.jrescloud.mq.trace.newapi.AbstractSpanAdapter;
import com.wellebex.jrescloud.mq.trace.newapi.ExitSpanAdapter;
import com.wellebex.jrescloud.mq.util.ClassUtil;
import com.wellebex.jrescloud.mq.util.MessageConfirmCallbackUtil;
import com.wellebex.jrescloud.mq.util.MessageConvertUtil;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import com.wellebex.jrescloud.mq.util.NameUtil;
import com.wellebex.jrescloud.mq.util.TraceContextParamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invoker实现抽象基类
 * <p>
 * 实现Invoker抽象基类
 * </p>
 *
 */
public abstract class AbstractOutputInvoker<R extends Binder, T extends Binding<R>> implements OutputInvoker<R, T> {
    private final static Logger log = LoggerFactory.getLogger(AbstractOutputInvoker.class);

    /**
     * Both flags are computed once, when the class loads. NEW_TRACE_API chooses between span-based
     * tracing (ExitSpanAdapter) and old start/end log pairs in every trace method below.
     */
    protected final static boolean TRACE_SUPPORT = MQTraceUtilsAdapter.support();
    protected final static boolean NEW_TRACE_API = MQTraceUtilsAdapter.isNewApi();

    /**
     * Copied from TraceSwitch.traceEnabled in afterPropertiesSet, so a later change to the switch
     * does not reach an invoker that is already bound.
     */
    protected boolean traceEnabled;

    /**
     * Assigned only through setBinding. Most methods dereference it, so calling them before
     * setBinding throws a NullPointerException.
     */
    protected T binding;
    /**
     * Looked up from the Spring context only while null. If the lookup fails it stays null, and
     * stat then does nothing.
     */
    protected AsyncStatMonitor monitor;

    /**
     * Holds failed messages for automatic retry and drops them after a successful republish. When
     * null, both save and delete do nothing.
     */
    protected MqCache cache;

    /**
     * Created only for async-confirm bindings that name a callback class. When null, confirmations
     * only drive tracing.
     */
    protected Callback callback;

    /**
     * "sofa" when the binding has no binder id, otherwise the binder bean's type. Used in
     * brokerName and in every error message.
     */
    protected String brokerType;

    protected String brokerName;

    protected String brokerAddress;

    protected String bindingClassName;

    protected MqPayloadEncoder encoder;

    /**
     * Keyed by message UUID. Holds exit spans from appendBeginLog until addBrokerTraceLog removes
     * and finishes them when the confirm arrives.
     */
    protected Map<String, ExitSpanAdapter> traceCache;

    /**
     * 发送消息
     *
     * @param message 待发送消息
     * @throws Exception 发送失败
     */
    public abstract void doPublish(Message message) throws Exception;

    /**
     * A failure is reported with error code "-1" and a success with null. Monitor exceptions are
     * only logged, so statistics never break a publish.
     */
    protected void stat(boolean success, long timeDiff) {
        if (monitor != null) {
            try {
                monitor.statPublishData(binding.getInstanceId(), success ? null : "-1", timeDiff);
            } catch (Exception e) {
                log.warn("submit monitor task failed.", e);
            }
        }
    }

    @Override
    public T getBinding() {
        return this.binding;
    }

    /**
     * Setting a binding immediately re-derives the broker fields and reruns every init step. The
     * cache and monitor are kept if they were already present.
     */
    public void setBinding(T binding) {
        this.binding = binding;
        afterPropertiesSet();
    }

    /**
     * Always reports healthy unless a subclass overrides it.
     */
    public boolean checkHealth() {
        return true;
    }

    /**
     * brokerType is set first because the error messages built in initCallback and initEncoder
     * include it.
     */
    protected void afterPropertiesSet() {
        String binderId = binding.getBinder();
        if (StringUtils.isEmpty(binderId)) {
            brokerType = "sofa";
        }else {
            brokerType = binding.getBinderBean().getBinderType();
        }
        brokerName = brokerType + " MQ Broker";
        // The address is null when the binding has no binder bean. Trace code then skips setting
        // the IP.
        brokerAddress = (binding.getBinderBean() != null ? binding.getBinderBean().getAddress() : null);
        bindingClassName = binding.getClass().getName();
        if (binding.isAsyncConfirm()) {
            initCallback();
        }
        initEncoder();
        initCache();
        initMonitor();
        traceEnabled = TraceSwitch.traceEnabled;
        // The span cache is only needed when spans outlive publish, which happens with async
        // confirmation and the new trace API.
        if (traceEnabled && NEW_TRACE_API && binding.isAsyncConfirm()) {
            traceCache = new ConcurrentHashMap<>();
        }
    }

    /**
     * Instantiates the class named by the binding's encoder through its no-arg constructor. An
     * empty name leaves encoder null, so serializePayload falls back to MessageConvertUtil.
     * Failure throws a CONFIG BizMqException out of setBinding.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initEncoder() {
        String en = binding.getEncoder();
        if (StringUtils.isEmpty(en)) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(en);
            encoder = (MqPayloadEncoder) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            String tmp = "%s output [%s] cannot instance the encoder [%s].";
            throw new BizMqException(MqErrorCode.CONFIG, e,
                    String.format(tmp, brokerType, binding.getInstanceId(), en));
        }
    }

    /**
     * Fetches the bean named "getAmqpCache". A failed lookup is only logged and leaves cache null,
     * which turns off save, delete and republish cleanup.
     */
    protected void initCache() {
        if (cache == null) {
            try {
                cache = SpringContext.getBean("getAmqpCache", MqCache.class);
                log.debug("请排除依赖jrescloud-mq-cache或设置hs.mq.cache.enable=false，然后增加依赖jrescloud-mq-db。使用可靠消息发送模式，2.1.9版本及以上支持！");

            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
    }

    protected void initMonitor() {
        if (monitor == null) {
            try {
                monitor = SpringContext.getBean(AsyncStatMonitor.class);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
    }

    /**
     * Loads the confirm callback by reflection in the same way as initEncoder. A bad class name
     * throws a CONFIG BizMqException, so setBinding fails.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initCallback() {
        String cb = binding.getConfirmCallback();
        if (StringUtils.isEmpty(cb)) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(cb);
            callback = (Callback) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("监听回调类初始化失败");
            String tmp = "%s output [%s] cannot instance the callback [%s].";
            throw new BizMqException(MqErrorCode.CONFIG,
                    String.format(tmp, brokerType, binding.getInstanceId(), cb));
        }
    }

    /**
     * Receives broker confirmations. An empty list, or a null first element, returns at once.
     * Otherwise the user callback is wrapped in a CallbackTask and handed to
     * MessageConfirmCallbackUtil.execute, and the broker trace leg is then recorded for each
     * message.
     */
    public void addConfirmCallback(List<Message> msgs, boolean success, BaseMqException e) {
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        if (msgs.get(0) == null) {
            return;
        }
        if (callback != null) {
            MessageConfirmCallbackUtil.execute(new CallbackTask(callback, msgs,
                    binding.getInstanceId(), success, e));
        }
        if (traceEnabled && TRACE_SUPPORT) {
            addAsyncBrokerTraceLog(msgs, e);
        }
    }

    /**
     * Records the broker leg of the trace for one message. Nothing is recorded when the headers
     * forbid tracing or when a republished message failed. With the new API the thread's trace
     * context is cleared in those cases.
     */
    public void addBrokerTraceLog(Message message, BaseMqException e) {
        boolean isRepub = MessageHeaderUtil.isRepublish(message.getHeaders());
        boolean canTrace = MessageHeaderUtil.canTrace(message.getHeaders());

        if (!canTrace || isRepub && e != null) {
            if (NEW_TRACE_API) {
                MQTraceUtilsAdapter.remove();
            }
            return;
        }

        // The span is removed from traceCache so it is finished only once. If no entry exists,
        // nothing is reported; appendBeginLog caches spans only for bindings that use both async
        // confirm and auto retry.
        if (NEW_TRACE_API) {
            ExitSpanAdapter cachedSpan = traceCache.remove(message.getMsgUUID());
            if (cachedSpan == null) {
                return;
            }
            ExitSpanAdapter clonedSpan = cachedSpan.rawClone();
            MQTraceUtilsAdapter.finishAsync(clonedSpan);
        } else {
            // Old API: rebuilds a start/end log pair from the trace headers that appendLog2Header
            // wrote at publish time, and labels both with the broker name and address.
            String traceId = MessageHeaderUtil.getTraceId(message.getHeaders());
            String spanId = MessageHeaderUtil.getSpanId(message.getHeaders());
            String depotId = MessageHeaderUtil.getDepotId(message.getHeaders());

            MQTraceLogAdapter startLog = MQTraceUtilsAdapter.inStartLogTrace(traceId, depotId, spanId,
                    message.getTopic(), binding.getContentEncoding(), null);
            if (startLog == null) {
                return;
            }
            startLog.setName(brokerName);
            if (StringUtils.isNotEmpty(brokerAddress)) {
                startLog.setIp(brokerAddress);
            }
            MQTraceLogAdapter endLog = MQTraceUtilsAdapter.inEndLogTrace(startLog, e);
            if (endLog == null) {
                return;
            }
            endLog.setName(brokerName);
            if (StringUtils.isNotEmpty(brokerAddress)) {
                endLog.setIp(brokerAddress);
            }
            logTrace(startLog, endLog);

        }
    }

    protected void addAsyncBrokerTraceLog(List<Message> msgs, BaseMqException e) {
        if (msgs == null) {
            return;
        }
        // One try block surrounds the whole loop, so a trace error stops tracing for the remaining
        // messages but never reaches the confirm caller.
        try {
            for (Message msg : msgs) {
                addBrokerTraceLog(msg, e);
            }
        } catch (Exception ex) {
            log.error("Rabbit output [{}] append trace log error. ", binding.getInstanceId(), ex);
        }
    }

    /**
     * Stamps the output id and binding class name into the headers before tracing and sending.
     * Subclasses that override this should keep the header step.
     */
    protected void beforePublish(Message message) {
        message.getMsgUUID();
        setPublishHeaderInfo(message.getHeaders());
    }

    protected void setPublishHeaderInfo(Map<String, String> headers) {
        MessageHeaderUtil.setOutputId(headers, binding.getInstanceId());
        MessageHeaderUtil.setOutputType(headers, bindingClassName);

    }

    /**
     * The first argument to putMessages is false. Storing happens only when autoRetry is on and a
     * cache exists. IO errors are only logged, so the caller's own exception still propagates.
     */
    protected void save(Message... message) {
        if (binding.isAutoRetry() && cache != null) {
            try {
                cache.putMessages(false, message);
            } catch (IOException e) {
                log.warn(e.getMessage());
            }
        }
    }

    /**
     * Only messages that carry the hs-mq-repub header are removed. For example, with three
     * messages of which one has the header, one UUID is deleted; with none, the cache is not
     * called.
     */
    protected void delete(Message... message) {
        if (binding.isAutoRetry() && cache != null) {
            List<String> uuids = new ArrayList<>();
            for (Message msg : message) {
                if (msg.getHeader("hs-mq-repub") != null) {
                    uuids.add(msg.getMsgUUID());
                }
            }
            if (!uuids.isEmpty()) {
                try {
                    cache.deleteMessagesByUUIDs(uuids.toArray(new String[0]));
                } catch (IOException e) {
                    log.warn("删除消息失败", e);
                }
            }
        }
    }

    /**
     * Runs in this order: stamp headers, begin trace, doPublish, then in finally log errors, end
     * trace and record statistics. Every failure is rethrown to the caller.
     */
    @Override
    public void publish(Message message) {
        beforePublish(message);
        RuntimeException e = null;
        long startTime = System.currentTimeMillis();
        boolean flag = true;
        TraceLogAdapter traceLog = null;
        // The hs-mq-repub header marks a resend. It changes tracing, error logging and cache
        // cleanup.
        boolean isRepub = message.getHeader("hs-mq-repub") != null;
        boolean canTrace = traceEnabled && TRACE_SUPPORT;
        if (canTrace) {
            try {
                traceLog = appendBeginLog(message.getTopic(), message.getHeaders(), isRepub);
            } catch (Exception ex) {
                // A failure while starting the trace turns off tracing for this call only. It
                // never fails the send.
                canTrace = false;
                log.error("Rabbit output [{}] append trace log error, which the message' topic is [{}]. ",
                        binding.getInstanceId(), message.getTopic(), ex);
            }
        }
        try {
            doPublish(message);
            if (SpringContext.producerLog) {
                log.info(binding.getInstanceId() + ":" + message.getMsgUUID() + ":" +
                        isRepub + ":" + message.getHeader("timestamp"));
            }
            //重发成功时删除缓存
            if (isRepub && cache != null) {
                try {
                    cache.deleteMessagesByUUIDs(new String[] {message.getMsgUUID()});
                } catch (IOException ex) {
                    log.warn("删除消息失败", ex);
                }
            }
        } catch (BizMqException ex) {
            flag = false;
            e = ex;
            throw ex;
        } catch (BaseMqException ex ) {
            flag = false;
            e = ex;
            save(message);
            throw ex;
        } catch (Exception ex) {
            flag = false;
            save(message);
            String err = "%s output [%s] publish a message failed, reason: %s";
            e = new BaseMqException(MqErrorCode.PRODUCER_BIZ, ex, String.format(err, brokerType,
                    binding.getInstanceId(),
                    ex.getMessage()));
            throw e;
        } finally {
            if (e != null) {
                // A failed resend logs only the message text; a first send logs the full stack
                // trace.
                if (isRepub) {
                    log.error(e.getMessage());
                } else {
                    log.error("", e);
                }
            }
            if (canTrace) {
                try {
                    // For synchronous confirmation with the old API, the broker leg is logged
                    // right away. Async bindings wait for addConfirmCallback, and the new API
                    // relies on cached spans.
                    if (!binding.isAsyncConfirm() && !NEW_TRACE_API) {
                        addBrokerTraceLog(message, (BaseMqException) e);
                    }
                    appendEndLog(traceLog, (BaseMqException) e, isRepub);
                } catch (Exception ex) {
                    log.error("Rabbit output [{}] append trace log error, which the message' topic is [{}]. ",
                            binding.getInstanceId(), message.getTopic(), ex);
                }
            }
            // Runs in finally, so every attempt is measured, including trace work, and counted as
            // success only when no exception occurred.
            stat(flag, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The random postback UUID links the reply to its pending request. Topic, destination and
     * group headers are written only when their generator returns non-null, so an override can
     * leave any of them out.
     */
    protected void setReceiveNeededHeaderInfo(Message message) {
        Map<String, String> headers = message.getHeaders();
        MessageHeaderUtil.markPostbackNeeded(headers);
        MessageHeaderUtil.setPostbackUUID(headers, UUID.randomUUID().toString());
        String topic;
        if ((topic = generateReceiveNeededTopic()) != null) {
            MessageHeaderUtil.setPostbackTopic(headers, topic);
        }
        String dest;
        if ((dest = generateReceiveNeededDestination()) != null) {
            MessageHeaderUtil.setPostbackDestination(headers, dest);
        }
        String group;
        if ((group = generateReceiveNeededGroup()) != null) {
            MessageHeaderUtil.setPostbackGroup(headers, group);
        }
    }

    /**
     * Each call produces a new anonymous name with this prefix. Subclasses may override it, and
     * returning null omits the header.
     */
    protected String generateReceiveNeededTopic() {
        return NameUtil.getAnonymousName("hs-mq-postback-topic-");
    }

    protected String generateReceiveNeededDestination() {
        return NameUtil.getAnonymousName("hs-mq-postback-destination-");
    }

    protected String generateReceiveNeededGroup() {
        return NameUtil.getAnonymousName("hs-mq-postback-group-");
    }

    /**
     * Headers must be written first, because generateReceiveNeededInput reads the postback
     * destination, group and topic from them. The resulting input is then registered with
     * MessageUtil.
     */
    protected T beforePublishAndReceive(Message message) {
        setReceiveNeededHeaderInfo(message);
        T input = generateReceiveNeededInput(message);
        MessageUtil.addInput(input);
        return input;
    }

    /**
     * With an encoder, the body comes from the encoder, and the headers record the encoder class,
     * the payload type, the content type and the encoding. Otherwise MessageConvertUtil does both
     * jobs. Any exception, including one from a null payload, becomes a SERIALIZATION
     * BizMqException.
     */
    public byte[] serializePayload(Object payload, Map<String, String> headers) {
        try {
            byte[] body;
            if (encoder != null) {
                body = encoder.encode(payload, binding.getContentEncoding());
                MessageHeaderUtil.setHeader(headers, "hs-mq-encoder", binding.getEncoder());
                MessageHeaderUtil.setType(headers, payload.getClass().getName());
                MessageHeaderUtil.setContentType(headers, binding.getContentType());
                MessageHeaderUtil.setContentEncoding(headers, binding.getContentEncoding());
            } else {
                body = MessageConvertUtil.serializePayload(binding.getContentType(), binding.getContentEncoding(),
                        payload, headers);
            }
            return body;
        } catch (Exception e) {
            throw new BizMqException(MqErrorCode.SERIALIZATION, e, brokerType + " output [" + binding.getInstanceId()
                    + "] serialize a message payload failed.");
        }
    }

    /**
     * Builds a fresh binding of the same class on the same binder: one consumer, forced auto-ack,
     * zero retries, no auto retry. It returns null if instantiation fails. Its listener finds the
     * PendingReply by the reply's postback UUID; replies with no pending entry are ignored.
     */
    @SuppressWarnings("unchecked")
    protected T generateReceiveNeededInput(Message message) {
        Map<String, String> headers = message.getHeaders();
        T b = (T) ClassUtil.newInstance(binding.getClass().getName());
        if (b == null) {
            return null;
        }
        b.setInstanceId(UUID.randomUUID().toString());
        b.setBinder(binding.getBinder());
        b.setBinderBean(binding.getBinderBean());
        b.setConcurrency(1);
        b.setAutoAck(true);
        b.setForceAutoAck(true);
        b.setErrorStrategy("retry_count");
        b.setRetryCount(0);
        b.setAutoRetry(false);
        b.setDestination(MessageHeaderUtil.getPostbackDestination(headers));
        b.setGroup(MessageHeaderUtil.getPostbackGroup(headers));
        b.setTopic(MessageHeaderUtil.getPostbackTopic(headers));
        b.setListener((MessageNonConvertListener) (replyMessage, context) -> {
            PendingReply reply = ReplyHolder.getReply(MessageHeaderUtil.getPostbackUUID(replyMessage.getHeaders()));
            if (reply != null) {
                try {
                    reply.reply(replyMessage);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
        });
        extendReceiveNeededInput(b);
        return b;
    }

    /**
     * Hook that does nothing by default. It is called last, after all defaults are set, so
     * overrides can change any of them.
     */
    public void extendReceiveNeededInput(T input) {
    }

    /**
     * The pending reply is registered before publish, so a fast reply cannot arrive before
     * registration and be dropped by the listener. A time of zero or less waits with no limit. The
     * finally block always removes the temporary input and the pending entry, even when publish
     * throws.
     */
    public Message publishAndReceive(Message message, long time) {
        T input = beforePublishAndReceive(message);
        PendingReply reply = new PendingReply();
        ReplyHolder.pendReply(MessageHeaderUtil.getPostbackUUID(message.getHeaders()), reply);
        Message result;
        try {
            publish(message);
            result = time <= 0 ? reply.get() : reply.get(time);
        } catch (InterruptedException e) {
            throw new BaseMqException(MqErrorCode.DEFAULT, e, brokerType + " output [" + binding.getInstanceId()
                    + "] waiting for result was interrupted while waiting.");
        } finally {
            MessageUtil.removeInput(input);
            ReplyHolder.removeReply(MessageHeaderUtil.getPostbackUUID(message.getHeaders()));
        }
        return result;
    }

    /**
     * Copies the trace identifiers into the headers so that a later broker leg or republish can
     * rebuild the trace context. The parent span id is written only when known, and only the new
     * API supplies it.
     */
    protected void appendLog2Header(Map<String, String> headers, TraceLogAdapter loginfo,
                                    String parentSpanId) {
        if (loginfo == null) {
            return;
        }
        MessageHeaderUtil.setTraceId(headers, loginfo.getTraceId());
        MessageHeaderUtil.setDepotId(headers, loginfo.getDepotId());
        MessageHeaderUtil.setSpanId(headers, loginfo.getSpanId());
        MessageHeaderUtil.setSpanType(headers, loginfo.getSpanType());
        if (parentSpanId != null) {
            MessageHeaderUtil.setParentSpanId(headers, parentSpanId);
        }
    }

    /**
     * A first send takes its trace context from the current thread. A republish rebuilds it from
     * the headers saved at the first send, and returns null when those headers forbid tracing.
     */
    protected TraceLogAdapter appendBeginLog(String topic, Map<String, String> headers, boolean isRepublish) {
        TraceLogAdapter traceLog;
        if (!isRepublish) {
            String parentSpanId = null;

            if (NEW_TRACE_API) {
                // When supported, a non-empty trace flag is copied into the headers and written
                // back to the context.
                if (TraceContextParamUtil.supportTraceFlag()) {
                    String traceFlag = TraceContextParamUtil.getTraceFlag();
                    if (StringUtils.isNotEmpty(traceFlag)) {
                        MessageHeaderUtil.setTraceFlag(headers, traceFlag);
                        TraceContextParamUtil.setTraceFlag(traceFlag);
                    }
                }

                traceLog = createBeginUseNewApi(topic);
                if (traceLog != null) {
                    parentSpanId = MQTraceUtilsAdapter.getParentSpanId();
                    // Spans are cached by the hs-mq-msg-uuid header only when both async confirm
                    // and auto retry are on. That cache is what addBrokerTraceLog finishes later.
                    if (binding.isAsyncConfirm() && binding.isAutoRetry()) {
                        traceCache.put(MessageHeaderUtil.getHeader(headers, "hs-mq-msg-uuid"),
                                (ExitSpanAdapter) traceLog);
                    }
                }
            } else {
                traceLog = createBeginUseOldApi(topic);
            }

            appendLog2Header(headers, traceLog, parentSpanId);
        } else {
            if (!MessageHeaderUtil.canTrace(headers)) {
                return null;
            }

            String traceId = MessageHeaderUtil.getTraceId(headers);
            String depotId = MessageHeaderUtil.getDepotId(headers);
            String spanId = MessageHeaderUtil.getSpanId(headers);

            if (NEW_TRACE_API) {
                String parentSpanId = MessageHeaderUtil.getParentSpanId(headers);
                traceLog = createBeginRepubUseNewApi(topic, traceId, parentSpanId);
            } else {
                traceLog = createBeginRepubUseOldApi(topic, traceId, spanId, depotId);
            }
        }

        return traceLog;
    }

    /**
     * Re-creates the thread's trace context from the saved trace id and parent span, so the
     * retry's exit span joins the original trace.
     */
    private TraceLogAdapter createBeginRepubUseNewApi(String topic, String traceId, String parentSpanId) {
        MQTraceUtilsAdapter.init(traceId, parentSpanId);
        ExitSpanAdapter span = MQTraceUtilsAdapter.createExitSpan(topic, binding.getContentEncoding(),
                binding.isAsyncConfirm(), brokerName);
        if (span != null) {
            span.setBrokerIp(brokerAddress);
        }
        return span;
    }

    /**
     * The out-log's span id is set to the saved one, so the retry is recorded under the first
     * send's span.
     */
    private TraceLogAdapter createBeginRepubUseOldApi(String topic, String traceId, String spanId, String depotId) {
        MQTraceLogAdapter inLog = MQTraceUtilsAdapter.inStartLogTrace(traceId, depotId, spanId, topic,
                binding.getContentEncoding(), null);

        MQTraceLogAdapter outLog = MQTraceUtilsAdapter.outStartLogTrace(inLog, topic, binding.getContentEncoding());
        if (outLog != null) {
            outLog.setSpanId(spanId);
        }
        return outLog;
    }

    /**
     * A span is created only when a span is already active on this thread; otherwise the send is
     * not traced.
     */
    private TraceLogAdapter createBeginUseNewApi(String topic) {
        if (MQTraceUtilsAdapter.getActiveSpan() == null) {
            return null;
        }

        ExitSpanAdapter span = MQTraceUtilsAdapter.createExitSpan(topic, binding.getContentEncoding(),
                binding.isAsyncConfirm(), brokerName);
        if (span != null) {
            span.setBrokerIp(brokerAddress);
        }

        return span;
    }

    /**
     * Returns null when the thread has no current trace. appendBeginLog then writes no trace
     * headers.
     */
    private TraceLogAdapter createBeginUseOldApi(String topic) {
        MQTraceLogAdapter start = MQTraceUtilsAdapter.getCurrentTrace();
        if (start == null) {
            return null;
        }

        return MQTraceUtilsAdapter.outStartLogTrace(start, topic, binding.getContentEncoding());
    }

    /**
     * A single worker with a 1000-task queue, shared by all invokers because it is static. When
     * the queue is full, the default policy makes submit throw RejectedExecutionException, which
     * publish catches and logs.
     */
    private static final ThreadPoolExecutor ASYNC_TRACE_POOL = new ThreadPoolExecutor(1, 1, 2000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("async-trace-"));

    /**
     * A null trace, or a failed republish, only clears the thread's trace context.
     */
    protected void appendEndLog(TraceLogAdapter traceLog, BaseMqException e, boolean isRepublish) {
        if (traceLog == null || (isRepublish && e != null)) {
            if (NEW_TRACE_API) {
                MQTraceUtilsAdapter.remove();
            }
            return;
        }

        if (NEW_TRACE_API) {
            // When the trace flag is "0" and the send failed, the flag is set to "1".
            if (TraceContextParamUtil.supportTraceFlag() && "0".equals(TraceContextParamUtil.getTraceFlag()) && e!= null) {
                TraceContextParamUtil.setTraceFlag("1");
            }

            final AbstractSpanAdapter span = (AbstractSpanAdapter) traceLog;
            span.setMessage(e);

            // For async-confirm bindings, a failed send also finishes a clone of the span on
            // ASYNC_TRACE_POOL, after rebuilding that thread's context from the span's ids.
            // finish() below still closes the current span on this thread.
            if (binding.isAsyncConfirm() && e != null) {
                ASYNC_TRACE_POOL.submit(() -> {
                    MQTraceUtilsAdapter.init(span.getTraceId(), span.getSpanId());

                    ExitSpanAdapter exitSpan = (ExitSpanAdapter) span;
                    ExitSpanAdapter clonedSpan = exitSpan.rawClone();
                    clonedSpan.setMessage(e);
                    MQTraceUtilsAdapter.finishAsync(clonedSpan);
                });
            }
            MQTraceUtilsAdapter.finish();
        } else {
            // Old API: closes the out-log with the error, if any, and writes the start and end
            // entries together.
            MQTraceLogAdapter startLog = (MQTraceLogAdapter) traceLog;
            MQTraceLogAdapter endLog = MQTraceUtilsAdapter.outEndLogTrace(startLog, null,
                    binding.getContentEncoding(), e);
            logTrace(startLog, endLog);
        }
    }

    /**
     * Trace output errors are logged as warnings and never propagated.
     */
    protected void logTrace(MQTraceLogAdapter... logs) {
        try {
            MQTraceUtilsAdapter.logTrace(SpringContext.getContext(), logs);
        } catch (Exception e) {
            log.warn("全链路信息输出异常", e);
        }
    }

    /**
     * Captures one confirmation outcome so that it can run as a Runnable.
     */
    static class CallbackTask implements Runnable {

        private final Callback cb;

        private final List<Message> msgs;

        private final String instanceId;

        private final boolean success;

        private final Throwable e;

        public CallbackTask(Callback cb, List<Message> msgs, String instanceId, boolean success,
                            Throwable e) {
            this.cb = cb;
            this.msgs = msgs;
            this.instanceId = instanceId;
            this.success = success;
            this.e = e;
        }

        /**
         * Success always calls onSuccess. Failure dispatches by callback type:
         * MessagePublishCallback receives the error, ConfirmCallback does not, and any other
         * Callback type is not notified.
         */
        @Override
        public void run() {
            if (success) {
                cb.onSuccess(this.instanceId, this.msgs);
            } else {
                if (cb instanceof MessagePublishCallback) {
                    ((MessagePublishCallback) cb).onFailure(this.instanceId, this.msgs, this.e);
                } else if (cb instanceof ConfirmCallback) {
                    ((ConfirmCallback) cb).onFailure(this.instanceId, this.msgs);
                }
            }
        }
    }

}
