/*
 * Holds per-binding settings for a message destination, typed by the Binder implementation it
 * belongs to. Fields carry defaults, and most setters skip null or empty input so those defaults
 * survive partial configuration; a few setters clamp or trim values. getBinder resolves the binder
 * id from the attached binder bean when one is set, and falls back to the configured name
 * otherwise. Sharding support keeps a list of binder beans, and subclasses implement
 * createForSharding to derive one binding per shard index.
 */
package com.wellebex.jrescloud.mq.binding;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.listener.MQListener;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Binding<T extends Binder> {

    protected String instanceId;

    protected String binder;

    /**
     * When non-null, getBinder reports this bean's getBinderId() instead of the binder name field.
     */
    protected T binderBean;

    /**
     * Stored trimmed by setDestination; empty input leaves the previous value.
     */
    protected String destination;

    protected String topic;

    protected String group;

    protected boolean async;

    protected String returnListener;

    public boolean isAsync() {
        return async;
    }

    /**
     * Unlike most setters here, setAsync and setReturnListener assign unconditionally, so null or
     * empty values do overwrite.
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    public String getReturnListener() {
        return returnListener;
    }

    public void setReturnListener(String returnListener) {
        this.returnListener = returnListener;
    }

    /**
     * Defaults for outbound content; setContentType and setContentEncoding keep them when given
     * null or an empty string.
     */
    protected String contentType = "application/json";

    protected String contentEncoding = "UTF-8";

    protected boolean asyncConfirm = true;

    protected String confirmCallback;

    /**
     * Default 10; setConcurrency caps input at 200 but sets no lower bound.
     */
    protected int concurrency = 10;

    protected boolean forceAutoAck = false;

    protected boolean autoAck = true;

    /**
     * Default 5000; setRetryInterval keeps this when given null or a negative number.
     */
    protected Integer retryInterval = 5000;

    /**
     * Stays null until a non-null array is set, and setRetryUnequalInterval cannot reset it to
     * null.
     */
    protected Integer[] retryUnequalInterval = null;

    protected boolean consumeOnStartup = true;

    /**
     * Default strategy name "retry_count"; setErrorStrategy ignores null or empty strings.
     */
    protected String errorStrategy = "retry_count";

    protected int retryCount = 3;

    /**
     * Default 72; setRetryInTime takes a Double so that null keeps the current value.
     */
    protected double retryInTime = 72;
    /**
     * 彻底消费失败消息是否进入DLX
     */
    protected boolean endIntoDlx = true;

    //监听实例
    protected MQListener listener;

    /**
     * Default true; setAutoRetry, like the other Boolean-wrapper setters, treats null as keep the
     * current value.
     */
    protected boolean autoRetry = true;

    /**
     * Codec names default to null, and their setters accept null, so they can be cleared again.
     */
    protected String decoder = null;

    protected String encoder = null;

    //是否开启消息持久化
    protected int reliableMode = 0;

    /**
     * The reliable settings repeat the defaults of autoRetry, errorStrategy, retryCount and
     * retryInTime, but their setters take primitives or strings and store input without null or
     * empty checks.
     */
    protected boolean reliableAutoRetry = true;
    //持久化消息消费失败策略
    protected String reliableErrorStrategy = "retry_count";

    protected int reliableRetryCount = 3;

    protected double reliableRetryInTime = 72;

    public boolean isReliableAutoRetry() {
        return reliableAutoRetry;
    }

    public void setReliableAutoRetry(boolean reliableAutoRetry) {
        this.reliableAutoRetry = reliableAutoRetry;
    }

    public int getReliableMode() {
        return reliableMode;
    }

    public void setReliableMode(int reliableMode) {
        this.reliableMode = reliableMode;
    }

    public String getReliableErrorStrategy() {
        return reliableErrorStrategy;
    }

    public void setReliableErrorStrategy(String reliableErrorStrategy) {
        this.reliableErrorStrategy = reliableErrorStrategy;
    }

    public int getReliableRetryCount() {
        return reliableRetryCount;
    }

    public void setReliableRetryCount(int reliableRetryCount) {
        this.reliableRetryCount = reliableRetryCount;
    }

    public double getReliableRetryInTime() {
        return reliableRetryInTime;
    }

    public void setReliableRetryInTime(double reliableRetryInTime) {
        this.reliableRetryInTime = reliableRetryInTime;
    }

    public boolean isEndIntoDlx() {
        return endIntoDlx;
    }

    /**
     * Takes a Boolean so callers can pass an unset value; null leaves endIntoDlx at its current
     * value, which defaults to true.
     */
    public void setEndIntoDlx(Boolean endIntoDlx) {
        if (endIntoDlx != null) {
            this.endIntoDlx = endIntoDlx;
        }
    }

    public boolean isConsumeOnStartup() {
        return consumeOnStartup;
    }

    public void setConsumeOnStartup(Boolean consumeOnStartup) {
        if (consumeOnStartup != null) {
            this.consumeOnStartup = consumeOnStartup;
        }
    }

    public T getBinderBean() {
        return binderBean;
    }

    public void setBinderBean(T binderBean) {
        this.binderBean = binderBean;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public void setAutoRetry(Boolean autoRetry) {
        if (autoRetry != null) {
            this.autoRetry = autoRetry;
        }
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(Boolean autoAck) {
        if (autoAck != null) {
            this.autoAck = autoAck;
        }
    }

    public MQListener getListener() {
        return listener;
    }

    /**
     * A null listener is ignored, so an existing listener can be replaced but never removed
     * through this setter.
     */
    public void setListener(MQListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Empty ids are ignored; once set, the id can only be replaced by another non-empty value.
     */
    public void setInstanceId(String instanceId) {
        if (StringUtils.isNotEmpty(instanceId)) {
            this.instanceId = instanceId;
        }
    }

    /**
     * Example: with binder set to "a" and a binder bean whose getBinderId() returns "b", this
     * returns "b"; with no bean it returns "a", or null if neither was set.
     */
    public String getBinder() {
        T binderObj = getBinderBean();
        if (binderObj == null) {
            return binder;
        }
        return binderObj.getBinderId();
    }

    public void setBinder(String binder) {
        if (StringUtils.isNotEmpty(binder)) {
            this.binder = binder;
        }
    }

    public String getDestination() {
        return destination;
    }

    /**
     * isNotEmpty checks length only, so "  " passes and is stored as an empty string after trim,
     * while " q1 " is stored as "q1".
     */
    public void setDestination(String destination) {
        if (StringUtils.isNotEmpty(destination)) {
            this.destination = destination.trim();
        }
    }

    public String getGroup() {
        return group;
    }

    /**
     * Same rule as setDestination: non-empty input is trimmed before storing.
     */
    public void setGroup(String group) {
        if (StringUtils.isNotEmpty(group)) {
            this.group = group.trim();
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        if (StringUtils.isNotEmpty(contentType)) {
            this.contentType = contentType;
        }
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        if (StringUtils.isNotEmpty(contentEncoding)) {
            this.contentEncoding = contentEncoding;
        }
    }

    public boolean isAsyncConfirm() {
        return asyncConfirm;
    }

    public void setAsyncConfirm(Boolean asyncConfirm) {
        if (asyncConfirm != null) {
            this.asyncConfirm = asyncConfirm;
        }
    }

    public String getConfirmCallback() {
        return confirmCallback;
    }

    public void setConfirmCallback(String confirmCallback) {
        if (StringUtils.isNotEmpty(confirmCallback)) {
            this.confirmCallback = confirmCallback;
        }
    }

    public boolean isForceAutoAck() {
        return forceAutoAck;
    }

    public void setForceAutoAck(Boolean forceAutoAck) {
        if (forceAutoAck != null) {
            this.forceAutoAck = forceAutoAck;
        }
    }

    public Integer getRetryInterval() {
        return retryInterval;
    }

    /**
     * Example: -1 is ignored and the old value stays, while 0 is accepted.
     */
    public void setRetryInterval(Integer retryInterval) {
        if (retryInterval != null) {
            if (retryInterval >= 0) {
                this.retryInterval = retryInterval;
            }
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Any non-null count is stored, including zero or negative values.
     */
    public void setRetryCount(Integer retryCount) {
        if (retryCount != null) {
            this.retryCount = retryCount;
        }
    }

    public double getRetryInTime() {
        return retryInTime;
    }

    public void setRetryInTime(Double retryInTime) {
        if (retryInTime != null) {
            this.retryInTime = retryInTime;
        }
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        if (StringUtils.isNotEmpty(errorStrategy)) {
            this.errorStrategy = errorStrategy;
        }
    }

    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Example: 500 becomes 200, 150 stays 150, and 0 or a negative value is stored unchanged.
     */
    public void setConcurrency(Integer concurrency) {
        if (concurrency != null) {
            int cc = concurrency;
            if (concurrency > 200) {
                cc = 200;
            }
            this.concurrency = cc;
        }
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Unlike destination and group, the topic is stored without trimming.
     */
    public void setTopic(String topic) {
        if (StringUtils.isNotEmpty(topic)) {
            this.topic = topic;
        }
    }

    public Integer[] getRetryUnequalInterval() {
        return retryUnequalInterval;
    }

    /**
     * The array reference is kept as passed, so later changes by the caller show through
     * getRetryUnequalInterval.
     */
    public void setRetryUnequalInterval(Integer[] retryUnequalInterval) {
        if (retryUnequalInterval != null) {
            this.retryUnequalInterval = retryUnequalInterval;
        }
    }

    public String getDecoder() {
        return decoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public String getEncoder() {
        return encoder;
    }

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }


    /**
     * 保留多长时间的数据
     */
    private int purgeDays;

    /**
     * 保留状态为失败消息多长时间的数据
     */
    private int purgeFailureDays;

    /**
     * 是否进历史表
     */
    private boolean purgeToHis;

    /**
     * 删除类型
     */
    private int purgeDeleteType;

    /**
     * 消息类型
     */
    private int kind;

    /**
     * 分表数量
     */
    private int shardingCount = 0;

    /**
     * 分表方式
     */
    private String shardingKind;

    /**
     * 分表字段
     */
    private String shardingField;

    /**
     * 分库
     */
    private String shardingBinders;


    /**
     * 分库实例集合
     */
    private List<T> shardingBinderBeans;

    /**
     * 是否是分库分表中的绑定器
     */
    private boolean sharding;

    /**
     * The purge and sharding fields are private, so subclasses reach them through these plain
     * accessors. These accessors store any value without checks, and the fields default to zero,
     * false or null.
     */
    public int getPurgeDays() {
        return purgeDays;
    }

    public void setPurgeDays(int purgeDays) {
        this.purgeDays = purgeDays;
    }

    public int getPurgeFailureDays() {
        return purgeFailureDays;
    }

    public void setPurgeFailureDays(int purgeFailureDays) {
        this.purgeFailureDays = purgeFailureDays;
    }

    public boolean isPurgeToHis() {
        return purgeToHis;
    }

    public void setPurgeToHis(boolean purgeToHis) {
        this.purgeToHis = purgeToHis;
    }

    public int getPurgeDeleteType() {
        return purgeDeleteType;
    }

    public void setPurgeDeleteType(int purgeDeleteType) {
        this.purgeDeleteType = purgeDeleteType;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getShardingCount() {
        return shardingCount;
    }

    public void setShardingCount(int shardingCount) {
        this.shardingCount = shardingCount;
    }

    public String getShardingKind() {
        return shardingKind;
    }

    public void setShardingKind(String shardingKind) {
        this.shardingKind = shardingKind;
    }

    public String getShardingField() {
        return shardingField;
    }

    public void setShardingField(String shardingField) {
        this.shardingField = shardingField;
    }

    public String getShardingBinders() {
        return shardingBinders;
    }

    public void setShardingBinders(String shardingBinders) {
        this.shardingBinders = shardingBinders;
    }

    /**
     * Null until setShardingBinderBeans is called; nothing in this class creates the list.
     */
    public List<T> getShardingBinderBeans() {
        return shardingBinderBeans;
    }

    public void setShardingBinderBeans(List<T> shardingBinderBeans) {
        this.shardingBinderBeans = shardingBinderBeans;
    }

    /**
     * Requires a prior setShardingBinderBeans call with a mutable list; otherwise the add throws,
     * a NullPointerException in the case of the initial null list.
     */
    public void addShardingBinderBean(T binder) {
        this.shardingBinderBeans.add(binder);
    }

    public boolean isSharding() {
        return sharding;
    }

    /**
     * Flag for a binding that belongs to a sharded set; stored as given.
     */
    public void setSharding(boolean sharding) {
        this.sharding = sharding;
    }

    /**
     * Each subclass builds the binding for one shard index; the caller's target type fixes R, so
     * the subclass must return an instance of that type.
     */
    public abstract <R extends Binding<T>> R createForSharding(int index);
}
