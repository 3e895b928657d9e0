package com.wellebex.jrescloud.mq.common;

/**
 * 常量
 */
public class Constants {

    /**
     * 分隔符
     */
    public static final String ENV_SEP = ",";
    /**
     * 匿名路由前缀
     */
    public static final String ANONYMOUS_NAME_PREFIX = "";

    /**
     * binder前缀
     */
    public static final String BINDER_PREFIX = "hs.mq.binder.";

    /**
     * 后缀 类型
     */
    public static final String BINDER_TYPE = ".type";

    /**
     * 后缀 主机地址
     */
    public static final String BINDER_HOST = ".host";

    /**
     * 后缀 主机端口
     */
    public static final String BINDER_PORT = ".port";

    /**
     * 后缀 地址，包含主机地址和主机端口
     */
    public static final String BINDER_ADDRESS = ".address";

    /**
     * 后缀 用户名
     */
    public static final String BINDER_USERNAME = ".username";

    /**
     * 后缀 密码
     */
    public static final String BINDER_PASSWORD = ".password";

    /**
     * 后缀 虚拟主机
     */
    public static final String BINDER_VHOST = ".vhost";

    /**
     * 后缀 定位master
     */
    public static final String BINDER_LOCATEMASTER = ".locateMaster";

    /**
     * 后缀 握手超时
     */
    public static final String BINDER_TIMEOUT = ".handshakeTimeout";

    /**
     * 后缀 broker连接池大小
     */
    public static final String BINDER_POOLSIZE = ".poolSize";

    /**
     * 后缀 最大连接数
     */
    public static final String BINDER_MAX_TOTAL = ".maxTotal";

    /**
     * 后缀 最大空闲连接数
     */
    public static final String BINDER_MAX_IDLE = ".maxIdle";

    /**
     * 后缀 broker连接池中线程池大小
     */
    public static final String BINDER_MAX_THREAD_SIZE = ".maxThreadSize";

    /**
     * 默认虚拟主机
     */
    public static final String BINDER_DEFAULT_VHOST = "/";

    /**
     * 默认AMQP协议的主机端口
     */
    public static final int BINDER_DEFAULT_AMQP_PORT = 5672;

    /**
     * amqp协议后缀 是否使用NIO
     */
    public static final String BINDER_USE_NIO = "";

    /**
     * 后缀 是否使用SSL链接
     */
    public static final String BINDER_USE_SSL = ".useSSL";
    /**
     * 后缀 加密证书
     */
    public static final String BINDER_KEY_STORE = ".keyStore";

    /**
     * 后缀, 加密证书类型
     */
    public static final String BINDER_KEY_STORE_TYPE = ".keyStoreType";

    /**
     * 后缀 信任证书
     */
    public static final String BINDER_TRUST_STORE = ".trustStore";

    /**
     * 后缀, 信任证书类型
     */
    public static final String BINDER_TRUST_STORE_TYPE = ".trustStoreType";

    /**
     * 后缀 SSL算法
     */
    public static final String BINDER_SSL_ALGORITHM = ".sslAlgorithm";

    /**
     * 后缀 key密码
     */
    public static final String BINDER_KEY_STORE_PASSPHRASE = ".keyStorePassphrase";

    /**
     * 后缀 信任密码
     */
    public static final String BINDER_TRUST_STORE_PASSPHRASE = ".trustStorePassphrase";

    /**
     * cache前缀
     */
    public static final String CACHE_PREFIX = "";

    /**
     * 后缀 消息缓存目录
     */
    public static final String CACHE_DIR = ".dir";

    /**
     * 后缀, 索引文件目录
     */
    public static final String CACHE_DIR_INDEX = ".dir.index";

    /**
     * 后缀, 数据文件目录
     */
    public static final String CACHE_DIR_DATA = ".dir.data";

    /**
     * 后缀 消息缓存滚动时间
     */
    public static final String CACHE_ROLLING = ".rollingTime";

    /**
     * output前缀
     */
    public static final String BINDINGS_OUTPUT_PREFIX = "hs.mq.bindings.output.";

    /**
     * input前缀
     */
    public static final String BINDINGS_INPUT_PREFIX = "hs.mq.bindings.input.";

    /**
     * 后缀 绑定binder
     */
    public static final String BINDINGS_BINDER = ".binder";

    /**
     * 后缀 目的地
     */
    public static final String BINDINGS_DESTINATION = ".destination";

    /**
     * 后缀 EXCHANGE类型
     */
    public static final String BINDINGS_EXCHANGETYPE = ".exchangeType";

    /**
     * 后缀 路由key
     */
    public static final String BINDINGS_ROUTINGKEY = ".routingKey";

