/*
 * Describes one AMQP binding: exchange type and durability, routing key, queue durability,
 * dead-letter settings, prefetch, delay and priority, layered over the shared Binding fields.
 * Setters that take wrapper types or strings keep the current value when given null or empty
 * input, so a partial configuration overrides only what it supplies. equals and hashCode cover the
 * same set of fields from both classes. createForSharding derives a per-shard copy whose names
 * carry an "_sd" suffix and whose binder is the matching entry of the sharding binder list.
 */
package com.wellebex.jrescloud.mq.amqp.context;

import com.wellebex.jrescloud.mq.binding.Binding;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

public class AmqpBinding extends Binding<AmqpBinder> {
    /**
     * exchange 类型
     */
    private String exchangeType = "topic";
    /**
     * exchange是否持久化
     */
    private boolean exchangeDurable = true;

    /**
     * 路由key
     */
    private String routingKey = "#";
    /**
     * 队列是否持久化
     */
    private boolean durable = true;

    /**
     * 配置出现异常进入死信队列
     */
    private boolean autoDlq = true;
    private int prefetch = 100;
    /**
     * Seven days in milliseconds, which is 604,800,000.
     */
    private long dlqMaxAliveTime = TimeUnit.DAYS.toMillis(7);
    /**
     * 消息触发延迟时间
     */
    private int delay = 0;
    /**
     * 是否使用消息优先级
     */
    private boolean usePriority = false;
    /**
     * 消息队列的最大优先级
     */
    private int maxPriority = 0;

    public long getDlqMaxAliveTime() {
        return dlqMaxAliveTime;
    }

    /**
     * Takes a Long so that a missing value arrives as null and the seven-day default survives.
     * Zero and negative values are stored as given.
     */
    public void setDlqMaxAliveTime(Long dlqMaxAliveTime) {
        if (dlqMaxAliveTime != null) {
            this.dlqMaxAliveTime = dlqMaxAliveTime;
        }
    }

