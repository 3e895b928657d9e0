/*
 * Reads partition rules from Nacos configuration. An index entry at prefix:indexes holds a JSON
 * array of strings such as "rules:orders", each naming a rule data id under the rules path. A
 * refresh reads the index, publishes removal events for ids that left it, and publishes update
 * events for each listed id that has non-blank content. In push mode a Nacos listener on the index
 * schedules a refresh 3 s after each non-blank change; pull mode and refresh schedule one after 1
 * ms, both through the inherited RuleRefreshHandler. If the config service could not be created,
 * reading, refreshing and watching do nothing.
 */
package com.wellebex.jrescloud.common.channel.nacos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.wellebex.jrescloud.common.channel.AbstractReadChannel;
import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.common.partition.support.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosChannel extends AbstractReadChannel {

    private static final Logger log = LoggerFactory.getLogger(NacosChannel.class);

    /**
     * The separator is ":", so every path is a colon-joined data id, for example
     * ":config:location:v1:default:indexes".
     */
    private static final String SEP = ":";

    private static final String PATH_INDEX = "indexes";

    /**
     * Hides the parent's "rules" constant inside this class; here it is the index-entry prefix,
     * including the separator.
     */
    private static final String PATH_RULES = "rules:";

    private static final String PATH_FILE_RULES = "file_rules:";

    private static final int LEN_TWO = 2;

    private String url;

    private String namespace;

    private String group;

    private ConfigService service;

    /**
     * ruleDataids holds the ids from the latest index read; lastRuleDataids holds the ids that had
     * content at the previous refresh and drives removal.
     */
    private List<String> ruleDataids = Collections.synchronizedList(new ArrayList<>());
    private List<String> lastRuleDataids = Collections.synchronizedList(new ArrayList<>());

    /**
     * Holds listeners to remove on close, keyed by data id; the index listener is not stored here.
     */
    private Map<String, Listener> listeners = new ConcurrentHashMap<>();

    private ThreadPoolExecutor listenerExecutor;

    private NacosChannel(String url, String namespace, String group, String pathGroup, String pathVersion,
                         long scanInterval) {
        super(pathGroup, pathVersion, scanInterval);

        this.url = url;
        this.namespace = namespace;
        this.group = group;
        if (StringUtils.isBlank(this.group)) {
            // This is the Nacos group sent with every call, separate from pathGroup, which only
            // shapes the data id.
            this.group = "DEFAULT_GROUP";
        }
    }

    @Override
    public void doConnect() {
        Properties properties = new Properties();
        properties.setProperty("serverAddr", url);
        if (StringUtils.isNotBlank(namespace)) {
            properties.setProperty("namespace", namespace);
        }
        try {
            // On failure service stays null, and the methods that use Nacos then return early.
            this.service = NacosFactory.createConfigService(properties);
        } catch (NacosException e) {
            log.warn("Failed to connect Nacos, sharding unavailable", e);
        }
    }

    @Override
    public void doRefreshRule() {
        if (service == null) {
            return;
        }
        //更新规则索引
        handleIndex(false);
        // An empty or unreadable index returns here before any removal, so lastRuleDataids keeps
        // its ids until a non-empty index arrives.
        if (ruleDataids.isEmpty()) {
            return;
        }
        // Worked case: previous [a, b] and index now [b, c]. removeIf leaves [a], so a gets a
        // removal event; then b and c are re-read and published, and lastRuleDataids becomes [b,
        // c] if both have content.
        lastRuleDataids.removeIf(id -> ruleDataids.contains(id));
        //移除已不在索引中的规则
        if (!lastRuleDataids.isEmpty()) {
            lastRuleDataids.stream().forEach(id -> removeRule(id));
        }
        lastRuleDataids.clear();
        ruleDataids.stream().forEach(id -> handleRule(id, false));
    }

    @Override
    public void refresh() {
        // Goes straight to doPull, so unlike read it does not check for a publisher.
        this.doPull();
    }

    @Override
    protected void doPushDetail() {
        if (service == null) {
            return;
        }
        // Only the index is watched, and rule ids are re-read on each refresh; the 1 ms delay runs
        // a first refresh almost at once.
        registerWatch(getPathIndex());
        ruleRefreshHandler.doRefreshRule(1);
    }

    @Override
    protected void doPullDetail() {
        if (service == null) {
            return;
        }
        ruleRefreshHandler.doRefreshRule(1);
    }

    @Override
    protected void doStartIntervalCheck() {

    }

    private void handleIndex(boolean watch) {
        // The list is cleared before reading, so a blank or empty index leaves it empty.
        ruleDataids.clear();
        String json = getData(getPathIndex(), watch);
        if (StringUtils.isBlank(json)) {
            return;
        }
        JSONArray array = JSON.parseArray(json);
        if (null == array || array.isEmpty()) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            handleDataids(array.getString(i));
        }
    }

    private void handleDataids(String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        // An entry must split into exactly two parts, have a non-blank second part and start with
        // "rules:". For example, "rules:orders" becomes the rules path plus ":orders", while
        // "file_rules:x" and "rules:a:b" are skipped.
        String[] arr = text.split(SEP);
        if (arr.length != LEN_TWO) {
            return;
        }
        if (StringUtils.isBlank(arr[1])) {
            return;
        }
        if (text.startsWith(PATH_RULES)) {
            ruleDataids.add(getRulesPath(arr[1]));
        }
    }

    @Override
    public String getPathData(String dataId) {
        if (service == null) {
            return null;
        }
        try {
            // Waits up to 6000 ms; a NacosException yields null, which callers treat as no data.
            return service.getConfig(dataId, group, 6000L);
        } catch (NacosException e) {
            if (log.isDebugEnabled()) {
                log.debug("Get value by data id failed, dataid:" + dataId + ", exception:" + e.getMessage(), e);
            }
            return null;
        }
    }

    private String getData(String dataid, boolean watch) {
        String res = getPathData(dataid);
        if (watch) {
            registerWatch(dataid);
        }
        return res;
    }

    private void registerWatch(String dataId) {
        if (service == null) {
            return;
        }
        Listener listener = new Listener() {
            @Override
            public void receiveConfigInfo(String s) {
                if (StringUtils.isBlank(s)) {
                    return;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Nacos client listener gets message = [{}]", s);
                }
                // Each non-blank change asks for a refresh 3000 ms later, so a burst of changes
                // within that window folds into one run.
                ruleRefreshHandler.doRefreshRule(3000);
            }

            @Override
            public Executor getExecutor() {
                // Synchronises on the channel, the same monitor close uses, so at most one
                // executor exists at a time and all listeners of this channel share it.
                synchronized (NacosChannel.this) {
                    if (listenerExecutor == null) {
                        ThreadFactory namedThreadFactory =
                                new ThreadFactoryBuilder().setNameFormat("Partition" + "-nacos-channel-%d").build();

                        // One thread with an unbounded queue delivers notifications one at a time,
                        // in arrival order.
                        listenerExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<>(), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
                    }
                    return listenerExecutor;
                }
            }
        };
        try {
            service.addListener(dataId, group, listener);
        } catch (NacosException e) {
            log.warn("Failed to add listening to dataid = [{}]", dataId, e);
        }

        // index watch listener only once
        if (!getPathIndex().equals(dataId)) {
            listeners.put(dataId, listener);
        }
    }

    private void handleRule(String dataid, boolean watch) {
        String data = getData(dataid, watch);
        if (StringUtils.isBlank(data)) {
            return;
        }
        // Only ids read during a refresh are recorded for later removal. An id with blank content
        // is not recorded, so it gets no removal event when it leaves the index.
        if (!watch) {
            lastRuleDataids.add(dataid);
        }
        updateRule(dataid,data);
    }

    @Override
    public void close() {
        // Pending refreshes are dropped before the listeners and the service are released.
        ruleRefreshHandler.close();
        if (service != null) {
            listeners.forEach((dataId, listener) -> service.removeListener(dataId, group, listener));
            listeners.clear();
            try {
                service.shutDown();
            } catch (NacosException e) {
                log.warn("Failed to shut down Nacos config service", e);
            }
        }
        synchronized (this) {
            // Set to null so a later getExecutor call creates a new executor instead of returning
            // the shut-down one.
            if (listenerExecutor != null) {
                listenerExecutor.shutdown();
                listenerExecutor = null;
            }
        }
    }

    private String getPathIndex() {
        StringBuilder path = new StringBuilder(getPrefix());
        path.append(getPathSeparator()).append(PATH_INDEX);
        return path.toString();
    }

    @Override
    public String getPathSeparator() {
        return SEP;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder implements IBuilder<NacosChannel> {

        private String url;

        private String namespace;

        private String group;

        private String pathGroup;

        private String pathVersion;

        private long scanInterval;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        public Builder setPathGroup(String pathGroup) {
            this.pathGroup = pathGroup;
            return this;
        }

        public Builder setPathVersion(String pathVersion) {
            this.pathVersion = pathVersion;
            return this;
        }

        public Builder setScanInterval(long scanInterval) {
            this.scanInterval = scanInterval;
            return this;
        }

        @Override
        public NacosChannel build() {
            // Blank pathGroup, pathVersion and group receive defaults in the constructors; url and
            // namespace are passed through as given.
            return new NacosChannel(url, namespace, group, pathGroup, pathVersion, scanInterval);
        }
    }

    @Override
    public Object getClient() {
        // Returns the Nacos ConfigService, which is null if connect was never called or failed.
        return service;
    }

}
