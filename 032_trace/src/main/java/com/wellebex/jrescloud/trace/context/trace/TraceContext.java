/*
 * Keeps one tracing context per thread: the parent trace and span ids, a stack of open spans, and
 * a buffer of finished spans. Creating an entry or exit span derives its ids from the parent ids
 * and counters, applies the per-type defaults and trace flag, starts it and pushes it on the
 * stack. Each finish pops one span and buffers it; when an entry span finishes, or the stack
 * empties after an exit span, clones of the buffer go to the global queue processor and the
 * thread's context may be discarded. The cross-thread flags decide whether that discard happens,
 * so a context can outlive one call tree.
 */
package com.wellebex.jrescloud.trace.context.trace;

import com.wellebex.jrescloud.common.util.LogIndexGenerator;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.Stack;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.processor.AbstractMessageQueueProcessor;
import com.wellebex.jrescloud.trace.util.IDUtils;
import com.wellebex.jrescloud.trace.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * @description span上下文，处理 traceid, spanid
 */
public class TraceContext {

    private static final Logger log = LoggerFactory.getLogger(TraceContext.class);

    /**
     * Trace id of the caller; after an entry span is created it holds that span's trace id, so
     * later exit spans join the same trace.
     */
    private String parentTraceid;

    /**
     * Span id that new exit span ids are built on; createEntrySpan overwrites it with the entry
     * span's id when that id differs.
     */
    private String parentSpanid;

    /**
     * 跨线程父子通讯
     */
    private CrossThread crossThread = new CrossThread();

    /**
     * Starts at 1 and is consumed by every exit span id (except MC async ones), every MQ
     * non-broker entry span id and every getSpanCount call.
     */
    private AtomicInteger spanConuter = new AtomicInteger(1);

    /**
     * Used only for MC_CLIENT_ASYNC exit span ids, so those number 1, 2, ... independently of
     * spanConuter.
     */
    private AtomicInteger asyncCounter = new AtomicInteger(1);

    /**
     * 事务栈
     */
    private Stack<AbstractSpan> stack = new Stack<>();

    /**
     * Finished spans waiting to be submitted; cleared only after a processor accepted a copy.
     */
    private List<AbstractSpan> segment = new ArrayList<>();

    //通讯包长
    private AtomicLong currentMsgLen = new AtomicLong(0L);

    /**
     * 追踪标记："1" 强制输出，"0" 强制不输出
     */
    private String traceFlag;

    /**
     * Becomes true when traceFlag changes from "0" to "1"; copied onto spans by
     * predicateTraceFlag.
     */
    private AtomicBoolean isDlogChange = new AtomicBoolean(false);

    /**
     * Instances come only from LOCAL, so each thread sees its own context.
     */
    private TraceContext(){}
    /**
     * thread local
     */
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>(){
        @Override
        protected TraceContext initialValue() {
            // A new empty context is created on first get() and again after every remove().
            return new TraceContext();
        }
    };

    public static TraceContext get(){
        return LOCAL.get();
    }

    /**
     * Drops this thread's context, so counters, stack, buffer and flags all start fresh on the
     * next get(); the two MDC keys are cleared along with it.
     */
    public static void remove(){
        LOCAL.remove();
        MDC.remove("hs.trace");
        MDC.remove("hs.span");
    }

    /**
     * 传入父级traceId spanId，以及是否跨线程 {@link #crossThread}
     * @param traceid 父traceId
     * @param spanid 父spanId
     * @param crossThread 是否跨线程异步
     * @param function 异步函数标识
     */
    public void init(String traceid, String spanid, boolean crossThread, String function) {
        // autoClear is left at its current value; only the five-argument overload sets it.
        this.parentTraceid = traceid;
        this.parentSpanid = spanid;
        this.crossThread.setCrossThread(crossThread);
        this.crossThread.setFunction(function);
    }

    public void init(String traceid, String spanid, boolean crossThread, boolean autoClear, String function) {
        this.parentTraceid = traceid;
        this.parentSpanid = spanid;
        this.crossThread.setCrossThread(crossThread);
        this.crossThread.setAutoClear(autoClear);
        this.crossThread.setFunction(function);
    }

    /**
     * Leaves the cross-thread settings untouched; createEntrySpan uses this to record the entry
     * span's ids.
     */
    public void init(String traceid, String spanid){
        this.parentTraceid = traceid;
        this.parentSpanid = spanid;
    }