    /**
     * Splits the group on commas without trimming: "g1,g2" gives ["g1","g2"], and "g1, g2" gives
     * ["g1"," g2"]. A null or empty group returns null instead of an empty array, so callers must
     * check before iterating.
     */
    public String[] getGroupNames() {
        if (StringUtils.isNotEmpty(group)) {
            return group.split(",");
        }
        return null;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        if (delay != null) {
            this.delay = delay;
        }
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        // Blank covers null, empty and whitespace-only text; in each case the current type stays.
        if (StringUtils.isNotBlank(exchangeType)) {
            this.exchangeType = exchangeType;
        }
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        // Unlike the blank check in setExchangeType, isNotEmpty lets a whitespace-only key
        // through.
        if (StringUtils.isNotEmpty(routingKey)) {
            this.routingKey = routingKey;
        }
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(Boolean durable) {
        if (durable != null) {
            this.durable = durable;
        }
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * autoAck is declared in Binding; a null argument keeps its current value.
     */
    public void setAutoAck(Boolean autoAck) {
        if (autoAck != null) {
            this.autoAck = autoAck;
        }
    }

    public boolean isAutoDlq() {
        return autoDlq;
    }

    public void setAutoDlq(Boolean autoDlq) {
        if (autoDlq != null) {
            this.autoDlq = autoDlq;
        }
    }

    public int getPrefetch() {
        return prefetch;
    }

    public void setPrefetch(Integer prefetch) {
        if (prefetch != null) {
            this.prefetch = prefetch;
        }
    }

    public boolean isExchangeDurable() {
        return exchangeDurable;
    }

    public void setExchangeDurable(Boolean exchangeDurable) {
        if (exchangeDurable != null) {
            this.exchangeDurable = exchangeDurable;
        }
    }

    /**
     * The int is boxed on return, so the Integer is never null.
     */
    public Integer getMaxPriority() {
        return maxPriority;
    }

    public void setMaxPriority(int maxPriority) {
        // Non-positive values are ignored and larger ones are capped: 10 stays 10, 300 becomes
        // 255, and 0 or -5 leave the previous value.
        if (maxPriority > 0) {
            this.maxPriority = Math.min(maxPriority, 255);
        }
    }


    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, using 31 as the multiplier, so equal
        // bindings give equal hashes. A field added to one of the two methods must be added to the
        // other as well.
        final int prime = 31;
        int result = 1;
        // Each boolean adds 1231 or 1237, the same values Boolean.hashCode uses.
        result = prime * result + (autoDlq ? 1231 : 1237);
        result = prime * result + delay;
        // Folds the 64-bit value into an int by xoring its high and low halves. For the
        // 604,800,000 default the high half is 0, so the term equals the value itself.
        result = prime * result + (int) (dlqMaxAliveTime ^ (dlqMaxAliveTime >>> 32));
        result = prime * result + (durable ? 1231 : 1237);
        result = prime * result + (exchangeDurable ? 1231 : 1237);
        result = prime * result + ((exchangeType == null) ? 0 : exchangeType.hashCode());
        result = prime * result + prefetch;
        result = prime * result + ((routingKey == null) ? 0 : routingKey.hashCode());
        result = prime * result + (asyncConfirm ? 1231 : 1237);
        result = prime * result + (autoAck ? 1231 : 1237);
        result = prime * result + (autoRetry ? 1231 : 1237);
        result = prime * result + ((binder == null) ? 0 : binder.hashCode());
        result = prime * result + concurrency;
        result = prime * result + ((confirmCallback == null) ? 0 : confirmCallback.hashCode());
        result = prime * result + (consumeOnStartup ? 1231 : 1237);
        result = prime * result + ((contentEncoding == null) ? 0 : contentEncoding.hashCode());
        result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
        result = prime * result + ((destination == null) ? 0 : destination.hashCode());
        result = prime * result + (endIntoDlx ? 1231 : 1237);
        result = prime * result + ((errorStrategy == null) ? 0 : errorStrategy.hashCode());
        result = prime * result + (forceAutoAck ? 1231 : 1237);
        result = prime * result + ((group == null) ? 0 : group.hashCode());
        result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
        result = prime * result + retryCount;
        result = prime * result + maxPriority;
        long temp;
        // retryInTime is hashed by its bit pattern, to match the bit-pattern comparison in equals.
        temp = Double.doubleToLongBits(retryInTime);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((retryInterval == null) ? 0 : retryInterval.hashCode());
        // Hashes the array by its contents, so two separate arrays with the same elements hash
        // alike, as Arrays.equals in equals requires.
        result = prime * result + Arrays.hashCode(retryUnequalInterval);
        result = prime * result + ((topic == null) ? 0 : topic.hashCode());
        result = prime * result + ((decoder == null) ? 0 : decoder.hashCode());
        result = prime * result + ((encoder == null) ? 0 : encoder.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class rather than using instanceof, so an instance of a subclass
        // never equals an AmqpBinding. There is no identity shortcut, so x.equals(x) still walks
        // every field.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AmqpBinding other = (AmqpBinding) obj;
        if (autoDlq != other.autoDlq) {
            return false;
        }
        if (delay != other.delay) {
            return false;
        }
        if (dlqMaxAliveTime != other.dlqMaxAliveTime) {
            return false;
        }
        if (durable != other.durable) {
            return false;
        }
        if (exchangeDurable != other.exchangeDurable) {
            return false;
        }
        if (exchangeType == null) {
            if (other.exchangeType != null) {
                return false;
            }
        } else if (!exchangeType.equals(other.exchangeType)) {
            return false;
        }
        if (prefetch != other.prefetch) {
            return false;
        }
        if (maxPriority != other.maxPriority) {
            return false;
        }
        if (routingKey == null) {
            if (other.routingKey != null) {
                return false;
            }
        } else if (!routingKey.equals(other.routingKey)) {
            return false;
        }
        if (asyncConfirm != other.asyncConfirm) {
            return false;
        }
        if (autoAck != other.autoAck) {
            return false;
        }
        if (autoRetry != other.autoRetry) {
            return false;
        }
        if (binder == null) {
            if (other.binder != null) {
                return false;
            }
        } else if (!binder.equals(other.binder)) {
            return false;
        }
        if (concurrency != other.concurrency) {
            return false;
        }
        if (confirmCallback == null) {
            if (other.confirmCallback != null) {
                return false;
            }
        } else if (!confirmCallback.equals(other.confirmCallback)) {
            return false;
        }
        if (consumeOnStartup != other.consumeOnStartup) {
            return false;
        }
        if (contentEncoding == null) {
            if (other.contentEncoding != null) {
                return false;
            }
        } else if (!contentEncoding.equals(other.contentEncoding)) {
            return false;
        }
        if (contentType == null) {
            if (other.contentType != null) {
                return false;
            }
        } else if (!contentType.equals(other.contentType)) {
            return false;
        }
        if (destination == null) {
            if (other.destination != null) {
                return false;
            }
        } else if (!destination.equals(other.destination)) {
            return false;
        }
        if (endIntoDlx != other.endIntoDlx) {
            return false;
        }
        if (errorStrategy == null) {
            if (other.errorStrategy != null) {
                return false;
            }
        } else if (!errorStrategy.equals(other.errorStrategy)) {
            return false;
        }
        if (forceAutoAck != other.forceAutoAck) {
            return false;
        }
        if (group == null) {
            if (other.group != null) {
                return false;
            }
        } else if (!group.equals(other.group)) {
            return false;
        }
        if (instanceId == null) {
            if (other.instanceId != null) {
                return false;
            }
        } else if (!instanceId.equals(other.instanceId)) {
            return false;
        }
        if (retryCount != other.retryCount) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, consistent with
        // hashCode.
        if (Double.doubleToLongBits(retryInTime) != Double.doubleToLongBits(other.retryInTime)) {
            return false;
        }
        if (retryInterval == null) {
            if (other.retryInterval != null) {
                return false;
            }
        } else if (!retryInterval.equals(other.retryInterval)) {
            return false;
        }
        // Compares element by element; two null arrays count as equal.
        if (!Arrays.equals(retryUnequalInterval, other.retryUnequalInterval)) {
            return false;
        }
        if (topic == null) {
            if (other.topic != null) {
                return false;
            }
        } else if (!topic.equals(other.topic)) {
            return false;
        }
        if (decoder == null) {
            if (other.decoder != null) {
                return false;
            }
        } else if (!decoder.equals(other.decoder)) {
            return false;
        }
        if (encoder == null) {
            if (other.encoder != null) {
                return false;
            }
        } else if (!encoder.equals(other.encoder)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints both this class's fields and the inherited ones, including usePriority and the
        // reliable settings. retryUnequalInterval goes through Arrays.toString so that its
        // elements are shown.
        return "AmqpBinding{" +
                "exchangeType='" + exchangeType + '\'' +
                ", exchangeDurable=" + exchangeDurable +
                ", routingKey='" + routingKey + '\'' +
                ", durable=" + durable +
                ", autoDlq=" + autoDlq +
                ", prefetch=" + prefetch +
                ", dlqMaxAliveTime=" + dlqMaxAliveTime +
                ", delay=" + delay +
                ", usePriority=" + usePriority +
                ", maxPriority=" + maxPriority +
                ", instanceId='" + instanceId + '\'' +
                ", binder='" + binder + '\'' +
                ", binderBean=" + binderBean +
                ", destination='" + destination + '\'' +
                ", topic='" + topic + '\'' +
                ", group='" + group + '\'' +
                ", async=" + async +
                ", returnListener='" + returnListener + '\'' +
                ", contentType='" + contentType + '\'' +
                ", contentEncoding='" + contentEncoding + '\'' +
                ", asyncConfirm=" + asyncConfirm +
                ", confirmCallback='" + confirmCallback + '\'' +
                ", concurrency=" + concurrency +
                ", forceAutoAck=" + forceAutoAck +
                ", autoAck=" + autoAck +
                ", retryInterval=" + retryInterval +
                ", retryUnequalInterval=" + Arrays.toString(retryUnequalInterval) +
                ", consumeOnStartup=" + consumeOnStartup +
                ", errorStrategy='" + errorStrategy + '\'' +
                ", retryCount=" + retryCount +
                ", retryInTime=" + retryInTime +
                ", endIntoDlx=" + endIntoDlx +
                ", autoRetry=" + autoRetry +
                ", decoder='" + decoder + '\'' +
                ", encoder='" + encoder + '\'' +
                ", reliableMode=" + reliableMode +
                ", reliableAutoRetry=" + reliableAutoRetry +
                ", reliableErrorStrategy=" + reliableErrorStrategy +
                ", reliableRetryCount=" + reliableRetryCount +
                ", reliableRetryInTime=" + reliableRetryInTime +
                '}';
    }

    @Override
    public AmqpBinding createForSharding(int shardingNo) {
        // Spring BeanUtils.copyProperties copies each property that has a public getter on this
        // object and a matching setter on the copy. Any field without such accessors stays at its
        // default in the copy.
        AmqpBinding ret = new AmqpBinding();
        BeanUtils.copyProperties(this, ret);
        // instanceId always gets the suffix, even when it is null: shard 2 then gives "null_sd2".
        // Destination, group and topic get it only when non-blank, so topic "orders" becomes
        // "orders_sd2".
        ret.setInstanceId(this.instanceId + "_sd" + shardingNo);
        if (StringUtils.isNotBlank(this.getDestination())) {
            ret.setDestination(this.destination + "_sd" + shardingNo);
        }
        if (StringUtils.isNotBlank(this.getGroup())) {
            ret.setGroup(this.group + "_sd" + shardingNo);
        }
        if (StringUtils.isNotBlank(this.getTopic())) {
            ret.setTopic(this.topic + "_sd" + shardingNo);
        }
        // The copy is a plain, unsharded binding, so every sharding setting it inherited is
        // cleared.
        ret.setSharding(false);
        ret.setShardingBinders(null);
        ret.setShardingKind(null);
        ret.setShardingCount(0);
        // Shard n uses the n-th of the sharding binders.
        ret.setShardingBinderBeans(null);
        // shardingNo is 1-based, so shard 1 takes index 0 and valid numbers run from 1 to the list
        // size. The list is read from this object, not from ret, whose copy was set to null on the
        // line above.
        ret.setBinderBean(this.getShardingBinderBeans().get(shardingNo - 1));
        // The binder id is taken from the chosen bean, so binder and binderBean always refer to
        // the same binder.
        ret.setBinder(ret.getBinderBean().getBinderId());
        return ret;
    }
}
