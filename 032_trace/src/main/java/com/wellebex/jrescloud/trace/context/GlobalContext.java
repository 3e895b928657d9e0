/*
 * Process-wide tracing settings, built once on the first getInstance() call from values read
 * through GlobalTraceInfoUtils, ConfigUtils and LogSizeUtils. Spans consult it for the size limit
 * and for the JSON/protobuf switch that decides which message builder they return; it also
 * supplies IPs, the service name and the app type. Output channels are looked up lazily as beans
 * whose names follow the configured channel type, each lookup guarded by its own lock. The size
 * limit is a static field, shared by all instances.
 */
package com.wellebex.jrescloud.trace.context;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.trace.channel.Channel;
import com.wellebex.jrescloud.trace.context.constants.AppType;
import com.wellebex.jrescloud.trace.context.constants.ChannelType;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.SpanType;
import com.wellebex.jrescloud.trace.processor.AbstractMessageQueueProcessor;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;
import com.wellebex.jrescloud.trace.util.LogSizeUtils;
import com.wellebex.jrescloud.trace.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 保存服务本身上下文信息，单例, 首次获取时初始化
 */
public class GlobalContext {

    /**
     * 单例对象
     */
    private static volatile GlobalContext CONTEXT = null;

    /**
     * http服务地址
     */
    private String httpIp;

    /**
     * rpc服务地址
     */
    private String rpcIp;

    /**
     * 名字
     */
    private String name;


    /**
     * 版本  - 非必填
     */
    private String version;

    /**
     * 新老切换的模式
     */
    private boolean isNewMode = true;

    /**
     * app类型
     */
    private AppType appType = AppType.MICRO_SERVICE;

    /**
     * 日志最大值
     */
    private static long maxSize;

    /**
     * 日志黑名单
     */
    private Map<String, Boolean> blackMap;



    private AbstractMessageQueueProcessor queueProcessor;


    /**
     * Resolved lazily by getChannel; it stays null until a lookup finds a bean.
     */
    private Channel channel = null;
    /**
     * Resolved separately by getJsonChannel; for JSONPROTO and PROTOBUF it points to the combined
     * bean.
     */
    private Channel jsonChannel = null;

    /**
     * Separate locks let getChannel and getJsonChannel resolve without blocking each other.
     */
    private Object lock = new Object();

    private Object jsonLock = new Object();

    /**
     * Set independently of channelType; isProtoChannel is its negation and decides which branch
     * the span message getters take.
     */
    private boolean isJsonChannel = true;

    private ChannelType channelType = ChannelType.JSON;

    /**
     * 配置中是否开启trace日志
     */
    private boolean isTraceEnabledInConfig = false;


    /**
     * 构造函数
     *
     * @param httpIp              http端口ip
     * @param rpcIp               第三方调用ip
     * @param name                服务
     * @param version             版本
     * @param maxSize             日志大小限制
     * @param blackList           日志黑名单列表
     * @param isJsonChannel       是否json格式
     * @param channelType         通道类型
     * @param isTraceEnabledInConfig 配置中的trace日志开关
     */
    private GlobalContext(String httpIp, String rpcIp, String name, String version,
                          long maxSize, List<String> blackList, boolean isJsonChannel, ChannelType channelType,
                          AbstractMessageQueueProcessor queueProcessor, boolean isTraceEnabledInConfig) {
        this.httpIp = httpIp;
        this.rpcIp = rpcIp;
        this.name = name;
        this.version = version;
        this.queueProcessor = queueProcessor;
        this.isJsonChannel = isJsonChannel;
        this.channelType = channelType;
        // Each construction overwrites the static limit; a value of -1 turns off the check in
        // isOverMaxSize.
        GlobalContext.maxSize = maxSize;
        this.isTraceEnabledInConfig = isTraceEnabledInConfig;

        // A null or empty list leaves blackMap null, which isInBlackList treats as having no
        // entries. The merge function keeps duplicate names from making toMap throw
        // IllegalStateException.
        if (CollectionUtils.isNotEmpty(blackList)) {
            blackMap = new HashMap<>();
            blackMap = blackList.stream().collect(Collectors.toMap(Function.identity(), value -> true, (key1, key2) -> key2));
        }

    }

    public static GlobalContext getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from both building one.
        if (CONTEXT != null) {
            return CONTEXT;
        }