    /**
     * 开启一个异步计数器，该计数器会复用当前父的spanId，构造{parentspanId}-1，{parentspanId}-2...
     */
    public void beginAsyncCounter() {
        // With crossThread true, exit span ids use "-" instead of "."; autoClear false keeps the
        // context alive when an exit span empties the stack.
        crossThread.setCrossThread(true);
        crossThread.setAutoClear(false);
    }

    /**
     * 结束异步计数器
     */
    public void endAsyncCounter() {
        crossThread.setCrossThread(false);
        crossThread.setAutoClear(true);
    }

    /**
     * A blank flag returns the span unchanged, which also skips the dlog-change copy; any value
     * other than "1" or "0" only gets the dlog-change check.
     */
    private AbstractSpan predicateTraceFlag(AbstractSpan span) {
        if (StringUtils.isBlank(traceFlag)) {
            return span;
        }
        switch (traceFlag) {
            case "1":
                span.setForceOutput(true);
                break;
            case "0":
                span.setForceNotOutput(true);
                break;
            default:
                break;
        }

        if (isDlogChange.get()) {
            span.setDlogFlagChange(true);
        }
        return span;
    }

    /**
     * The default depot id ("r0" for entry spans, "a0" for exit spans) is set only for MQ, MC sync
     * and SDK client types.
     */
    private AbstractSpan predicateDepId(String defaultDepId, AbstractSpan span, SpanType spanType) {
        // 非正常client端设置默认depId
        if (isNonNormalClient(spanType)) {
            span.setDepotid(defaultDepId);
        }
        return span;
    }

    /**
     * Only the MQ and Kafka sync client types get a fixed broker destination; other types keep
     * whatever the span already has.
     */
    private ExitSpan predicateDestination(ExitSpan span, SpanType spanType) {
        if (spanType.getType() == SpanType.MQ_CLIENT_SYNC.getType()) {
            span.setDestination("mq-broker");
        }
        else if (spanType.getType() == SpanType.KAFKA_CLIENT_SYNC.getType()) {
            span.setDestination("kafka-broker");
        }
        return span;
    }

    /**
     * 初始化入口span
     * @param spanType 类型
     * @param operation 功能号
     * @param encode 协议类型
     */
    public EntrySpan createEntrySpan(SpanType spanType, String operation, Encode encode) {
        return createEntrySpan(spanType, operation, encode, false, "");
    }

    /**
     * 初始化入口span，sdk支持重试的入口span
     * @param spanType 类型
     * @param operation 功能号
     * @param encode 协议类型
     * @param retry 是否重试
     * @param originSpanId 之前的spanId
     */
    private EntrySpan createEntrySpan(SpanType spanType, String operation,
                                      Encode encode, boolean retry, String originSpanId) {
        String traceId = null;
        String spanId = null;
        // If either parent id is missing, the missing one is generated: a new trace id, and a span
        // id derived from "0" (plain "0" for non-MQ types), which then becomes the parent for exit
        // spans.
        if (StringUtils.isBlank(parentSpanid) || StringUtils.isBlank(parentTraceid)) {
            traceId = StringUtils.isBlank(parentTraceid) ? IDUtils.generatorTraceId() : parentTraceid;
            spanId = StringUtils.isBlank(parentSpanid) ? getEntrySpanId("0",spanType) : parentSpanid;
            // 线程未初始化
            TraceContext.get().init(traceId, spanId);
        } else {
            traceId = parentTraceid;
            // 重试时使用originSpanId做为当前spanId
            if (retry && StringUtils.isNotBlank(originSpanId)) {
                spanId = originSpanId;
            } else {
                spanId = getEntrySpanId(parentSpanid, spanType);
            }
            // For non-MQ types getEntrySpanId returns the parent id unchanged, so no re-init
            // happens; MQ consumers get a fresh id that becomes the new parent.
            if (!parentSpanid.equals(spanId)) {
                // 初始化
                TraceContext.get().init(parentTraceid, spanId);
            }
        }

        // Two consecutive indices are taken from the thread's LogIndexGenerator: one for the
        // constructor and the next one for setNextIndex.
        EntrySpan span = new EntrySpan(traceId, spanId,
                spanType, operation, encode, LogIndexGenerator.get().nextIdx());
        span.setNextIndex(LogIndexGenerator.get().nextIdx());
        span = (EntrySpan) predicateDepId("r0", span, spanType);
        span = (EntrySpan) predicateTraceFlag(span);

        // Every push here must be matched by one finish call, or the buffered segment is never
        // submitted.
        span.start();
        push(span);
        log.debug("[Trace] Entry - Parent traceId: {}, Parent SpanId: {}, CurrentTraceId: {}, CurrentSpanId: {}, "
                        + "FunctionId: {}, SpanType: {}",
                parentTraceid, parentSpanid, traceId, spanId, operation, spanType.name());
        return span;
    }

