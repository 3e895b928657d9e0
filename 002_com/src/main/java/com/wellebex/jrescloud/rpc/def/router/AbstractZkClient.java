package com.wellebex.jrescloud.rpc.def.router;

import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 配置中心客户端
 *
 */
public abstract class AbstractZkClient {

    // 日志持有
    private static final Logger log = LoggerFactory.getLogger(AbstractZkClient.class);

    // 连接超时
    protected static final int TIMEOUT_CONNECTION = 5000;
    // 会话超时
    protected static final int TIMEOUT_SESSION = 30000;
    /**
     * RETRY_TIME is the delay in milliseconds before a scheduled reparse runs.
     */
    protected static final int RETRY_NUM = 15;
    protected static final int RETRY_TIME = 3000;
    protected static final String PATH_SEPARATOR = "/";

    /**
     * FREE means idle. WAITING means a reparse is scheduled. RUNNING means a parse is in progress.
     * QUEUING means a change arrived during a parse and one more pass is owed.
     */
    protected static final int STATE_FREE = 0;
    protected static final int STATE_WAITING = 1;
    protected static final int STATE_RUNNING = 2;
    protected static final int STATE_QUEUING = 3;

    protected volatile int state = STATE_FREE;
    protected Lock lock = new ReentrantLock();

    protected CuratorFramework curator;

    protected TreeCache treeCache;

    protected String configPrefix;

    protected Timer timer = new Timer(true);

    /**
     * 构造
     */
    public AbstractZkClient(CuratorFramework curator, String configPrefix) {
        this.configPrefix = configPrefix;
        // A null or empty prefix falls back to "/v1/default".
        if (this.configPrefix == null || this.configPrefix.length() == 0) {
            this.configPrefix = "/v1/default";
        }
        this.curator = curator;
    }

    public void start() throws Exception {
        // The subclass constructor must create treeCache before start is called.
        if (treeCache == null) {
            throw new Exception("Failed to initialize zookeeper information.");
        }
        if (curator.getState() != CuratorFrameworkState.STARTED) {
            curator.start();
        }

        // Rules are parsed once before the listener is added. A parse failure is only logged and
        // does not stop startup.
        treeCache.start();
        new RouterTask().run();
        treeCache.getListenable().addListener(new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                // Bursts of tree events are merged into one pass. From FREE, one reparse is
                // scheduled after RETRY_TIME. While RUNNING, the state is only marked QUEUING so
                // the running pass reschedules when it ends. In WAITING or QUEUING a pass is
                // already due, so the event is ignored.
                lock.lock();
                try {
                    switch (state) {
                        case STATE_FREE:
                            changeState(STATE_WAITING);
                            timer.schedule(new RouterTask(), RETRY_TIME);
                            break;
                        case STATE_RUNNING:
                            changeState(STATE_QUEUING);
                            break;
                        default:
                            break;
                    }
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Ends a pass under the state lock: back to FREE, or, if events arrived during the pass, one
     * more pass scheduled after RETRY_TIME.
     */
    protected void endPass() {
        lock.lock();
        try {
            if (state == STATE_RUNNING) {
                changeState(STATE_FREE);
            } else if (state == STATE_QUEUING) {
                changeState(STATE_WAITING);
                timer.schedule(new RouterTask(), RETRY_TIME);
            }
        } finally {
            lock.unlock();
        }
    }

    protected void changeState(int state) {
        lock.lock();
        try {
            this.state = state;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 规则解析
     */
    protected abstract void analysisRules() throws BaseRpcException;

    /**
     * Exceptions are caught so that a failed parse does not end the shared Timer thread; the pass
     * still ends, so later changes are parsed again.
     */
    protected class RouterTask extends TimerTask {
        @Override
        public void run() {
            try {
                analysisRules();
            } catch (Exception e) {
                log.error("Failure of parsing rule.", e);
                endPass();
            }
        }
    }

    /**
     * 获取节点下ZNODE
     */
    protected List<String> getChild(String path) {
        // Returns null, never an empty list, for a blank path, a missing node or a node with no
        // children. Any other read failure is thrown, so the pass keeps the rules it had.
        if (null == path || path.length() == 0) {
            return null;
        }
        List<String> paths = null;
        try {
            paths = curator.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            log.warn("获取服务对应的规则失败，请检查配置：{}", path, e);
        } catch (Exception e) {
            throw new IllegalStateException("获取服务对应的规则失败：" + path, e);
        }

        if (CollectionUtils.isEmpty(paths)) {
            log.warn("获取服务对应规则没有配置信息，请配置信息，并重启应用，配置路径：{}", path);
            return null;
        }
        return paths;
    }

    /**
     * 获取节点内容
     */
    protected String getValueForPath(String path) {
        // Returns null for a blank path, a failed read or empty data. Bytes are decoded with the
        // platform default charset.
        if (null == path || path.length() == 0) {
            return null;
        }
        byte[] value = null;
        try {
            value = curator.getData().forPath(path);
        } catch (Exception e) {
            log.warn("获取节点定位信息数据失败：{}", path, e);
        }
        if (null == value || value.length == 0) {
            return null;
        }
        return new String(value);
    }

    /**
     * 获取节点内容 JSON
     */
    protected JsonNode getJsonData(String path) {
        // Any read or JSON parse failure yields null instead of throwing.
        try {
            byte[] res = curator.getData().forPath(path);

            return JsonUtils.getObjectMapper().readTree(res);
        } catch (Exception e) {
            log.warn("获取节点定位信息数据失败：{}", path, e);
            return null;
        }
    }
}
