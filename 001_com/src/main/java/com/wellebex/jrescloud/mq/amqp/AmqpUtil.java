/*
 * Static helpers that declare, bind, unbind and delete RabbitMQ exchanges and queues over a
 * caller-supplied Connection. Each broker operation opens its own channel and closes it in a
 * finally block. On failure, the helpers try to recover an auto-recovering channel: the declare
 * methods then delete and redeclare, while the others rethrow. The delete-completely methods find
 * a binding by instance id in the Spring-managed AmqpContext and unregister it through
 * MessageUtil. They then remove the group queues and the retry and dead-letter objects, whose
 * names come from the naming helpers below. Most mutating methods are static synchronized, so they
 * serialize on the class lock.
 */
package com.wellebex.jrescloud.mq.amqp;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpUtil {

    /**
     * Private so the class is only used through its static members.
     */
    private AmqpUtil() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(AmqpUtil.class);

    private static final String DELETE_QUEUE_LOG = "Delete queue [{}] failed, detail is [{}].";
    private static final String DELETE_EXCHANGE_LOG = "Delete exchange [{}] failed, detail is [{}].";
    private static final String COMMA = ",";
    

    /**
     * Declares the exchange on a short-lived channel. If the failure's cause is a
     * ShutdownSignalException, it recovers the channel, deletes the exchange and declares it again
     * with the requested settings, so an existing definition is overridden. A broker rejecting a
     * redeclaration with different properties is one such case. Any failure during this second
     * attempt propagates to the caller.
     */
    public static synchronized void createOrOverrideExchange(Connection conn, String exchange, String type,
                                                             boolean durable, boolean autoDelete, boolean internal, Map<String, Object> args) throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();
            channel.exchangeDeclare(exchange, type, durable, autoDelete, internal, args);
            LOG.info("创建到rabbitmq服务器[{}]的交换机exchange[{}] type[{}] durable[{}] autoDelete[{}]", conn.getAddress(), exchange, type,
                    durable,
                    autoDelete);
        } catch (Exception e) {
            LOG.error("创建Exchange异常", e);
            // A null channel means createChannel itself failed, so there is nothing to retry on
            // and the exception is rethrown.
            if (channel != null && e.getCause() instanceof ShutdownSignalException) {
                tryRecoverIfNeeded(e, channel, conn);
                channel.exchangeDelete(exchange);
                channel.exchangeDeclare(exchange, type, durable, autoDelete, internal, args);
                return;
            }
            throw e;
        } finally {
            // Runs on every path, including after the override retry returns.
            closeQuietly(channel);
        }
    }


    /**
     * Same declare-or-override flow as for exchanges. Deleting the queue on the retry path also
     * discards any messages it held before it is redeclared.
     */
    public static synchronized void createOrOverrideQueue(Connection conn, String queue, boolean durable,
                                                          boolean exclusive, boolean autoDelete, Map<String, Object> args) throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();
            channel.queueDeclare(queue, durable, exclusive, autoDelete, args);
            LOG.info("创建到rabbitmq服务器[{}]的队列 queue[{}] durable[{}] exclusive[{}] autoDelete[{}]", conn.getAddress(), queue, durable,
                    exclusive,
                    autoDelete);
        } catch (Exception e) {
            LOG.error("创建队列异常", e);
            if (channel != null && e.getCause() instanceof ShutdownSignalException) {
                tryRecoverIfNeeded(e, channel, conn);
                channel.queueDelete(queue);
                channel.queueDeclare(queue, durable, exclusive, autoDelete, args);
                return;
            }
            throw e;
        } finally {
            closeQuietly(channel);
        }
    }


    /**
     * Convenience overload that binds with no binding arguments.
     */
    public static void queueBind(Connection conn, String queue, String exchange, String routingKey) throws Exception {
        queueBind(conn, queue, exchange, routingKey, null);
    }


    /**
     * Channel.queueBind takes Map<String,Object>, so the string arguments are copied into a new
     * map. A null or empty map is passed as null. A null routing key skips the comma check and is
     * bound as given.
     */
    public static synchronized void queueBind(Connection conn, String queue, String exchange, String routingKey,
                                              Map<String, String> args) throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();

            Map<String,Object> argus = null;
            if(args!=null&&!args.isEmpty()){
            	argus = new HashMap<String, Object>(args);
            }
            // A comma-separated key creates one binding per segment, e.g. "a.b,c" binds twice with
            // "a.b" and "c". Segments are not trimmed, so "a, c" binds " c" with its leading
            // space.
            if (routingKey != null && routingKey.contains(COMMA)) {

                String[] rks = routingKey.split(",");
                for (String rk : rks) {
                    channel.queueBind(queue, exchange, rk,argus);
                    LOG.info("绑定队列queue[{}]到交换机exchange[{}],路由键[{}]", queue, exchange, rk);
                }
            } else {
                channel.queueBind(queue, exchange, routingKey,argus);
                LOG.info("绑定队列queue[{}]到交换机exchange[{}],路由键[{}]", queue, exchange, routingKey);
            }

        } catch (Exception e) {
            LOG.error("绑定队列异常", e);
            // Recovery is attempted for any failure, but tryRecoverIfNeeded only acts on shutdown
            // causes. The original exception is always rethrown.
            tryRecoverIfNeeded(e, channel, conn);
            throw e;
        } finally {
            closeQuietly(channel);
        }

    }


    /**
     * Deletes the exchange on a short-lived channel, attempting recovery and rethrowing on
     * failure.
     */
    public static synchronized void deleteExchange(Connection conn, String exchange) throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();
            channel.exchangeDelete(exchange);
            LOG.info("删除rabbitmq服务器[{}]上的交换机exchange[{}]", conn.getAddress(), exchange);
        } catch (Exception e) {
            LOG.error("删除交换机失败", e);
            tryRecoverIfNeeded(e, channel, conn);
            throw e;
        } finally {
            closeQuietly(channel);
        }

    }


    /**
     * Same pattern as deleteExchange, for a queue.
     */
    public static synchronized void deleteQueue(Connection conn, String queueName) throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();
            channel.queueDelete(queueName);
            LOG.info("删除rabbitmq服务器[{}]上的队列queue[{}]", conn.getAddress(), queueName);
        } catch (Exception e) {
            LOG.error("删除rabbitmq服务器[{}]上的队列queue[{}]失败", conn.getAddress(), queueName);
            tryRecoverIfNeeded(e, channel, conn);
            throw e;
        } finally {
            closeQuietly(channel);
        }

    }


    /**
     * Removes a single binding; the routing key is used as given, with no comma splitting as in
     * queueBind.
     */
    public static synchronized void deleteBinding(Connection conn, String exchange, String queue, String routingKey)
            throws Exception {
        Channel channel = null;
        try {
            channel = conn.createChannel();
            channel.queueUnbind(queue, exchange, routingKey);
            LOG.info("解除队列queue[{}]到交换机exchange[{}]的绑定,路由键[{}]", queue, exchange, routingKey);
        } catch (Exception e) {
            LOG.error("解除队列queue[{}]到交换机exchange[{}]的绑定失败,路由键[{}]", queue, exchange, routingKey);
            tryRecoverIfNeeded(e, channel, conn);
            throw e;
        } finally {
            closeQuietly(channel);
        }
    }


    /**
     * Skips null or already-closed channels. Close failures are logged at debug and swallowed so
     * they never replace the operation's own exception or result.
     */
    private static void closeQuietly(Channel channel) {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (Exception e) {
                LOG.debug("关闭通道失败", e);
            }
        }
    }

    /**
     * Recovers only when the cause is a ShutdownSignalException and the channel is an
     * AutorecoveringChannel. In that case conn must be an AutorecoveringConnection for the cast to
     * succeed. Every other case logs a warning with the channel class name and returns normally,
     * leaving callers to rethrow.
     */
    private synchronized static void tryRecoverIfNeeded(Exception e, Channel channel, Connection conn) throws Exception {
        if (e == null || !(e.getCause() instanceof ShutdownSignalException)
                || !(channel instanceof AutorecoveringChannel)) {
            LOG.warn("无法恢复到rabbitmq服务器[{}]的通道[{}]", conn.getAddress(),
                    channel == null ? null : channel.getClass().getCanonicalName(), e);
            return;
        }
        ((AutorecoveringChannel) channel).automaticallyRecover((AutorecoveringConnection) conn, conn);
    }


    /**
     * Returns silently when no output binding exists for the id. Otherwise it unregisters the
     * output before deleting its broker objects.
     */
    public static void deleteOutputCompletely(Connection conn, String instanceId) throws Exception {
        AmqpContext context = SpringContext.getBean("amqpContext", AmqpContext.class);
        AmqpBinding binding = context.getOutputBindings().get(instanceId);
        if (binding == null) {
            return;
        }
        LOG.info("删除完整的instanceId [{}],包括交换机、队列、死信交换机、死信队列、重试交换机、重试队列以及重试死信交换机",instanceId);
        MessageUtil.removeOutput(instanceId);
        deleteRetryAndDlxExchangeAndQueue(conn, binding);
    }


    /**
     * For each group name, deletes retry objects when auto-retry is on, dead-letter objects when
     * auto-DLQ is on, then the queue named after the group. The destination exchange is deleted
     * last. Each deletion catches and logs its own failure, so one missing object does not stop
     * the rest.
     */
    private static void deleteRetryAndDlxExchangeAndQueue(Connection conn, AmqpBinding binding) {

        String exchange = binding.getDestination();
        String[] groupNames = binding.getGroupNames();

        // With no group names, only the destination exchange is removed.
        if (groupNames != null) {
            for (String groupName : groupNames) {
                // delete retry
                if (binding.isAutoRetry()) {
                    deleteRetry(conn, binding, exchange, groupName);
                }
                // delete dlx
                if (binding.isAutoDlq()) {
                    deleteDlx(conn, exchange, groupName);
                }


                try {
                    deleteQueue(conn, groupName);
                } catch (Exception e) {
                    LOG.warn(DELETE_QUEUE_LOG, groupName, e.getMessage());
                }
            }
        }


        try {
            // A null or empty destination leaves no exchange to delete.
            if (StringUtils.isNotEmpty(exchange)) {
                deleteExchange(conn, exchange);
            }
        } catch (Exception e) {
            LOG.warn(DELETE_EXCHANGE_LOG, exchange, e);
        }
    }


    /**
     * Input-side counterpart of deleteOutputCompletely, reading from the input bindings.
     */
    public static void deleteInputCompletely(Connection conn, String instanceId) throws Exception {
        AmqpContext context = SpringContext.getBean("amqpContext", AmqpContext.class);
        AmqpBinding binding = context.getInputBindings().get(instanceId);
        if (binding == null) {
            return;
        }
        LOG.info("删除完整的instanceId [{}],包括交换机、队列、死信交换机、死信队列、重试交换机、重试队列以及重试死信交换机",instanceId);
        MessageUtil.removeInput(instanceId);
        deleteRetryAndDlxExchangeAndQueue(conn, binding);
    }

    /**
     * For exchange "orders" and group "g1", deletes queue "dlx.g1" and then exchange
     * "dlx.orders-g1".
     */
    private static void deleteDlx(Connection conn, String exchange, String queue) {
        String queueName = null;
        try {
            queueName = getDlxQueueName(queue);
            deleteQueue(conn, queueName);
        } catch (Exception e) {
            LOG.warn(DELETE_QUEUE_LOG, queueName, e.getMessage());
        }

        String exchangeName = null;
        try {
            exchangeName = getDlxExchangeName(exchange, queue);
            deleteExchange(conn, exchangeName);
        } catch (Exception e) {
            LOG.warn(DELETE_EXCHANGE_LOG, exchangeName, e.getMessage());
        }

    }

    /**
     * Deletes the base retry queue, then one queue per interval, then the retry dead-letter
     * exchange and the retry exchange. Without unequal intervals, the single retry interval is
     * used. For exchange "orders", group "g1" and intervals {1000, 5000}, it removes queues
     * "retry.g1", "retry.g1_1000" and "retry.g1_5000", then exchanges "dlx.-retry.ordersg1" and
     * "retry.orders-g1".
     */
    private static void deleteRetry(Connection conn, AmqpBinding binding, String exchange, String queue) {
        String queueName = getRetryQueueName(queue);
        Integer[] interval = binding.getRetryUnequalInterval();
        if (interval == null) {
            interval = new Integer[]{binding.getRetryInterval()};
        }
        try {
            deleteQueue(conn, queueName);
        } catch (Exception e) {
            LOG.error(DELETE_QUEUE_LOG, queueName, e);
        }
        for (Integer inv : interval) {
            try {
                deleteQueue(conn, queueName + "_" + inv);
            } catch (Exception e) {
                LOG.error(DELETE_QUEUE_LOG, queueName + "_" + inv, e);
            }
        }

        String exchangeName = getRetryDlxExchangeName(exchange, queue);
        try {
            deleteExchange(conn, exchangeName);
        } catch (Exception e) {
            LOG.error(DELETE_EXCHANGE_LOG, exchangeName, e);
        }

        exchangeName = getRetryExchangeName(exchange, queue);
        try {
            deleteExchange(conn, exchangeName);
        } catch (Exception e) {
            LOG.error(DELETE_EXCHANGE_LOG, exchangeName, e);
        }

    }

    /**
     * Joins exchange and queue with no separator, e.g. "orders" and "g1" give
     * "dlx.-retry.ordersg1". The other exchange names below put a "-" between them.
     */
    public static String getRetryDlxExchangeName(String exchange, String queueName) {
        return "dlx.-retry." + exchange + queueName;
    }

    public static String getRetryExchangeName(String exchange, String queueName) {
        return "retry." + exchange + "-" + queueName;
    }

    /**
     * Queue-only names ignore the exchange, e.g. "g1" gives "retry.g1", as getDlxQueueName does
     * with "dlx.".
     */
    public static String getRetryQueueName(String queueName) {
        return "retry." + queueName;
    }

    public static String getDlxExchangeName(String exchange, String queueName) {
        return "dlx." + exchange + "-" + queueName;
    }

    public static String getDlxQueueName(String queueName) {
        return "dlx." + queueName;
    }


    /**
     * Splits the binder address on commas and parses each entry as host or host:port. For example,
     * "h1:5672,h2" yields two addresses, the second with no explicit port. Entries are not
     * trimmed.
     */
    public static List<Address> parseAddress(AmqpBinder binder) {
        List<Address> list = new ArrayList<>();
        for (String a : binder.getAddress().split(",")) {
            list.add(Address.parseAddress(a));
        }
        return list;
    }

}