    /**
     * 非正常的client端，包括mq、MC同步客户端以及sdk客户端
     *
     * @param spanType 类型
     */
    private boolean isNonNormalClient(SpanType spanType) {
        // MQ types, MC sync and both SDK client types count as non-normal clients.
        return spanType.isMq() || spanType.getType() == SpanType.MC_CLIENT_SYNC.getType()
                || spanType == SpanType.SDK_CLIENT_SYNC
                || spanType == SpanType.SDK_CLIENT_ASYNC;
    }

    /**
     * 初始化入口span，sdk支持重试的入口span
     * @param spanType 类型
     * @param operation 功能号
     * @param encode 协议类型
     * @param originSpanId 之前的spanId
     */
    public EntrySpan createEntrySpan(SpanType spanType, String operation, Encode encode,
                                     String originSpanId) {
        // A blank originSpanId falls back to ordinary creation with no retry.
        if (StringUtils.isNotBlank(originSpanId)) {
            return createEntrySpan(spanType, operation, encode, true, originSpanId);
        } else {
            return createEntrySpan(spanType, operation, encode);
        }
    }


    /**
     * 初始化出口span
     * @param spanType 类型
     * @param operation 功能号
     * @param encode 协议类型
     */
    public ExitSpan createExitSpan(SpanType spanType, String operation, Encode encode) {
        // When no parent trace id exists, a new one is generated for this span only and is not
        // stored, so each such exit span starts its own trace.
        String traceId = StringUtils.isBlank(parentTraceid) ? IDUtils.generatorTraceId() : parentTraceid;
        String spanId = getExitSpanId(parentSpanid, spanType);

        ExitSpan span = new ExitSpan(traceId, spanId, spanType, operation, encode, LogIndexGenerator.get().nextIdx());
        span.setNextIndex(LogIndexGenerator.get().nextIdx());
        span = (ExitSpan)predicateDepId("a0", span, spanType);
        span = predicateDestination(span, spanType);
        span = (ExitSpan)predicateTraceFlag(span);
        log.debug("[Trace] Exit - Parent traceId: {}, Parent SpanId: {}, CurrentTraceId: {}, CurrentSpanId: {}, "
                        + "FunctionId: {}, SpanType: {}",
                parentTraceid, parentSpanid, traceId, spanId, operation, spanType.name());
        span.start();
        push(span);
        return span;
    }

    /**
     * 获取当前活动的span
     */
    public AbstractSpan getActiveSpan() {
        // Returns null rather than touching an empty stack.
        if (stack.size() == 0) {
            return null;
        }

        return stack.getTop();
    }

    /**
     * 移除当前活动的span
     */
    public void removeActiveSpan() {
        // Discards the top span without finishing, buffering or submitting it.
        stack.pop();
    }

    /**
     * 获取底部的span
     */
    public AbstractSpan getBottomSpan() {
        if (stack.size() == 0) {
            return null;
        }

        return stack.getBottom();
    }

    /**
     * 获取入口span
     */
    public EntrySpan getEntrySpan() {
        // Returns null when the bottom span is an exit span, for example on a thread that only
        // made outgoing calls.
        AbstractSpan span = stack.getBottom();
        if (span != null && span instanceof EntrySpan) {
            return (EntrySpan) span;
        }
        return null;
    }

    /**
     * 获取当前栈深度。
     */
    public int getStackSize() {
        return stack.size();
    }

    /**
     * 入栈操作
     */
    private void push(AbstractSpan span){
        stack.push(span);
    }


