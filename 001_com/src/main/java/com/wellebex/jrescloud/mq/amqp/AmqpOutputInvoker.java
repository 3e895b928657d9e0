/*
 * Publishes messages to a RabbitMQ exchange through a bounded pool of channels built on one pooled
 * connection. Init sets up the pool, registers with the shared MessageMemCacheChecker, declares
 * the exchange and any group queues, and finally picks the real target exchange, which is a delay
 * exchange when a delay is configured. When async confirm and auto retry are both on, doPublish
 * caches each message under a channel-number and sequence-number key before publishing.
 * OutputConfirmListener then removes those entries on broker ack, passing them to delete, or on
 * nack, passing them to save, and reports the result through addConfirmCallback.
 * initAsyncConfirmIfEnabled is the public hook that turns on publisher confirms for a channel, and
 * the channel factory is given this invoker.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.pools.AmqpConnectionPools;
import com.wellebex.jrescloud.mq.amqp.pools.channel.AmqpChannelFactory;
import com.wellebex.jrescloud.mq.amqp.pools.channel.AmqpChannelPool;
import com.wellebex.jrescloud.mq.cache.MessageMemCacheChecker;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.invoker.AbstractOutputInvoker;
import com.wellebex.jrescloud.mq.message.Message;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpOutputInvoker extends AbstractOutputInvoker<AmqpBinder, AmqpBinding> {

    private static final Logger log = LoggerFactory.getLogger(AmqpOutputInvoker.class);

    // 默认的反馈交换机
    public static final String DEFAULT_REPLY_EXCHANGE = "hs-mq-default-reply-exchange.direct";

    private Connection connection;

    /**
     * Set last in init: either the destination itself or the delay exchange that forwards into it.
     */
    private volatile String realExchange;

    private AmqpChannelPool channelPool;

    private MessageMemCacheChecker checker;

    // 是否采用本地存储的方式重新发送消息
    private boolean asyncRetryEnabled = false;

    /**
     * Zero is also the publish sequence number the client reports when confirms are off, which
     * doPublish relies on.
     */
    private static final long LONG_ZERO = 0L;
    /**
     * 消息投递模式
     */
    private static final int DURABLE = 2, NON_DURABLE = 1;

	/**
	 * 初始化与amqp连接
	 *
	 * @throws Exception
	 */
	public void init() throws Exception {

		String binder = binding.getBinder();

		// Order matters: the pool and checker exist before declarations, and realExchange is set
		// only after the exchange it may point to has been declared.
		try {

			// 校验是否支持异步重试
			asyncRetryEnabled = binding.isAsyncConfirm() && binding.isAutoRetry();

			// 拿到pool管理的连接
			connection = AmqpConnectionPools.getConn(binder);

			// 初始化channel池
			initChannelPool(connection);

			// 注册到消息缓存检查器
			initMemCheckerIfEnabled();

			// 初始化交换机
			initExchange();

			//初始化队列
			initQueueIfNeeded();

			// 支持延迟队列
			initDelayIfEnabled();

		} finally {

			// 归还
			AmqpConnectionPools.returnConn(binder, connection);
		}
	}

	private void initChannelPool(Connection conn) {

		//channel的pool, amqp对于共享连接来说的线程是channel
		AmqpChannelFactory cFactory = new AmqpChannelFactory(conn, this);

		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// 并发度，默认为处理核数的8倍, 核数不少于8时为4倍
		int concurrency = binding.getConcurrency();
		if (concurrency <= LONG_ZERO) {
			// For example, 4 processors give 4 × 8 = 32 channels, 16 processors give 16 × 4 = 64,
			// and a configured value above 200 is capped to 200.
			concurrency = Runtime.getRuntime().availableProcessors() * (Runtime.getRuntime().availableProcessors() < 8 ? 8 : 4);
		} else if (concurrency > 200) {
			concurrency = 200;
		}

		config.setMaxIdle(concurrency);
		config.setMaxTotal(concurrency);
		config.setJmxEnabled(false);

		channelPool = new AmqpChannelPool(cFactory, config);
	}

	/**
	 * 探查连接是否正常。
	 */
	public boolean checkHealth() {
		return connection != null && connection.isOpen();
	}

	/**
	 * 初始化指定的交换机
	 *
	 * @throws Exception
	 */
	private void initExchange() throws Exception {

		AmqpUtil.createOrOverrideExchange(connection, binding.getDestination(), binding.getExchangeType(), binding.isExchangeDurable(), false, false, null);

	}

	/**
	 * 声明队列，如果需要的话
	 *
	 * @throws Exception
	 */
	private void initQueueIfNeeded() throws Exception {

		String[] qnames = binding.getGroupNames();

		// A binding without groups declares no queue; routing then depends on bindings declared
		// elsewhere.
		if (qnames != null && qnames.length > 0) {

			// 绑定
			for (String qname : qnames) {
				AmqpQueueInitUtil.initNamedQueue(connection, binding, qname);
			}
		}
	}

	/**
	 * 注册到消息缓存检查器
	 */
	private void initMemCheckerIfEnabled() {

		// 将自己注册到检查器里面
		checker = MessageMemCacheChecker.getInstance();
		// Registers even when async retry is off; destroy unregisters.
		checker.registerOutput(this);
	}

	private void initDelayIfEnabled() throws Exception {

		// 创建延时交换机
		if (binding.getDelay() > 0) {
			// A positive delay routes every publish through the delay exchange instead of the
			// destination.
			realExchange = createDelay();
		} else {
			realExchange = binding.getDestination();
		}
	}

	/**
	 * 为channel包装异步confirm监听器
	 *
	 * @param channel
	 * @throws IOException
	 */
	public void initAsyncConfirmIfEnabled(Channel channel) throws IOException {
		if (binding.isAsyncConfirm()) {
			// 开启发布确认模式
			channel.confirmSelect();
			// Each channel gets its own listener that knows its channel number, because delivery
			// tags restart on every channel.
			channel.addConfirmListener(new OutputConfirmListener(channel.getChannelNumber()));
		}
	}

	protected class OutputConfirmListener implements ConfirmListener {

		// Delivery tags count per channel, so the cached messages are keyed by channel and tag.
		private final int channelNumber;

		OutputConfirmListener(int channelNumber) {
			this.channelNumber = channelNumber;
		}

		/**
		 * 消息确认失败时从缓存取出并保存回本地
		 */
		private List<Message> putToMQCache(long deliveryTag, boolean multiple) {

			// Nacked messages are taken out of the checker and passed to the inherited save, and
			// the list is returned for the callback.
			List<Message> msgs = new ArrayList<>();

			// 批量
			if (multiple) {
				Message msg;
				// With multiple set, it walks tags downward from deliveryTag until the first
				// missing key. For example, nack 5 with 3, 4 and 5 cached removes 5, 4 and 3, then
				// stops at 2; a gap in cached tags ends the walk early.
				while ((msg = checker.removeMsg(AmqpOutputInvoker.this, confirmKey(channelNumber, deliveryTag--))) != null) {
					msgs.add(msg);
				}
			} else {
				Message msg = checker.removeMsg(AmqpOutputInvoker.this, confirmKey(channelNumber, deliveryTag));
				if (msg != null) {
					msgs.add(msg);
				}
			}

			// 保存回本地
			save(msgs.toArray(new Message[0]));

			return msgs;
		}

		/**
		 * 消息成功发送之后从队列缓存清除
		 */
		private List<Message> removeFromTempCache(long deliveryTag, boolean multiple) {

			List<Message> msgs = new ArrayList<>();

			// 批量
			if (multiple) {
				Message msg;
				// Same downward walk as for nacks; the removed messages go to the inherited
				// delete.
				while ((msg = checker.removeMsg(AmqpOutputInvoker.this, confirmKey(channelNumber, deliveryTag--))) != null) {
					msgs.add(msg);
				}
			} else {
				Message msg = checker.removeMsg(AmqpOutputInvoker.this, confirmKey(channelNumber, deliveryTag));
				if (msg != null) {
					msgs.add(msg);
				}
			}

			// 删除
			delete(msgs.toArray(new Message[0]));

			return msgs;
		}

		/**
		 * 消息确认失败了
		 *
		 * @param deliveryTag the tag from the received {@link com.rabbitmq.client.AMQP.Basic.Ack}
		 *                    or {@link com.rabbitmq.client.AMQP.Basic.Nack}
		 * @param multiple    true if the method should be interpreted to apply to
		 */
		@Override
		public void handleNack(long deliveryTag, boolean multiple) {

			// 先把消息保存到本地
			List<Message> msgs = putToMQCache(deliveryTag, multiple);

			// The count is only of messages found in the cache, so it is 0 when async retry is
			// off.
			String err = String.format("Rabbit output [%s] has nacked %s message(s) to broker.", binding.getInstanceId(), msgs.size());

			BaseMqException ex = new BaseMqException(MqErrorCode.PRODUCER_BIZ, err);

			// 回调失败结果
			addConfirmCallback(msgs, false, ex);

			if (log.isWarnEnabled()) {
				log.warn(err);
			}
		}

		/**
		 * 消息确认已成功
		 *
		 * @param deliveryTag the tag from the received {@link com.rabbitmq.client.AMQP.Basic.Ack}
		 *                    or {@link com.rabbitmq.client.AMQP.Basic.Nack}
		 * @param multiple    true if the method should be interpreted to apply to
		 */
		@Override
		public void handleAck(long deliveryTag, boolean multiple) {

			// Acked messages are dropped from the cache and reported as successful.
			List<Message> msgs = removeFromTempCache(deliveryTag, multiple);

			// 直接回调
			addConfirmCallback(msgs, true, null);

			if (log.isDebugEnabled()) {
				log.debug("Rabbit output [{}] has acked {} message(s) to Broker.", binding.getInstanceId(), msgs.size());
			}
		}
	}

	/**
	 * For example, channel 3 with tag 17 gives "3:17", so equal tags on different channels do not
	 * collide.
	 */
	private static String confirmKey(int channelNumber, long deliveryTag) {
		return channelNumber + ":" + deliveryTag;
	}

	/**
	 * 实现rabbitmq的延迟队列
	 */
	private String createDelay() throws Exception {

		// 定义交换机与队列名
		String delayExchange = "delay." + binding.getDestination(), delayQueue = delayExchange + "-queue";

		// 缓冲队列参数
		Map<String, Object> args = new HashMap<>();

		// 死信交换机
		args.put("x-dead-letter-exchange", binding.getDestination());
		// 延迟时间
		args.put("x-message-ttl", binding.getDelay());
		// lazy队列模式
		args.put("x-queue-mode", "lazy");

		// 直接声明队列
		AmqpUtil.createOrOverrideQueue(connection, delayQueue, binding.isDurable(), false, false, args);

		// 声明交换机
		AmqpUtil.createOrOverrideExchange(connection, delayExchange, "fanout", binding.isDurable(), true, false, null);

		// The delay queue is bound to the fanout exchange with an empty key, which fanout ignores.
		// Messages sit there for x-message-ttl milliseconds and are then dead-lettered to the
		// destination exchange.
		AmqpUtil.queueBind(connection, delayQueue, delayExchange, "");

		return delayExchange;
	}

	/**
	 * 准备消息发布的header
	 */
	private AMQP.BasicProperties buildAmqpProperties(Message message, Object payload, Map<String, String> headers) {

		// 从统一的消息头转换到rabbitmq的消息头
		AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();

		// Writes into the message's own header map, so the timestamp set here is also serialized
		// with it; an existing timestamp is kept.
		headers.putIfAbsent("timestamp", String.valueOf(System.currentTimeMillis()));

		builder.contentType(binding.getContentType());
		// Receivers can read the payload's class name from the AMQP type property.
		builder.type(payload.getClass().getName());
		builder.contentEncoding(binding.getContentEncoding());

		// Only a positive expiration is applied, sent as a millisecond string.
		if (message.getExpiration() != null && message.getExpiration() > LONG_ZERO) {
			// 单条消息过期时间
			String ex = message.getExpiration().toString();
			builder.expiration(ex);
		}
		if (message.getPriority() != null && message.getPriority() > 0) {
			// 优先级
			builder.priority(message.getPriority());
		}

		// 设置durable, 持久化
		int mod = binding.isDurable() ? DURABLE : NON_DURABLE;
		// Delivery mode 2 asks the broker to persist the message; 1 does not.
		builder.deliveryMode(mod);
		// headers
		Map<String, Object> t = new HashMap<>(headers);
		// Copied into an Object-valued map as the builder requires.
		builder.headers(t);

		return builder.build();
	}

	/**
	 * 消息发送
	 */
	public void doPublish(Message message) throws Exception {

		// 获取connection
		if (connection == null) {
			// Fails before serializing when init never obtained a connection.
			throw new BaseMqException(MqErrorCode.PRODUCER_BIZ, "Rabbit output [" + binding.getInstanceId() + "] not available, maybe broker or network is down." + "【connection为空】");
		}

		// 消息体
		Object payload = message.getPayload();
		Map<String, String> headers = message.getHeaders();

		// 填充消息
		byte[] body = serializePayload(payload, headers);

		// 获取消息头
		AMQP.BasicProperties properties = buildAmqpProperties(message, payload, headers);

		// 获取RoutingKey
		String routingKey = getRoutingKey(message);

		// 申请channel去发送
		Channel c = null;
		long seqNo = LONG_ZERO;
		try {

			c = channelPool.borrowObject();

			// Read before publishing, since this is the tag the broker will confirm for the
			// message.
			seqNo = c.getNextPublishSeqNo();

			// 异步确认模式将消息保存下来
			if (asyncRetryEnabled) {
				// Cached before publishing, so an ack that arrives quickly still finds the entry.
				checker.putMsg(this, confirmKey(c.getChannelNumber(), seqNo), message);
			}

			// 发送
			c.basicPublish(realExchange, routingKey, properties, body);

			if (log.isDebugEnabled()) {
				log.debug("Rabbit output [ {} ] publish a message succeed, which messageUUID = {}, routingKey = {} , exchange = {} ",
						binding.getInstanceId(), message.getMsgUUID(), routingKey, realExchange);
			}
		} catch(Exception e) {
			log.error("消息发布发生异常", e);
			// A positive seqNo means a channel was borrowed and the message cached, so the entry
			// is removed before the exception is rethrown.
			if(asyncRetryEnabled && seqNo > LONG_ZERO) {
				checker.removeMsg(this, confirmKey(c.getChannelNumber(), seqNo));
			}
			throw e;
		}finally {

			// 回收channel
			if (c != null) {
				// Returned to the pool whether the publish succeeded or not.
				channelPool.returnObject(c);
			}
		}
	}

	/**
	 * 根据不同类型的exchange转换不同的routingKey
	 */
	private String getRoutingKey(Message message) {
		String routingKey;
		// Fanout exchanges ignore routing keys; for other types a non-empty message topic
		// overrides the binding's routing key.
		if (StringUtils.equals(binding.getExchangeType(), BuiltinExchangeType.FANOUT.getType())) {
			routingKey = "";
		} else {

			routingKey = binding.getRoutingKey();
			if (StringUtils.isNotEmpty(message.getTopic())) {
				routingKey = message.getTopic();
			}
		}
		return routingKey;
	}

    /**
     * destroy方法
     */
    public void destroy() {
        // Closes every pooled channel before leaving the checker.
        channelPool.close();
        if (checker != null) {
            checker.unregisterOutput(this);
        }
    }

    /**
     * 获取默认反馈目的地
     *
     * @return
     */
    protected String generateReceiveNeededDestination() {
        return DEFAULT_REPLY_EXCHANGE;
    }

    /**
     * 获取默认反馈接收组名
     *
     * @return
     */
    protected String generateReceiveNeededGroup() {
        // No reply group name is supplied, so the reply queue is left unnamed.
        return null;
    }

    /**
     * {@link #generateReceiveNeededDestination()} and {@link #generateReceiveNeededGroup()}
     *
     * @param input
     */
    @Override
    public void extendReceiveNeededInput(AmqpBinding input) {

        // reply的链路上不持久化, 不使用死信队列
        input.setDurable(false);
        // Adjusts the reply-side input binding: not durable, no dead-letter queue, its topic used
        // as routing key, and a non-durable direct exchange.
        input.setAutoDlq(false);

        // routingKey使用topic
        input.setRoutingKey(input.getTopic());
        // reply使用direct这种exchange
        input.setExchangeType(BuiltinExchangeType.DIRECT.getType());
        // exchange不需要在mq中保留
        input.setExchangeDurable(false);
    }
}