    /**
     * 后缀 TOPIC
     */
    public static final String BINDINGS_TOPIC = ".topic";

    /**
     * 后缀 处理组 当relationship=4/6时，如果多个客户端需要模拟同一个consumerId订阅消息，请设置consumerGroup
     */
    public static final String BINDINGS_GROUP = ".group";

    /**
     * 后缀 是否持久化
     */
    public static final String BINDINGS_DURABLE = ".durable";

    /**
     * 后缀 是否排他
     */
    public static final String BINDINGS_EXCLUSIVE = ".exclusive";

    /**
     * 后缀 是否自动确认
     */
    public static final String BINDINGS_AUTOACK = "";

    /**
     *  后缀 是否异步
     */
    public static final String BINDINGS_ASYNC = ".async";

    /**
     * 后缀 启动时消费
     */
    public static final String BINDINGS_CONSUME_ON_STARTUP = ".consumeOnStartup";

    /**
     * 后缀 预拉取
     */
    public static final String BINDINGS_PREFETCH = ".prefetch";

    /**
     * 后缀 自动生产死信队列
     */
    public static final String BINDINGS_AUTODLQ = "";

    /**
     * 后缀 消息类型
     */
    public static final String BINDINGS_CONTENT_TYPE = ".contentType";

    /**
     * 后缀 exchange是否持久化
     */
    public static final String BINDINGS_EXCHANGE_DURABLE = ".exchangeDurable";

    /**
     * 后缀 并发数目
     */
    public static final String BINDINGS_CONCURRENCY = ".concurrency";

    /**
     * 后缀 错误处理策略
     */
    public static final String BINDINGS_ERROR_STRATEGY = ".errorStrategy";

    /**
     * 后缀 重试间隔
     */
    public static final String BINDINGS_RETRYINTIME = ".retryInTime";

    /**
     * 后缀 重试次数
     */
    public static final String BINDINGS_RETRYCOUNT = ".retryCount";

    /**
     * 后缀 最终失败进入死信队列
     */
    public static final String BINDINGS_ENDINTODLX = ".endIntoDlx";

    /**
     * 后缀 最终失败进入缓存
     */
    public static final String BINDINGS_ENDINTOCACHE = ".endIntoCache";

    /**
     * 后缀 耗时预警
     */
    public static final String BINDINGS_DELAY = ".delay";

    /**
     * 后缀 重试间隔
     */
    public static final String BINDINGS_RETRY_INTERVAL = ".retryInterval";

    /**
     * 后缀 实际重试间隔是否与份数相关
     */
    public static final String BINDINGS_RETRY_UNEQUAL_INTERVAL = ".retryUnequalInterval";

    /**
     * 后缀 异步处理的时候异步发布确认
     */
    public static final String BINDINGS_ASYNC_CONFIRM = ".asyncConfirm";

    /**
     * 后缀 强制使用自动确认
     */
    public static final String BINDINGS_FORCE_AUTOACK = ".forceAutoAck";

    /**
     * 后缀 确认回调方法
     */
    public static final String BINDINGS_CONFIRM_CALLBACK = ".confirmCallback";

    /**
     * 后缀 消息编码格式
     */
    public static final String BINDINGS_CONTENT_ENCODING = ".contentEncoding";

    /**
     * 后缀 是否自动重试
     */
    public static final String BINDINGS_AUTORETRY = ".autoRetry";

    /**
     * 后缀 死信队列最大存活时间
     */
    public static final String BINDINGS_DLQ_MAX_ALIVE_TIME = ".dlqMaxAliveTime";

    /**
     * 后缀 编码类
     */
    public static final String BINDINGS_ENCODER = ".encoder";

    /**
     * 后缀 解码类
     */
    public static final String BINDINGS_DECODER = ".decoder";

    /**
     * 后缀 最大优先级
     */
    public static final String BINDINGS_MAX_PRIORITY = ".maxPriority";

    /**
     * 后缀 confirm模式
     */
    public static final String BINDINGS_RELIABLE_MODE = ".reliableMode";

    /**
     * 后缀 可靠消费者是否自动重试
     */
    public static final String BINDINGS_RELIABLE_AUTORETRY = ".reliableAutoRetry";

    /**
     * 后缀 可靠消费者错误处理策略
     */
    public static final String BINDINGS_RELIABLE_ERROR_STRATEGY = ".reliableErrorStrategy";

    /**
     * 后缀 可靠消费者重试次数
     */
    public static final String BINDINGS_RELIABLE_RETRYCOUNT = ".reliableRetryCount";