    /**
     * 事务模型结束，消费队列处理
     */
    public void finish() {
        AbstractSpan span = stack.pop();
        if (null == span) {
            return;
        }
        // Async spans are finished later by finishAsyn, so their timing is not stopped here.
        if (!span.isAsyn()) {
            span.finish();
        }
        log.debug("[Trace] End Sync - CurrentTraceId: {}, CurrentSpanId: {}, " +
                        "FunctionId: {}, SpanType: {}, Costing: {}μs",
                span.getTraceid(), span.getSpanid(),
                span.getServerName(), span.getSpanType().name(), span.getTime());

        segment.add(span);

        AbstractMessageQueueProcessor processor = GlobalContext.getInstance().getQueueProcessor();
        // Exit spans are submitted only once the stack is empty, so nested calls under one entry
        // go out as one batch with it.
        if (span instanceof ExitSpan) {
            // 异步子span不释放,跨线程栈中不为0也不释放

            if (getStackSize() != 0) {
                return;
            }
            if (null != processor) {
                // Clones are submitted so that clearing segment and later changes to the live
                // spans do not alter the queued batch.
                List<AbstractSpan> spansCopy = copySpansList(segment);
                processor.submit(spansCopy);
                segment.clear();
            }
            // The context is removed unless crossThread is true and autoClear is false; with no
            // processor, the buffer then stays and keeps growing.
            boolean isRemovable = crossThread.isCrossThread() && crossThread.autoClear;
            isRemovable = isRemovable || !crossThread.isCrossThread();
            if (isRemovable) {
                //释放线程变量
                remove();
            }
        } else if (span instanceof EntrySpan) {
            // An entry span submits the buffer even if spans remain on the stack, then always
            // discards the context and the log index state, whatever the cross-thread flags say.
            if (null != processor) {
                List<AbstractSpan> spansCopy = copySpansList(segment);
                processor.submit(spansCopy);
                segment.clear();
            }
            //释放线程变量
            remove();
            //释放线程变量
            LogIndexGenerator.remove();
        }
        return;
    }

    /**
     * 拷贝缓冲区链表副本
     * @param spans 待拷贝的span列表
     */
    private List<AbstractSpan> copySpansList(List<AbstractSpan> spans) {
        // Any span that is not an EntrySpan is cast to ExitSpan. The current trace flag is applied
        // again to each clone, so a flag set after a span was created still reaches the submitted
        // copy.
        if (spans == null) {
            return null;
        }
        List<AbstractSpan> nSegment = new ArrayList<>();
        spans.stream().forEach(it -> {
            AbstractSpan cloneSpan = null;
            if  (it instanceof EntrySpan) {
                cloneSpan = ((EntrySpan) it).clone();
            } else {
                cloneSpan = ((ExitSpan) it).clone();
            }
            cloneSpan = predicateTraceFlag(cloneSpan);
            nSegment.add(cloneSpan);
        });
        return nSegment;

    }

    /**
     * 异步函数处理
     * @param span 异步span
     */
    public static void finishAsyn(AbstractSpan span) {
        // Without a queue processor the span is neither finished nor submitted; with one it is
        // sent alone, bypassing this thread's buffer.
        if (null != span && GlobalContext.getInstance().getQueueProcessor() != null) {
            span.finish();
            log.debug("[Trace] End Async - CurrentTraceId: {}, CurrentSpanId: {}, " +
                            "FunctionId: {}, SpanType: {}, Costing: {}μs",
                    span.getTraceid(), span.getSpanid(),
                    span.getServerName(), span.getSpanType().name(), span.getTime());
            GlobalContext.getInstance().getQueueProcessor().submit(Arrays.asList(span));
        }
    }

    /**
     * 结束栈顶span，栈空时提交缓冲区并按跨线程设置释放线程变量。
     */
    public void finishIfNoTraceInfo() {
        // Unlike finish, the span type does not matter: the buffer is submitted whenever the stack
        // becomes empty, and LogIndexGenerator state is never cleared.
        AbstractSpan span = stack.pop();
        if (null == span) {
            return;
        }
        if (!span.isAsyn()) {
            span.finish();
        }

        segment.add(span);

        AbstractMessageQueueProcessor processor = GlobalContext.getInstance().getQueueProcessor();
        // 栈空时提交
        if (stack.size() == 0) {
            if (null != processor) {
                List<AbstractSpan> spansCopy = copySpansList(segment);
                processor.submit(spansCopy);
                segment.clear();
            }
            //释放线程变量
            if(crossThread.isCrossThread() && crossThread.autoClear) {
                remove();
            } else if (!crossThread.isCrossThread()) {
                remove();
            }
        }
    }

