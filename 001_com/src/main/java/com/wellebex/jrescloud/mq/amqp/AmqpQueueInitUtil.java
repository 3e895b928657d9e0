/*
 * Declares the RabbitMQ queues, exchanges and bindings a consumer binding needs. An empty group
 * name gets a generated "hs.mq.auto-" queue that is non-durable, exclusive and auto-deleted, and
 * that may have retry topology. A named queue may get a dead-letter exchange and a lazy
 * dead-letter queue before it is declared and bound. Retry topology routes each retry interval to
 * its own TTL delay queue, which dead-letters back through a fanout exchange into the main queue.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.util.NameUtil;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Connection;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpQueueInitUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AmqpQueueInitUtil.class);

    private AmqpQueueInitUtil() {
    }

    public static String initQueue(Connection conn, AmqpBinding binding, String queueName) throws Exception {
        // Both null and "" take the anonymous path.
        if (StringUtils.isEmpty(queueName)) {
            return initNoNameQueue(conn, binding);
        } else {
            return initNamedQueue(conn, binding, queueName);
        }
    }

    public static String initNoNameQueue(Connection conn, AmqpBinding binding) throws Exception {
        String queueName = NameUtil.getAnonymousName("hs.mq.auto-");
        // The arguments stay null unless a positive max priority is set.
        Map<String, Object> args = null;

        if (binding.getMaxPriority() > 0) {
            args = new HashMap<>();
            args.put("x-max-priority", binding.getMaxPriority());
        }
        // The flags are passed in the order durable, exclusive, auto-delete, the same order the
        // retry queues use below.
        AmqpUtil.createOrOverrideQueue(conn, queueName, false, true, true, args);
        AmqpUtil.queueBind(conn, queueName, binding.getDestination(), getTopic(binding));
        // The binding's group is replaced with the generated name, so later code sees the real
        // queue.
        binding.setGroup(queueName);
        if (binding.isAutoRetry()) {
            createRetryExchangeAndQueue(conn, binding, queueName, false, true, true);
        }
        LOG.info("初始化到rabbitmq的【非持久化】自动命名队列[{}]，绑定到[{}], 路由键[{}]，是否包含重试[{}]一般是fanout、auto-delete、exclusive不可靠场景使用，这种队列不支持集群。",
                new Object[]{queueName, binding.getDestination(), getTopic(binding), binding.isAutoRetry()});
        return queueName;
    }


    /**
     * A non-empty topic wins. Otherwise the routing key is used.
     */
    private static String getTopic(AmqpBinding binding) {
        if (StringUtils.isNotEmpty(binding.getTopic())) {
            return binding.getTopic();
        }
        return binding.getRoutingKey();
    }


    public static String initNamedQueue(Connection conn, AmqpBinding binding, String queueName) throws Exception {
        // A direct caller with an empty name gets a CONFIG error rather than an anonymous queue.
        if (StringUtils.isEmpty(queueName)) {
            throw new BaseMqException(MqErrorCode.CONFIG, "instance [" + binding.getInstanceId() + "] group is null, please check config file.");
        }
        Map<String, Object> args = new HashMap<>();

        if (binding.isAutoDlq()) {
            String deadExchange = AmqpUtil.getDlxExchangeName(binding.getDestination(), queueName);
            String deadQueue = AmqpUtil.getDlxQueueName(queueName);
            // The main queue dead-letters into an exchange whose name comes from both the
            // destination and the queue.
            args.put("x-dead-letter-exchange", deadExchange);

            // The exchange named "dlx." plus the destination is deleted before the per-queue one
            // is declared.
            AmqpUtil.deleteExchange(conn, "dlx." + binding.getDestination());
            Map<String, Object> dlqArgs = new HashMap<String, Object>();
            // Dead messages expire after the binding's DLQ lifetime. Lazy mode keeps them on disk.
            dlqArgs.put("x-message-ttl", binding.getDlqMaxAliveTime());
            dlqArgs.put("x-queue-mode", "lazy");
            AmqpUtil.createOrOverrideQueue(conn, deadQueue, binding.isDurable(), false, false, dlqArgs);
            AmqpUtil.createOrOverrideExchange(conn, deadExchange, "fanout", binding.isDurable(), true, false, null);
            // The fanout exchange's empty-key binding lets every dead message reach the dead
            // queue.
            AmqpUtil.queueBind(conn, deadQueue, deadExchange, "");
        }

        if (binding.getMaxPriority() > 0) {
            args.put("x-max-priority", binding.getMaxPriority());
        }

        // Empty arguments are passed as null.
        AmqpUtil.createOrOverrideQueue(conn, queueName, binding.isDurable(), false, false, args.isEmpty() ? null : args);
        AmqpUtil.queueBind(conn, queueName, binding.getDestination(), getTopic(binding));

        LOG.info("初始化到rabbitmq的命名队列[{}]，绑定到[{}], 路由键[{}]，是否包含死信[{}]", new Object[]{queueName, binding.getDestination(), getTopic(binding),
                binding.isAutoDlq()});

        return queueName;
    }

    public static String createRetryExchangeAndQueue(Connection conn, AmqpBinding binding, String queueName,
                                                     boolean durable, boolean exclusive, boolean autoDelete) throws Exception {
        //由于目的地和topic相同时会创建相同的交换器名，但是queue名肯定不同，因此这里要用带目的地和队列名的
        String ename = AmqpUtil.getRetryExchangeName(binding.getDestination(), queueName);
        //匿名队列的重试交换器和队列一律不持久化、独占并自动删除
        if (queueName.startsWith("hs.mq.auto-")) {
            // Whatever the caller passed, these three flags are forced for anonymous queues.
            durable = false;
            exclusive = true;
            autoDelete = true;
        }
        AmqpUtil.createOrOverrideExchange(conn, ename, BuiltinExchangeType.FANOUT.getType(), durable, autoDelete, false, null);

        // With no unequal intervals, one interval is used. For example, a retryInterval of 5000
        // gives {5000} and a single queue "<qname>_5000".
        Integer[] intervals = binding.getRetryUnequalInterval();
        if (intervals == null) {
            intervals = new Integer[] {
                    binding.getRetryInterval()
            };
        }

        String qname = AmqpUtil.getRetryQueueName(queueName);
        // The base retry queue name is deleted, and only the interval-suffixed queues are created.
        AmqpUtil.deleteQueue(conn, qname);
        // The main queue is bound to the fanout retry exchange, so every message that returns
        // there is redelivered to it.
        AmqpUtil.queueBind(conn, queueName, ename, "");

        String retryDlxExchange = AmqpUtil.getRetryDlxExchangeName(binding.getDestination(), queueName);

        // Makes the headers exchange get declared once, on the first interval. An empty interval
        // array leaves it undeclared, yet its name is still returned.
        boolean flag = true;

        for (Integer intv : intervals) {
            Map<String, Object> args = new HashMap<>();
            args.put("x-dead-letter-exchange", ename);
            args.put("x-queue-mode", "lazy");
            // The TTL is in milliseconds. With intervals {1000, 5000}, a message in "<qname>_1000"
            // expires after one second and is dead-lettered to the retry exchange, which returns
            // it to the main queue.
            args.put("x-message-ttl", intv);
            //每个重试间隔一个延迟队列，消息过期后经死信回到重试交换器
            String retryQueue = qname + "_" + intv;
            AmqpUtil.createOrOverrideQueue(conn, retryQueue, durable, exclusive, autoDelete, args);

            if (flag) {
                flag = false;
                AmqpUtil.createOrOverrideExchange(conn, retryDlxExchange, BuiltinExchangeType.HEADERS.getType(), durable, autoDelete, false, null);
            }
            Map<String, String> hs = new HashMap<String, String>();
            hs.put("hs-mq-header-retry-interval", intv.toString());
            // Each delay queue is bound to the headers exchange with its own interval value under
            // "hs-mq-header-retry-interval".
            AmqpUtil.queueBind(conn, retryQueue, retryDlxExchange, "", hs);
        }

        // The returned headers exchange name is the entry point for retries. initNoNameQueue
        // ignores it.
        return retryDlxExchange;
    }

}