    /**
     * 后缀 可靠消费者重试间隔
     */
    public static final String BINDINGS_RELIABLE_RETRYINTIME = ".reliableRetryInTime";

    /**
     * 清理消息节点成功的历史消息间隔
     */
    public static final String BINDINGS_PURGE_DAYS = ".purgeDays";

    /**
     * 清理消息节点失败的历史消息间隔
     */
    public static final String BINDINGS_PURGE_FAILURE_DAYS = ".purgeFailureDays";

    /**
     * 清理消息节点历史消息采用 删除MQ消息节点数据方式， S:软删除， H:硬删除
     */
    public static final String BINDINGS_PURGE_DELETE_TYPE = ".purgeDeleteType";

    /**
     * 清理消息节点历史消息后同步将消息节点数据转存历史表
     */
    public static final String BINDINGS_PURGE_TO_HIS = ".purgeToHis";

    /**
     * 后缀 绑定类型
     */
    public static final String BINDINGS_KIND = ".kind";

    /**
     * 后缀 分片个数
     */
    public static final String BINDINGS_SHARDING_COUNT = ".shardingCount";

    /**
     * 后缀 分片形式
     */
    public static final String BINDINGS_SHARDING_KIND = ".shardingKind";

    /**
     * 后缀 分片字段
     */
    public static final String BINDINGS_SHARDING_FIELD = ".shardingField";

    /**
     * 后缀 指定binders 不使用分片技术
     */
    public static final String BINDINGS_SHARDING_BINDERS = ".shardingBinders";

    /**
     * 默认routing key
     */
    public static final String DEFAULT_ROUTINGKEY = "#";

    /**
     * java序列化对象Content-Type
     */
    public static final String CONTENT_JAVA_OBJECT = "application/x-java-object";

    /**
     * JSON字串Content-Type
     */
    public static final String CONTENT_JSON = "application/json";

    /**
     * XML字串Content-Type
     */
    public static final String CONTENT_XML = "application/xml";

    /**
     * 二进制Content-Type
     */
    public static final String CONTENT_BINARY = "application/binary";

    /**
     * 默认binary消息解码后数据
     */
    public static final String DEFAULT_BINARY_STRING = "";

    /**
     * 消费的返回值为null时ConfirmCallBack会返回此Result
     */
    public static final String DEFAULT_NULL_RESULT = "";

    /**
     *  消费抛出异常时ConfirmCallBack会返回此Result
     */
    public static final String DEFAULT_EXCEPTION_RESULT = "";

    /**
     * Binder: RabbitMQ
     */
    public static final String BINDER_RABBIT = "rabbit";

    /**
     * Binder: SOFA
     */
    public static final String BINDER_SOFA = "sofa";

    /**
     * Binder: KAFKA
     */
    public static final String BINDER_KAFKA = "";

    /**
     * Binder: RocketMQ
     */
    public static final String BINDER_ROCKET = "rocket";

    /**
     * Binder: AlibabaRocketMQ
     */
    public static final String BINDER_ALIBABA_ROCKET = "alibaba_rocket";

    /**
     * Binder: IBM
     */
    public static final String BINDER_IBM = "";

    /**
     * Binder: RCM
     */
    public static final String BINDER_RCM = "";

    /**
     * Header: contentType
     */
    public static final String HEADER_CONTENT_TYPE = "contentType";

    /**
     * Header: contentEncoding
     */
    public static final String HEADER_CONTENT_ENCODING = "contentEncoding";

    /**
     * Header: type
     */
    public static final String HEADER_TYPE = "type";

    /**
     * Header: Filter
     */
    public static final String HEADER_FILTER = "filter";

    /**
     * 重试次数
     */
    public static final String HEADER_RETRY_COUNT = "hs-mq-retryCount";

    /**
     * 首次错误时间
     */
    public static final String HEADER_FIRST_ERROR_TIME = "hs-mq-firstErrorTime";

    /**
     * 交换机
     */
    public static final String HEADER_EXCHANGE = "hs-mq-exchange";

    /**
     * 消息输出对象唯一标识
     */
    public static final String HEADER_OUTPUTID = "";

    /**
     * 输出方式
     */
    public static final String HEADER_OUTPUTTYPE = "hs-mq-outputType";

    /**
     * 补传次数
     */
    public static final String HEADER_REPUB_COUNT = "hs-mq-repub-count";

    /**
     * 补传时间
     */
    public static final String HEADER_REPUB_TIME = "hs-mq-repub-time";

    /**
     * 是否为补传消息
     */
    public static final String HEADER_ISREPUB = "";


    /**
     * 消息的错误异常堆栈
     */
    public static final String HEADER_ERROR_MESSAGE = "hs-mq-error-message";

