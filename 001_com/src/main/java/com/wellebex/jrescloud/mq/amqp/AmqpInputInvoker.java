/*
 * Consumes messages from a RabbitMQ binding in one of two modes chosen in init: push, when
 * listeners are registered for the instance, or pull, when none are. Init takes a pooled
 * connection for the binder and hands it back in a finally block, but keeps the reference for all
 * later channel work. In push mode it declares the exchange and queues first, then starts
 * `concurrency` consumers per queue, each on its own channel, and AmqpConsumer passes each
 * delivery to an AmqpPusher and the inherited pushMessage. In pull mode it builds a bounded
 * channel pool that consumeMessage borrows from for each basicGet, and destroy tears down
 * whichever of the two structures init built.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.message.AmqpMessage;
import com.wellebex.jrescloud.mq.amqp.pools.AmqpConnectionPools;
import com.wellebex.jrescloud.mq.amqp.pools.channel.AmqpChannelFactory;
import com.wellebex.jrescloud.mq.amqp.pools.channel.AmqpChannelPool;
import com.wellebex.jrescloud.mq.amqp.retry.AmqpMessageRetry;
import com.wellebex.jrescloud.mq.binding.ListenerBinding;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.invoker.AbstractInputInvoker;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class AmqpInputInvoker extends AbstractInputInvoker<AmqpBinder, AmqpBinding> {

    private static final Logger log = LoggerFactory.getLogger(AmqpInputInvoker.class);

    /**
     * Assigned only in createExchangeAndQueueIfNeeded when auto retry is on in push mode;
     * otherwise it stays null and null is what each AmqpPusher receives.
     */
    private AmqpMessageRetry amqpMessageRetry;
    /**
     * Keyed by the consumer tag that basicConsume returns, so destroy can cancel each consumer on
     * the channel that owns it.
     */
    private final Map<String, Channel> consumers = new ConcurrentHashMap<>();
    private AmqpChannelPool channelPool;
    private Connection connection;
    /**
     * Stays false until init runs; consumeMessage and destroy both branch on it.
     */
    private boolean onlyPull = false;

	/**
	 * Returns a copy, so callers cannot change the consumer map through it.
	 */
	public List<Channel> getChannels() {
		return new ArrayList<>(consumers.values());
	}

    public void init() throws Exception {

        String binder = binding.getBinder();
        try {
            // The field keeps this connection after the finally block returns it to the pool;
            // every channel and consumer made later is created from it.
            connection = AmqpConnectionPools.getConn(binder);

            //处理当前input是pull还是push
            onlyPull = initDeliverMode();

            //配置的并发度
            int concurrency = initConcurrency();

            // The mode must be set before declaring, because createExchangeAndQueueIfNeeded skips
            // retry setup in pull mode. Push mode also needs the anonymous queue name that
            // initQueueAndExchange returns when no group is configured.
            if (!isOnlyPullMode()) {
                // 处理队列与交换机的声明
                String anonymousQueueName = initQueueAndExchange();

                //push方式
                initConsumers(anonymousQueueName, concurrency);

            } else {
                // Pull mode starts no consumers; channels are created lazily by the pool, up to
                // the concurrency limit.
                channelPool = initChannelPool(connection, concurrency);

                // pull消息: 支持只声明queue和exchange实现幂等声明
	            if (!StringUtils.isAnyEmpty(binding.getDestination(),binding.getGroup())) {
                    // Declaration runs only when both destination and group are non-empty, and its
                    // returned name is ignored because pulls read from binding.getGroup().
                    initQueueAndExchange();
                }
            }

        } finally {
            // Runs even when init throws, so the pooled connection is always handed back.
            AmqpConnectionPools.returnConn(binder, connection);
        }
    }

    /**
     * 初始化channel池子
     * @param connection
     * @param concurrency
     * @return
     */
    private AmqpChannelPool initChannelPool(Connection connection, int concurrency) {

        // The factory creates each pooled channel from the shared connection.
        AmqpChannelFactory cFactory = new AmqpChannelFactory(connection);

        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        // Max idle equals max total, so up to `concurrency` channels are kept open and are not
        // trimmed as idle surplus.
        config.setMaxIdle(concurrency);
        config.setMaxTotal(concurrency);
        config.setJmxEnabled(false);

        return new AmqpChannelPool(cFactory, config);
    }

    /**
     * 探查连接是否正常。
     */
    public boolean checkHealth() {
        // False before init has obtained a connection or after the broker link drops.
        return connection != null && connection.isOpen();
    }

    /**
     * 检查是否只支持pull模式
     *
     * @return
     */
    private boolean initDeliverMode() {
        // 监听器列表
        List<ListenerBinding> listeners = ListenerContext.get(binding.getInstanceId());

        // 不监听直接判断
        if (listeners.isEmpty()) {
            // 队列名为空或有多个队列名则报错抛出异常
            String[] queueNames = binding.getGroupNames();
            // With no listeners, exactly one group name selects pull mode. A null array, an empty
            // array or two or more names fail configuration, because consumeMessage can read from
            // only one queue.
            if (queueNames != null && queueNames.length == 1) {
                // pull模式
                log.warn("Rabbit input [{}] didn't match any listeners, only support pull mode.", binding.getInstanceId());
                return true;
            } else {
                throw new BizMqException(MqErrorCode.CONFIG, String.format("Rabbit input [%s] didn't match any listener, and the property 'group' cannot be null or includes more than one element.", binding.getInstanceId()));
            }
        }

        // At least one matching listener means push mode.
        return false;
    }

    /**
     * 初始化并发度
     *
     * @return
     */
    private int initConcurrency() {
        // 配置的并发度
        int concurrency = binding.getConcurrency();

        if (concurrency <= 0) {
            // For example, 4 processors give 8, and a configured 350 is capped to 200.
            concurrency = Runtime.getRuntime().availableProcessors() * 2;
        } else if (concurrency > 200) {
            // 限制最大并发度
            concurrency = 200;
        }
        return concurrency;
    }

    /**
     * 初始化消费端，多个consumers共享同一个connection
     * @param anonymousQueueName
     * @param concurrency
     * @throws Exception
     */
    private void initConsumers(String anonymousQueueName, int concurrency) throws Exception {

        // A non-empty name here only comes from the anonymous-queue path; otherwise each group
        // queue gets `concurrency` consumers, so 2 groups at concurrency 8 open 16 channels.
        if (StringUtils.isNotEmpty(anonymousQueueName)) {
            // 在匿名queue上创建消费者
            createConsumersWithQueueName(anonymousQueueName, concurrency);
        } else {
            for (String qname : binding.getGroupNames()) {
                createConsumersWithQueueName(qname, concurrency);
            }
        }
    }

    /**
     * 初始化队列与交换机
     *
     * @throws Exception
     */
    private String initQueueAndExchange() throws Exception {
        // 队列名
        String[] queueNames = binding.getGroupNames();

        // With no group configured, a single queue is declared with a null name and the name
        // returned by AmqpQueueInitUtil.initQueue is passed back for the consumers.
        if (queueNames == null) {
            // 声明匿名队列，group 不配置
            return createExchangeAndQueueIfNeeded(null);
        }

        // 声明并绑定队列
        for (String qname : queueNames) {
            createExchangeAndQueueIfNeeded(qname);
        }

        // Null tells initConsumers to use the configured group names instead.
        return null;
    }

    /**
     * 给对应的队列下面创建多个消费者
     * @param queueName
     * @param concurrency
     * @throws Exception
     */
    private void createConsumersWithQueueName(String queueName, int concurrency) throws Exception {
        // One channel per consumer, so the prefetch limit below applies to each consumer on its
        // own.
        for (int i = 0; i < concurrency; i++) {
            Channel channel = connection.createChannel();
            // Prefetch is set only when not auto-acking, because broker prefetch limits only
            // messages that are still unacknowledged.
            if (!binding.isForceAutoAck()) {
                //channel.basicqos(count)来控制限制消费的消息数量
                //针对于不同的channel会有不同的处理方式：
                //– 当global为true时，则在该channel上的所有新消费者要共同满足这个限制
                //– 当global为false时，则在该channel上，每个消费者要各自满足这个限制条件
                channel.basicQos(binding.getPrefetch());
            }
            AmqpPusher pusher = new AmqpPusher(queueName, channel, binding, amqpMessageRetry);
            pusher.setDecoder(decoder);
            DefaultConsumer consumer = new AmqpConsumer(channel, pusher);
            // The autoAck flag matches the prefetch decision above, and the returned tag becomes
            // the map key destroy cancels by.
            String ctag = channel.basicConsume(queueName, binding.isForceAutoAck(), consumer);
            consumers.put(ctag, channel);
        }
    }

	/**
	 * amqp特有的消费者
	 */
	class AmqpConsumer extends DefaultConsumer {

		/**
		 * Inner class, so handleDelivery can reach the outer binding and the inherited
		 * pushMessage.
		 */
		private final AmqpPusher pusher;

		public AmqpConsumer(Channel channel, AmqpPusher pusher) {
			super(channel);
			this.pusher = pusher;
		}

		@Override
		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {

			if (log.isDebugEnabled()) {
				log.debug("Rabbit input [ {} ] receive a message, which routingKey = {}, queue = {}, exchange = {}",
						binding.getInstanceId(), envelope.getRoutingKey(), binding.getGroup(), envelope.getExchange());
			}

			// 通用消费方法
			pushMessage(pusher, body, consumerTag, envelope, properties);
		}
	}

    /**
     * 声明队列与exchange的绑定关系
     *
     * @param queueName
     * @throws Exception
     */
    private String createExchangeAndQueueIfNeeded(String queueName) throws Exception {

        // exchange
        AmqpUtil.createOrOverrideExchange(this.connection, binding.getDestination(), binding.getExchangeType(), binding.isExchangeDurable(), false, false, null);

        // queue
        String qname = AmqpQueueInitUtil.initQueue(this.connection, binding, queueName);

        // 重试交换机与队列init
        if (binding.isAutoRetry() && !isOnlyPullMode()) {
            // Runs once per declared queue, so with several group queues amqpMessageRetry ends up
            // holding the retry exchange of the last queue.
            String retryExchange = AmqpQueueInitUtil.createRetryExchangeAndQueue(connection, binding, qname, binding.isDurable(), false, false);
            amqpMessageRetry = new AmqpMessageRetry(binding, retryExchange);
        }

        // For the anonymous case this is the name the broker-side declaration produced.
        return qname;
    }

    /**
     * 是否pull模式
     *
     * @return
     */
    public boolean isOnlyPullMode() {
        return onlyPull;
    }

    /**
     * pull消息
     * @return
     * @throws Exception
     */
    public Message consumeMessage() throws Exception {

        // Pulling is refused in push mode, where consumers already receive the queue's messages.
        if (!isOnlyPullMode()) {
            throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, "Rabbit input [" + binding.getInstanceId() + "] is PUSH mode.");
        }

        if (connection == null || !connection.isOpen()) {
            throw new BaseMqException(MqErrorCode.CONSUMER_BIZ, "Rabbit input [" + binding.getInstanceId() + "] initialize failed or broker is down.");
        }

        Channel c = null;
        try {

            // The finally block returns the channel even when no message is found or an exception
            // is thrown.
            c = channelPool.borrowObject();
            // A closed auto-recovering channel is recovered in place, with the lock on the channel
            // so two borrowers cannot recover it at the same time.
            if (!c.isOpen() && c instanceof AutorecoveringChannel) {
                synchronized (c) {
                    // 尝试恢复下channel
                    ((AutorecoveringChannel) c).automaticallyRecover((AutorecoveringConnection) this.connection, this.connection);
                }
            }

            // Reads from the single group queue that initDeliverMode required; null means the
            // queue was empty.
            GetResponse response = c.basicGet(binding.getGroup(), binding.isAutoAck());

            // 没有消息
            if (null == response) {
                return null;
            }

            long deliveryTag = response.getEnvelope().getDeliveryTag();

            DefaultMessage message;
            // Under auto-ack there is nothing to acknowledge. Otherwise AmqpMessage carries the
            // channel and delivery tag needed to acknowledge later.
            if (binding.isAutoAck()) {
                message = new DefaultMessage();
            } else {
                message = new AmqpMessage(c, deliveryTag);
            }

            // 转换header
            Map<String, String> headers = buildMessageHeaders(response.getProps());

            // 转换payload
            Object payload = buildPayload(response.getBody(), headers);

            // 填充
            message.setHeaders(headers);
            // The routing key the message was published with becomes the message topic.
            message.setTopic(response.getEnvelope().getRoutingKey());
            message.setPayload(payload);

            return message;

        } finally {
            // 回收channel
            if (c != null) {
                channelPool.returnObject(c);
            }
        }
    }

    /**
     * 转换消息header
     *
     * @param properties
     * @return
     */
    private Map<String, String> buildMessageHeaders(AMQP.BasicProperties properties) {

        // The fixed content-type, encoding and type entries are written first, so a user header
        // with the same key replaces them.
        Map<String, String> header = new HashMap<>();

        // BasicProperties
        MessageHeaderUtil.setContentType(header, properties.getContentType());
        MessageHeaderUtil.setContentEncoding(header, properties.getContentEncoding());
        MessageHeaderUtil.setType(header, properties.getType());

        // userHeaders
        Map<String, Object> headers = properties.getHeaders();
        // A null or empty header table adds nothing.
        if (!CollectionUtils.isEmpty(headers)) {

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                //header值统一转换为string
                header.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return header;
    }

    /**
     * 销毁方法
     */
    public void destroy() {

        // Mirrors init: pull mode owns only the channel pool, push mode owns only the consumer
        // channels.
        if (isOnlyPullMode()) {

            if (channelPool != null) {
                try {
                    channelPool.close();
                } catch (Exception e) {
                    // Close failures are logged and not rethrown.
                    log.warn(e.getMessage());
                }
            }

        } else {

            for (Map.Entry<String, Channel> stringChannelEntry : consumers.entrySet()) {
                Map.Entry<String, Channel> entry = stringChannelEntry;
                // Try-with-resources closes each channel after its consumer is cancelled, even if
                // it was already closed. A failure is logged and the loop moves on to the next
                // entry.
                try (Channel c = entry.getValue()) {
                    if (c.isOpen()) {
                        c.basicCancel(entry.getKey());
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }

            // Cleared afterward, so getChannels returns an empty list after destroy.
            consumers.clear();
        }
    }
}
