/*
 * Loads read/write rules from ZooKeeper into ReadWriteCache and reloads them when the watched tree
 * changes. Each child under the prefix is named by a URL-encoded group/application/version string.
 * Children that match a key built at construction are read as JSON arrays of function_id/readonly
 * entries, and the result replaces the cache, keyed by application name. start connects, runs one
 * synchronous load, then subscribes to the TreeCache; change events drive a locked state machine
 * that schedules resolveRule on a single-thread executor after retryTime ms. prefix and the gsv
 * table are static, so every instance uses the values of the most recently constructed client.
 */
package com.wellebex.jrescloud.rpc.def.readwrite;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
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

public class ReadWriteClient {

    private static final Logger log = LoggerFactory
            .getLogger(ReadWriteClient.class);

    private static final String FUNCTION_ID = "function_id";
    private static final String READONLY = "readonly";

    private static final String NULL_STR = "null";

    private static final String SPLITTER = "/";

    /**
     * Maps a gsv string to an application name. For example, group g1, application order and
     * version 1.0 give the key g1/order/1.0 and the value order.
     */
    private static Map<String, String> currGsvMap = null;

    // Rule reload states: idle, reload scheduled, reloading, change arrived during reload
    private static final int STATE_FREE = 0;

    private static final int STATE_WAITING = 1;

    private static final int STATE_RUNNING = 2;

    private static final int STATE_QUEUING = 3;

    /**
     * Read and written only while lock is held, so an event and the end of a reload cannot
     * interleave between the check and the update.
     */
    private volatile int state = STATE_FREE;

    /**
     * Reentrant, which changeState needs when it is called from childEvent and setEndState while
     * the lock is already held.
     */
    private Lock lock = new ReentrantLock();

    private CuratorFramework curator;

    private TreeCache treeCache;

    /**
     * One thread, so scheduled reloads never run at the same time as each other.
     */
    private ScheduledExecutorService scheduledRuleUpdateService;

    private static String prefix;

    /**
     * Delay in ms before each scheduled reload; a burst of node changes within it collapses into
     * one load.
     */
    private int retryTime;


    public ReadWriteClient(CuratorFramework curator, String _prefix, int retryTime, String group, String version) {
        prefix = _prefix;

        // An empty prefix throws before any TreeCache or executor is created.
        if (StringUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("[ReadWrite] Can not register zk client to an empty prefix path!");
        }
        this.curator = curator;
        this.treeCache = new TreeCache(this.curator, prefix);
        this.retryTime = retryTime;
        // A null group or version is appended as the text null.
        currGsvMap = getAllGsv(group, version);

        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("readwrite").build();
        scheduledRuleUpdateService = new ScheduledThreadPoolExecutor(1, namedThreadFactory);

        log.info("[ReadWrite] ReadWriteClient client info: prefix[{}]", prefix);
    }

    /**
     * Builds a group/application/version key for each registered application name. An empty name
     * set gives an empty map, so no rule child ever matches.
     */
    private Map<String, String> getAllGsv(String group, String version) {
        Map gsvMap = new HashMap<>();
        for (String applicationName : ReadWriteCache.getApplicationNames()) {
            StringBuilder gsv = new StringBuilder();
            gsv.append(group).append(SPLITTER).append(applicationName).append(SPLITTER).append(version);
            gsvMap.put(gsv.toString(), applicationName);
        }
        return gsvMap;
    }

    public Set<String> getWatchPaths() {
        Set<String> paths = new HashSet<>();
        paths.add(prefix);
        return paths;
    }

    public TreeCache getTreeCache() {
        return this.treeCache;
    }