    /**
     * 消息UUID
     */
    public static final String HEADER_MESSAGE_UUID = "hs-mq-msg-uuid";

    /**
     * 跟踪ID
     */
    public static final String HEADER_TRACE_ID = "";

    /**
     * 消费消息时快照中跟踪ID是外部真实traceId
     */
    public static final String HEADER_CONSUME_NEW_TRACE_ID = "hs-mq-consume-new-trace-id";

    /**
     * 仓库ID
     */
    public static final String HEADER_TRACE_DEPOTID = "hs-mq-trace-depotid";

    /**
     * 分支ID
     */
    public static final String HEADER_TRACE_SPANID = "hs-mq-trace-spanid";

    /**
     * 父分支ID
     */
    public static final String HEADER_TRACE_PARENT_SPANID = "hs-mq-trace-parent-spanid";

    /**
     * 源头分支ID（如果本系统是中间系统，指示更早尽头的分支ID）
     */
    public static final String HEADER_TRACE_ORIGIN_SPANID = "hs-mq-trace-origin-spanid";

    /**
     * 分支类型 1:入口分支，把本次请求归属的父跟踪的父分支作为本系统所有跟踪的父分支 2:内部通信出口分支
     * 3:内部通信入口分支， 4:消息请求出口支 5:消息请求入口，6:系统内部分支之间跳转（如方法之间跳转） 7:数据库调用分支
     */
    public static final String HEADER_TRACE_SPANTYPE = "hs-mq-trace-spantype";

    /**
     * 调试标志 0:NORMAL 1:START 7:DEBUG
     */
    public static final String HEADER_TRACE_FLAG = "hs-mq-trace-flag";

    /**
     * 回调Destination
     */
    public static final String HEADER_POSTBACK_DESTINATION = "hs-mq-postback-destination";

    /**
     * 回调Group
     */
    public static final String HEADER_POSTBACK_GROUP = "hs-mq-postback-group";

    /**
     * 回调Topic
     */
    public static final String HEADER_POSTBACK_TOPIC = "hs-mq-postback-topic";

    /**
     * 回调标志
     */
    public static final String HEADER_POSTBACK_NEEDED = "hs-mq-postback-needed";

    /**
     * 回调消息的UUID
     */
    public static final String HEADER_POSTBACK_UUID = "hs-mq-postback-uuid";

    /**
     * 回调消息体
     */
    public static final String HEADER_POSTBACK_MESSAGE = "hs-mq-postback-message";

    /**
     * 重试总间隔
     */
    public static final String HEADER_RETRY_INTERVAL = "hs-mq-header-retry-interval";

    /**
     * 过期时间
     */
    public static final String HEADER_EXPIRATION = "hs-mq-header-expiration";

    /**
     *  优先级
     */
    public static final String HEADER_PRIORITY = "hs-mq-header-priority";

    /**
     * encoder
     */
    public static final String HEADER_ENCODER = "hs-mq-encoder";

    /**
     * 消息ID，SOFA独有
     */
    public static final String HEADER_MESSAGE_ID = "";

    /**
     * topic，除RabbitMQ和Kafka外全部支持
     */
    public static final String HEADER_TOPIC = "topic";

    /**
     * DLX前缀
     */
    public static final String DLX_PREFIX = "";

    /**
     * 重试前缀
     */
    public static final String RETRY_PREFIX = "retry.";

    /**
     * 延迟前缀
     */
    public static final String DELAY_PREFIX = "delay.";

    /**
     * idataset类名
     */
    public static final String IDATASET_CLASSNAME = "IDATASET";

    /**
     * idatasets类名
     */
    public static final String IDATASETS_CLASSNAME = "IDATASETS";

    /**
     * 在retry的message中如果有需要重置的重试次数，则通过这个属性来设置
     */
    public static final String RETRY_COUNT = "retry_count";

    /**
     * 在retry的message中如果有需要重置的重试间隔，则通过这个属性来设置
     */
    public static final String RETRY_INTIME = "retry_intime";

    /**
     *  rabbit的Channel池的属性
     *  如果没有配置binder的net.max.concurrency属性，则使用此默认值
     */
    public static final int MAX_CONCURRENCY = 200;

    /**
     * rabbit的Channel池的属性
     * 如果没有配置binder的maxTotal属性，则使用此默认值
     */
    public static final int MAX_CONN_TOTAL = 50;

    /**
     * rabbit的Channel池的属性
     * 如果没有配置binder的maxIdle属性，则使用此默认值
     */
    public static final int MAX_CONN_IDLE = 3;

    /**
     *  分片后缀
     */
    public static final String SHARDING_SUFFIX = "";
}