        synchronized (GlobalContext.class) {
            if (CONTEXT != null) {
                return CONTEXT;
            }

            // All settings are read once here, so configuration changed later does not reach the
            // existing instance; the version is fixed to an empty string.
            String appName = GlobalTraceInfoUtils.getAppInfo();
            String httpIp = GlobalTraceInfoUtils.getHttpIpInfo();
            String rpcIp = GlobalTraceInfoUtils.getProtocolIpInfo();
            List<String> blackList = GlobalTraceInfoUtils.getBlackList();
            boolean isJsonChannel = GlobalTraceInfoUtils.isJsonChannelConfigured();
            ChannelType channelType = GlobalTraceInfoUtils.getChannelType();
            AbstractMessageQueueProcessor queueProcessor = (AbstractMessageQueueProcessor) GlobalTraceInfoUtils.getBeanIfExist("localProcessor");
            boolean isTraceEnabledInConfig = ConfigUtils.isTraceLog().equals(Boolean.TRUE);

            CONTEXT = new GlobalContext(httpIp, rpcIp, appName, "", LogSizeUtils.getTraceMaxSize(), blackList, isJsonChannel, channelType, queueProcessor, isTraceEnabledInConfig);
        }
        return CONTEXT;
    }

    /**
     * 获取ip
     *
     * @param protocol
     * @return
     */
    public String getIp(Protocol protocol) {
        if (null == protocol) {
            return httpIp;
        }
        // T3, T2 and DUBBO use the RPC address; null and every other protocol use the HTTP
        // address.
        if (Protocol.T3 == protocol || Protocol.T2 == protocol || Protocol.DUBBO == protocol) {
            return rpcIp;
        }
        return httpIp;
    }

    /**
     * 获取服务名称
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 获取版本
     *
     * @return
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取服务类型
     *
     * @return
     */
    public String getAppType() {
        return appType.getType();
    }

    /**
     * 获取新老类型
     *
     * @return
     */
    public boolean isNewMode() {
        return isNewMode;
    }

    /**
     * 获取最大值
     *
     * @return
     */
    public long getMaxSize() {
        return maxSize;
    }

    /**
     * 获取生产消息的queueprocessor
     *
     * @return
     */
    public AbstractMessageQueueProcessor getQueueProcessor() {
        return queueProcessor;
    }

    /**
     * 获取配置中的trace日志开关
     *
     * @return
     */
    public Boolean isTraceEnabledInConfig() {
        return isTraceEnabledInConfig;
    }

    /**
     * 获取通道服务实现类
     *
     * @return
     */
    public Channel getChannel() {
        // If the bean lookup yields null, channel stays null, and the next call looks it up again
        // under the lock.
        if (null != channel) {
            return channel;
        }

        synchronized (lock) {
            if (null != channel) {
                return  channel;
            }

            // PROTOBUF maps to protobufChannel, JSONPROTO to protobufandjsonChannel, and JSON or
            // any other value to jsonChannel.
            switch (channelType){
                case PROTOBUF:
                    channel = GlobalTraceInfoUtils.getBeanWithTypeIfExist("protobufChannel", Channel.class);
                    break;

                case JSONPROTO:
                    channel = GlobalTraceInfoUtils.getBeanWithTypeIfExist("protobufandjsonChannel", Channel.class);
                    break;

                default:
                    // 默认给json通道
                    channel = GlobalTraceInfoUtils.getBeanWithTypeIfExist("jsonChannel", Channel.class);
                    break;
            }

        }
        return channel;

    }

    /**
     * 获取json通道实现类
     *
     * @return
     */
    public Channel getJsonChannel() {
        if (jsonChannel != null) {
            return jsonChannel;
        }

        synchronized (jsonLock) {
            if (null != jsonChannel) {
                return jsonChannel;
            }

            // Both protobuf-based types share the combined bean for JSON output; only the
            // remaining types use jsonChannel.
            if (channelType == ChannelType.JSONPROTO || channelType == ChannelType.PROTOBUF){
                jsonChannel = GlobalTraceInfoUtils.getBeanWithTypeIfExist("protobufandjsonChannel", Channel.class);

            } else {
                jsonChannel = GlobalTraceInfoUtils.getBeanWithTypeIfExist("jsonChannel", Channel.class);
            }

        }
        return jsonChannel;

    }

    /**
     * 是否json数据
     *
     * @return
     */
    public boolean isJsonChannel() {
        return isJsonChannel;
    }

    public boolean isProtoChannel() {
        return !isJsonChannel;
    }

    /**
     * 判断是否超限
     *
     * @param inputLen 输入内容的长度
     * @return true/false
     */
    public boolean isOverMaxSize(long inputLen) {
        // -1 means unlimited. Otherwise equal lengths pass: with maxSize 1000, a length of 1000 is
        // allowed and 1001 is over the limit.
        if (maxSize != -1 && inputLen > maxSize) {
            return true;
        }
        return false;
    }

    /**
     * 判断接口是否在黑名单中
     *
     * @param functionId
     * @return
     */
    public boolean isInBlackList(String functionId) {
        // Requires an exact key match; a null map or a blank id gives false.
        if (blackMap != null && StringUtils.isNotBlank(functionId) && blackMap.containsKey(functionId)) {
            return true;
        }
        return false;
    }

    /**
     * 按span类型转换成 app类型
     *
     * @param spanType
     * @return
     */
    public String resolveAppType(SpanType spanType) {

        // 优先判断mq的消息
        if (spanType == SpanType.MQ_BROKER) {
            // MQ_BROKER and KAFKA_BROKER spans are reported under their own broker app types,
            // checked before the service's app type.
            return AppType.MQ_BROKER.getType();

        } else if (spanType == SpanType.KAFKA_BROKER) {
            return AppType.KAFKA_BROKER.getType();

        } else {
            // Other span types use the singleton's app type, which starts as MICRO_SERVICE; a null
            // type string becomes an empty string.
            GlobalContext global = GlobalContext.getInstance();
            return (global.getAppType() == null) ? "" : global.getAppType();
        }

    }


}