    public void start() throws Exception {
        // Starts the shared curator only if it is not already started, because Curator rejects a
        // second start.
        if (curator.getState() != CuratorFrameworkState.STARTED) {
            curator.start();
        }
        treeCache.start();
        // The first load runs on the caller's thread. A failure is logged and start continues, so
        // the listener is still added and a later change can load the rules.
        try {
            resolveRule();
        } catch (Exception e) {
            log.error("[ReadWrite] Failed to resolve rule at path: {}. Pls check the configured rules under this path!", prefix, e);
        }
        // Added after the first load, so that load's RUNNING state is already back to FREE when
        // events arrive.
        treeCache.getListenable().addListener(new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                lock.lock();
                try {
                    // FREE schedules a reload in retryTime ms and moves to WAITING. RUNNING
                    // becomes QUEUING, so setEndState reloads again after the current pass.
                    // WAITING and QUEUING already have a reload pending, so extra events are
                    // dropped.
                    switch (state) {
                        case STATE_FREE:
                            changeState(STATE_WAITING);
                            scheduledRuleUpdateService.schedule(new RuleUpdateTask(), retryTime, TimeUnit.MILLISECONDS);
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


    private void resolveRule() {
        // Moves to RUNNING so that events arriving during the load become QUEUING instead of
        // scheduling an overlapping task.
        setStartState();

        log.debug("[ReadWrite] Start to load readwrite configuration information.");

        try {
            List<String> paths = getChild();
            Map<String, Map<String, ReadWriteEnum>> gsvMap = getReadWriteRules(paths);
            // The comparison only decides whether to log; the cache is replaced either way.
            if(!gsvMap.equals(ReadWriteCache.getAll())) {
                log.info("[ReadWrite] ReadWrite configuration updated. Found matched {} gsv.", gsvMap.size());
            }
            // Clearing before adding drops applications whose rules have disappeared, because
            // addAll on its own only overwrites entries.
            ReadWriteCache.removeAll();
            ReadWriteCache.addAll(gsvMap);
        } catch (Exception e) {
            // Also catches the IllegalStateException from getChild, which leaves the cache
            // unchanged.
            log.error("[ReadWrite] An unexpected exception occurred! ", e);
        } finally {
            // Always runs, so a failed load still leaves RUNNING and still acts on a queued
            // change.
            setEndState();
        }
    }

    private Map<String, Map<String, ReadWriteEnum>> getReadWriteRules(List<String> paths) {
        Map<String, Map<String, ReadWriteEnum>> gsvMap = new ConcurrentHashMap<>();
        // Null children, which getChild returns when prefix does not exist, yield an empty map, so the cache ends
        // up empty.
        if(CollectionUtils.isEmpty(paths)) return gsvMap;
        for (String childPath : paths) {
            if (StringUtils.isEmpty(childPath)) {
                continue;
            }
            // Child names are URL-decoded before matching; for example, g1%2Forder%2F1.0 becomes
            // g1/order/1.0.
            String childGsv = URL.decode(childPath);
            if (!currGsvMap.containsKey(childGsv) || gsvMap.containsKey(childGsv)) continue;

            log.debug("[ReadWrite] Found gsv matched rule. Path:[{}]", childGsv);
            Map<String, ReadWriteEnum> functionIdMap = new ConcurrentHashMap<>();
            JsonNode node = getJsonData(childPath);
            // Only a JSON array is used. A null or non-array node leaves the application out of
            // the new map, so lookups for it return FALSE.
            if (node != null && node instanceof ArrayNode) {
                Iterator it = ((ArrayNode) node).iterator();
                while (it.hasNext()) {
                    JsonNode functionNode = (JsonNode) it.next();
                    JsonNode key = functionNode.get(FUNCTION_ID);
                    if (isNotQualifiedFunctionNode(key)) {
                        continue;
                    }
                    String functionId = key.asText();
                    JsonNode value = functionNode.get(READONLY);
                    ReadWriteEnum readWrite = ReadWriteEnum.FALSE;
                    try {
                        // A missing readonly gives FALSE, and 0 and 1 map directly. Any other
                        // integer, such as 2, makes getReadWriteEnum throw, and the catch keeps
                        // FALSE.
                        readWrite = value == null ?
                                ReadWriteEnum.FALSE :
                                ReadWriteEnum.getReadWriteEnum(value.asInt());
                    } catch (Exception e) {
                        log.error("[ReadWrite] Incorrect readonly value: {}. Will use write as default value. gsv:{}, function_id:{}.", value.asText(), childGsv, functionId);
                    }
                    // The first entry for a repeated function_id wins.
                    functionIdMap.putIfAbsent(functionId, readWrite);
                    log.debug("[ReadWrite] Node[{}], Rule[{}]", childGsv, functionNode.toString());
                }
                // Keyed by application name rather than gsv, which is what ReadWriteCache.get
                // looks up.
                gsvMap.put(currGsvMap.get(childGsv), functionIdMap);
            } else {
                log.warn("[ReadWrite] No arraylist info found in path: {}. Pls check your configured rules first!", childGsv);
            }
        }
        return gsvMap;
    }

    /**
     * Skips keys that are missing, empty or the text null. asText of an object or array node is
     * empty, so such keys are skipped too.
     */
    private boolean isNotQualifiedFunctionNode(JsonNode node) {
        return node == null || StringUtils.isEmpty(node.asText()) || NULL_STR.equals(node.asText());
    }

    private void changeState(int state) {
        lock.lock();
        try {
            this.state = state;
        } finally {
            lock.unlock();
        }
    }

    private class RuleUpdateTask implements Runnable {

        @Override
        public void run() {
            try {
                resolveRule();
            } catch (Exception e) {
                log.error("[ReadWrite] Failure of parsing rule at path: {}. Pls check the configured rules under this path!", prefix, e);
            }
        }
    }

    private List<String> getChild() {
        List<String> paths = null;
        try {
            // NoNodeException means the prefix node is missing and returns null, which empties the
            // cache; any other failure is rethrown and aborts the load.
            paths = curator.getChildren().forPath(prefix);
        }catch (KeeperException.NoNodeException e) {
            log.warn("[ReadWrite] Failed to get child node under path:{}. No rules configured yet!", prefix);
        }catch (Exception e) {
            throw new IllegalStateException("[ReadWrite] Failed to get child node under path: " + prefix, e);
        }
        return paths;
    }

    private JsonNode getJsonData(String childPath) {
        // Uses the raw, undecoded child name, which is the actual node name.
        String path = prefix + SPLITTER + childPath;
        try {
            byte[] res = curator.getData().forPath(path);
            // Any read or parse failure returns null, which getReadWriteRules treats like a
            // non-array node.
            return JsonUtils.getObjectMapper().readTree(res);
        } catch (Exception e) {
            log.warn("[ReadWrite] The json format rule in path {} is incorrect! {}", path, e.getMessage());
        }
        return null;
    }

    private void setStartState() {
        changeState(STATE_RUNNING);
    }

    private void setEndState() {
        // The check and the update happen under one lock hold, so an event between them cannot be
        // lost. RUNNING returns to FREE. QUEUING means a change arrived during the load, so
        // another reload is scheduled after retryTime ms.
        lock.lock();
        try {
            if(state == STATE_RUNNING) {
                changeState(STATE_FREE);
            } else if(state == STATE_QUEUING) {
                changeState(STATE_WAITING);
                scheduledRuleUpdateService.schedule(new RuleUpdateTask(), retryTime, TimeUnit.MILLISECONDS);
            }
        } finally {
            lock.unlock();
        }
    }

}
