/*
 * Runs three periodic jobs on a single instance of an application group: resending stored messages
 * that are due, and purging old successful and old failed ones. An instance becomes the runner by
 * creating an ephemeral ZooKeeper node for its group, service, version and partition. A child
 * watcher on the parent path lets the others race again when that node disappears. Every job first
 * checks `validate()`. Each job then walks every output binding of every context bean, acting only
 * on bindings in reliable mode. `afterPropertiesSet` connects and competes for the node, and
 * `destroy` gives it up.
 */
package com.wellebex.jrescloud.mq.entrust.cron;

import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.entrust.enums.ReliableMessageStatusEnum;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.entrust.service.MqMsgService;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.mq.util.TaDateUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class RetryScheduler implements InitializingBean, DisposableBean {
    static Logger logger = LoggerFactory.getLogger(RetryScheduler.class);
    /**
     * Fixed rate of the resend job in milliseconds; also shown, divided by 1000, in its log line.
     */
    final long RESEND_INTERVAL = 10000L;
    final long DEFAULT_PURGE_INTERVAL = 3600000L;
    /**
     * Initial delay shared by all three jobs.
     */
    final long DELAY_TIME = 10000L;
    /**
     * Floors for a binding's success and failure retention days.
     */
    final int PURGE_DAYS_MIN = 1;
    final int PURGE_FAILURE_DAYS_MIN = 1;

    @Autowired
    private MqMsgService mqMsgService;

    @Value("${app.group}")
    private String group;

    @Value("${app.name}")
    private String service;

    @Value("${app.version}")
    private String version;

    @Value("${app.partition:}")
    private String partition;

    /**
     * ZooKeeper connect string; it defaults to empty.
     */
    @Value("${app.registry.address:}")
    private String zkUrl;

    /**
     * When false, no ZooKeeper client is created and every job returns at once.
     */
    @Value("${hs.mq.ha.enable:true}")
    private boolean haEnable;

    /**
     * Used only in debug logs; the purge schedules read the same property keys directly.
     */
    @Value("${hs.mq.ha.purge.interval:3600000}")
    private long purgeInterval;

    @Value("${hs.mq.ha.purgeFailure.interval:3600000}")
    private long purgeFailureInterval;


    /**
     * Volatile because the Curator listener thread writes it while the scheduler threads read it.
     */
    private volatile boolean tryLock = false;
    private String lockNodePath;
    private CuratorFramework zkClient;
    private PathChildrenCache zkWatcher;
    private final String LOCK_PATH_PREFIX = "/mq/retry/instances";
    /**
     * Compared with each binding's confirm-callback class name to decide whether its messages are
     * stored and retried here.
     */
    private final String ENTRUST_CALLBACK = "com.wellebex.jrescloud.mq.entrust.EntrustSendCallBack";

    /**
     * 主要执行重发失败的消息
     */
    @Scheduled(fixedRate = RESEND_INTERVAL, initialDelay = DELAY_TIME)
    public void retryMsgSend() {

        String logMsg = "重发消息任务";
        if (!validate(logMsg)) {
            return;
        }

        try {
            // An exception anywhere in this walk ends the whole run, skipping the remaining
            // bindings until the next tick.
            Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);
            if (!CollectionUtils.isEmpty(cmap)) {
                for (Map.Entry<String, AbstractContext> abstractContextEntry : cmap.entrySet()) {
                    Map<String, Binding> bindings = abstractContextEntry.getValue().getOutputBindings();
                    for (Map.Entry<String, Binding> entry : bindings.entrySet()) {
                        if (!isInstanceReliableMode(entry.getValue())) {
                            continue;
                        }
                        Map<String, String> param = new HashMap<>();
                        // 当前时间 - 5s
                        param.put("canSendDatetime", TaDateUtils.dateToStr("yyyyMMddHHmmss", TaDateUtils.addMilliseconds(new Date(), -5000)));
                        param.put("instanceId", entry.getValue().getInstanceId());
                        // With `retry_intime` the limit is sent in hours: a retry time of 1800000
                        // ms becomes `0.5`. With any other strategy, the retry count is sent
                        // instead.
                        if ("retry_intime".equalsIgnoreCase(entry.getValue().getReliableErrorStrategy())) {
                            param.put("retryInTime", new BigDecimal(entry.getValue().getReliableRetryInTime() / 1000.0 / 3600.0).toPlainString());
                        } else {
                            param.put("retryCount", String.valueOf(entry.getValue().getReliableRetryCount()));
                        }
                        // Keyset paging: the offset starts at 0 and becomes the id of the last row
                        // of each batch. The loop stops when a query returns no rows.
                        Integer msgSize = 0;
                        Long idOffset = 0L;
                        do {
                            param.put("idOffset", idOffset.toString());
                            List<MqMsg> mqMsgs = mqMsgService.queryCanSendMsg(param);
                            msgSize = mqMsgs.size();
                            // Logs at info level when there is something to send, or on every run
                            // when debug is enabled.
                            if (msgSize > 0 || logger.isDebugEnabled()) {
                                logger.info("补偿消息[instanceId={}]发送，每{}秒一次（执行完成后），本次共{}条可发送", entry.getValue().getInstanceId(), RESEND_INTERVAL / 1000, mqMsgs.size());
                            }
                            if (msgSize > 0) {
                                for (MqMsg mqMsg : mqMsgs) {
                                    // The retry count rises by one whether or not publishing
                                    // throws; a null count is treated as 0, so it becomes 1.
                                    try {
                                        MessageUtil.publish(mqMsg.getInstanceId(), MessageUtil.getMessage(mqMsg));
                                    } catch (Exception e) {
                                        logger.error("发送消息失败，重试次数仍然+1", e);
                                    } finally {
                                        if (null == mqMsg.getRetryCount()) {
                                            mqMsg.setRetryCount(1);
                                        } else {
                                            mqMsg.setRetryCount(mqMsg.getRetryCount() + 1);
                                        }
                                    }
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("发送消息的id是：{}", mqMsg.getId());
                                    }
                                }
                                // Persists the new retry counts for the whole batch in one call,
                                // after every message in it has been tried.
                                mqMsgService.update(mqMsgs);
                                idOffset = mqMsgs.get(msgSize - 1).getId();

                            }
                        } while (msgSize > 0);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("补偿消息发送异常", e);
        }
    }

    /**
     * Both conditions are needed: the feature is switched on, and this instance currently holds
     * the ZooKeeper node.
     */
    private boolean validate(String logMsg) {
        if (!haEnable) {
            logger.debug("可靠消息模式未开启，不执行{}", logMsg);
            return false;
        }
        if (!tryLock) {
            logger.debug("zk锁未抢占成功，在其它节点执行{}", logMsg);
            return false;
        }
        return true;
    }

    /**
     * All three must hold: automatic retry, asynchronous confirm, and `EntrustSendCallBack` as the
     * confirm callback.
     */
    private boolean isInstanceReliableMode(Binding binding) {
        return binding.isReliableAutoRetry() && binding.isAsyncConfirm() && ENTRUST_CALLBACK.equals(binding.getConfirmCallback());
    }

    /**
     * 清除【成功】的历史数据
     */
    @Scheduled(fixedRateString = "${hs.mq.ha.purge.interval:3600000}", initialDelay = DELAY_TIME)
    public void purgeHis() {
        String logMsg = "【发送成功】历史消息清除任务";
        if (!validate(logMsg)) {
            return;
        }
        try {
            Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);
            if (!CollectionUtils.isEmpty(cmap)) {
                for (Map.Entry<String, AbstractContext> abstractContextEntry : cmap.entrySet()) {
                    logger.debug("清除历史【发送成功】数据，每{}秒执行一次", purgeInterval / 1000);
                    Map<String, Binding> bindings = abstractContextEntry.getValue().getOutputBindings();
                    for (Map.Entry<String, Binding> entry : bindings.entrySet()) {
                        Binding binding = entry.getValue();
                        if (!isInstanceReliableMode(binding)) {
                            continue;
                        }
                        // The floor is written back into the binding, so a configured 0 stays at 1
                        // for later runs too.
                        if (binding.getPurgeDays() < PURGE_DAYS_MIN) {
                            binding.setPurgeDays(PURGE_DAYS_MIN);
                        }
                        deleteHistoryMessage(binding, ReliableMessageStatusEnum.getSuccessStatus(), binding.getPurgeDays());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("清除【发送成功】历史消息异常", e);
        }
    }


    /**
     * 清除历史消息
     */
    private void deleteHistoryMessage(Binding binding, Set<Integer> statusSet, Integer daysBefore) {

        Map<String, Object> param = new HashMap<>();
        param.put("statusSet", statusSet);
        param.put("daysBefore", daysBefore);
        param.put("instanceId", binding.getInstanceId());
        mqMsgService.deleteHis(param);
    }


    /**
     * 清除【失败】的历史数据
     */
    @Scheduled(fixedRateString = "${hs.mq.ha.purgeFailure.interval:3600000}", initialDelay = DELAY_TIME)
    public void purgeFailureHis() {
        String logMsg = "【发送失败】历史消息清除任务";
        if (!validate(logMsg)) {
            return;
        }
        try {
            Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);
            if (!CollectionUtils.isEmpty(cmap)) {
                for (Map.Entry<String, AbstractContext> abstractContextEntry : cmap.entrySet()) {
                    logger.debug("清除历史【发送失败】数据，每{}秒执行一次", purgeFailureInterval / 1000);
                    Map<String, Binding> bindings = abstractContextEntry.getValue().getOutputBindings();
                    for (Map.Entry<String, Binding> entry : bindings.entrySet()) {
                        Binding binding = entry.getValue();
                        if (!isInstanceReliableMode(binding)) {
                            continue;
                        }
                        // Same floor as for successful messages, applied to the failure retention
                        // days.
                        if (binding.getPurgeFailureDays() < PURGE_FAILURE_DAYS_MIN) {
                            binding.setPurgeFailureDays(PURGE_FAILURE_DAYS_MIN);
                        }
                        deleteHistoryMessage(binding, ReliableMessageStatusEnum.getFailureStatus(), binding.getPurgeFailureDays());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("清除【发送失败】历史消息异常", e);
        }
    }


    /**
     * Competes once at startup; if it loses, the instance only runs jobs after winning a later
     * race in the watcher.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (!haEnable) {
            return;
        }
        // Curator retries failed ZooKeeper operations up to 10 times, 5 seconds apart.
        CuratorFramework client = CuratorFrameworkFactory.newClient(zkUrl,
                new RetryNTimes(10, 5000));

        zkClient = client;
        client.start();
        String data = "当前节点为可靠消息定时重发任务锁";
        try {
            // An ephemeral node is removed when this client's session ends, which frees it for
            // another instance; missing parent nodes are created on the way.
            String path = client.create().creatingParentsIfNeeded()
                    .withMode(CreateMode.EPHEMERAL)
                    .forPath(getLockNodePath(),
                            data.getBytes()
                    );
            tryLock = true;
            logger.info("重发消息定时任务锁抢占成功！节点路径：{}", path);
        } catch (KeeperException.NodeExistsException e) {
            logger.info("节点已存在，已被其他实例抢占。" + e.getMessage());
        } catch (Exception e) {
            logger.error("创建节点发生异常", e);
        }


        // 监控zk节点
        PathChildrenCache watcher = new PathChildrenCache(client, LOCK_PATH_PREFIX, true);
        zkWatcher = watcher;
        watcher.getListenable().addListener((curatorClient, event) -> {
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_REMOVED) {
                // Only removal of this group's own node triggers a new race; other events and
                // paths are ignored.
                if (event.getData().getPath().equals(getLockNodePath())) {
                    logger.info("子节点[{}]被删除", event.getData().getPath());
                    // Cleared before re-creating, so this instance stops running jobs until it
                    // holds the node again.
                    tryLock = false;
                    try {
                        client.create().creatingParentsIfNeeded()
                                .withMode(CreateMode.EPHEMERAL)
                                .forPath(getLockNodePath(),
                                        data.getBytes()
                                );
                        tryLock = true;
                        logger.info("节点抢占成功！");
                    } catch (KeeperException.NodeExistsException e) {
                        logger.info("节点已存在，已被其他实例抢占。" + e.getMessage());
                    } catch (Exception e) {
                        logger.error("创建节点发生异常", e);
                    }
                }

            }
        });
        // Loads the current children before returning, so nodes that already exist are in the
        // cache from the start.
        watcher.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    }

    @Override
    public void destroy() throws Exception {
        // Cleared first so jobs stop. Closing the client then ends the session and removes the
        // node, which lets another instance's watcher race for it.
        tryLock = false;
        try {
            if (zkWatcher != null) {
                zkWatcher.close();
            }
        } finally {
            if (zkClient != null) {
                zkClient.close();
            }
        }
    }

    /**
     * Computed once. Group `g1`, service `order-svc`, version `1.0.0` gives
     * `/mq/retry/instances/g1-order-svc-1.0.0`; a non-empty partition is appended after another
     * `-`.
     */
    private String getLockNodePath() {
        if (lockNodePath == null) {
            String gsv = group + "-" + service + "-" + version;
            String gsvp = StringUtils.isEmpty(partition) ? gsv : (gsv + "-" + partition);
            lockNodePath = LOCK_PATH_PREFIX + "/" + gsvp;
        }
        return lockNodePath;
    }
}