    /**
     * 根据父spanid获取当前的span
     * @param parentSpanid  父spanId
     * @param type 类型
     */
    private String getExitSpanId(String parentSpanid, SpanType type) {
        // With parent "0" and spanConuter at 1: a sync call gives "0.1", the next "0.2", a non-MQ
        // async call "0.3-1", a cross-thread call "0-4", and MC_CLIENT_ASYNC "0-1" from its own
        // counter. A blank parent gives "0" and leaves both counters unchanged.
        if (StringUtils.isBlank(parentSpanid)) {
            return "0";
        }

        StringBuilder newSpanid = new StringBuilder(parentSpanid);
        if (type.getType() == SpanType.MC_CLIENT_ASYNC.getType()) {
            newSpanid.append("-");
            newSpanid.append(asyncCounter.getAndIncrement());
            return newSpanid.toString();
        }

        if(crossThread.isCrossThread()) {
            newSpanid.append("-");
            newSpanid.append(spanConuter.getAndIncrement());
        } else {
            newSpanid.append(".");
            newSpanid.append(spanConuter.getAndIncrement());
            if (type.isAsyn() && !type.isMq()) {
                newSpanid.append("-");
                newSpanid.append(1);
            }
        }
        return newSpanid.toString();
    }

    /**
     * 根据父spanid获取生成新入口span
     * @param spanid 父spanid
     * @param type 类型
     */
    private String getEntrySpanId(String spanid, SpanType type) {
        // MQ non-broker entries get a unique child id, e.g. parent "0" with counter 1 gives "0.1-"
        // followed by the 32 hex digits of a random UUID; other types reuse the given id.
        if (type.isMq() && !type.isBroker()) {
            StringBuilder newSpanid = new StringBuilder(spanid);
            newSpanid.append(".");
            newSpanid.append(spanConuter.getAndIncrement());
            newSpanid.append("-");
            newSpanid.append(UUID.randomUUID().toString().replace("-", ""));
            return newSpanid.toString();
        } else {
            return spanid;
        }
    }

    //================================================Getter&Setter
    public String getTraceid() {
        return parentTraceid;
    }

    public String getParentSpanid() {
        return parentSpanid;
    }

    /**
     * Reading the count also consumes it, so the next exit span receives the following number.
     */
    public int getSpanCount() {
        return spanConuter.getAndIncrement();
    }

    public long getCurrentMsgLen() {
        return currentMsgLen.get();
    }

    public void setCurrentMsgLen(long len) {
        currentMsgLen.set(len);
    }

    /**
     * Returns the running total after adding msgLen.
     */
    public long addCurrentMsgLen(long msgLen) {
        return currentMsgLen.addAndGet(msgLen);
    }

    public String getTraceFlag() {
        return traceFlag;
    }

    public void setTraceFlag(String traceFlag) {
        // Only a change from "0" to "1" is recorded, and nothing here resets the flag to false.
        if ("0".equals(this.traceFlag) && "1".equals(traceFlag)) {
            isDlogChange.set(true);
        }
        this.traceFlag = traceFlag;
    }

    public Boolean getIsDlogChange() {
        return isDlogChange.get();
    }

    public void setIsDlogChange(Boolean isDlogChange) {
        this.isDlogChange.set(isDlogChange);
    }

    /**
     * "traceFlag" is routed through its setter so the dlog change is tracked; any other name is
     * written reflectively to a field declared in this class. Unknown names, wrong value types and
     * final fields are ignored silently.
     */
    public void setParams(String name, Object value){
        if (StringUtils.isBlank(name)) {
            return;
        }
        try{
            if ("traceFlag".equals(name)) {
                setTraceFlag((String)value);
                return;
            }
            Field field = this.getClass().getDeclaredField(name);
            field.set(this,value);
        } catch (Exception e) {
            return ;
        }

    }

    /**
     * Returns null for a blank name, an unknown field or a failed read.
     */
    public Object getParams(String name){
        if (StringUtils.isBlank(name)) {
            return null;
        }
        try{
            Field field = this.getClass().getDeclaredField(name);
            return field.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    public CrossThread getCrossThread() {
        return crossThread;
    }

    /**
     * Per-context flags that control the exit span id separator and whether finishing releases the
     * thread's context.
     */
    public static class CrossThread {
        private boolean crossThread = false;
        /**
         * By default the context is released when its stack empties.
         */
        private boolean autoClear = true;
        private String function;
        public boolean isCrossThread() {
            return crossThread;
        }
        public void setCrossThread(boolean crossThread) {
            this.crossThread = crossThread;
        }
        public boolean isAutoClear() {
            return autoClear;
        }
        public void setAutoClear(boolean autoClear) {
            this.autoClear = autoClear;
        }
        public String getFunction() {
            return function;
        }
        public void setFunction(String function) {
            this.function = function;
        }

    }
}
