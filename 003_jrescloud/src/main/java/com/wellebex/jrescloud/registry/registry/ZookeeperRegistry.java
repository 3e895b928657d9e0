/*
 * Publishes and removes service URLs as ZooKeeper nodes, and turns changes in a node's children
 * into NotifyListener callbacks. Node paths come from a configured DynamicPattern when one exists;
 * otherwise they are root/service/providers or consumers, with the encoded URL as the leaf. A
 * persistent URL is written only when no matching node already exists in its category, while an
 * ephemeral URL is created directly and cached under its timestamp-free path. When the client
 * reports a reconnect, recover re-registers each cached URL, first deleting any node held by
 * another session.
 */
package com.wellebex.jrescloud.registry.registry;

import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.registry.api.ChildListener;
import com.wellebex.jrescloud.registry.api.DynamicPattern;
import com.wellebex.jrescloud.registry.api.NotifyListener;
import com.wellebex.jrescloud.registry.api.Registry;
import com.wellebex.jrescloud.registry.api.RuleListener;
import com.wellebex.jrescloud.registry.api.StateListener;
import com.wellebex.jrescloud.registry.api.ZookeeperClient;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.URL;
import com.wellebex.jrescloud.registry.util.ClassUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 注册中心的Zookeeper实现方式
 */
public class ZookeeperRegistry implements Registry {

    private final static Logger logger = LoggerFactory.getLogger(ZookeeperRegistry.class);

    /**
     * Splits on one or more commas with any whitespace around them, so "b , a,,c" yields b, a and
     * c.
     */
    protected static final Pattern SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");
    protected RegisterConfig registerConfig;
    protected AppConfig appConfig;
    // zkurl上的基础路径
    protected String root;
    // 地址是否临时
    protected boolean ephemeral;
    protected ZookeeperClient zkClient;
    /**
     * Holds the ephemeral URLs registered by this instance, keyed by their timestamp-free path, so
     * that recover can re-create them after a reconnect; re-registering the same address replaces
     * the entry rather than adding one.
     */
    protected Map<String, URL> cacheUrlMap = new ConcurrentHashMap<String, URL>();
    /**
     * Keeps one ChildListener per subscribed URL and NotifyListener pair, so that unsubscribe can
     * hand ZooKeeper the same watcher instance that subscribe attached.
     */
    protected ConcurrentMap<URL, ConcurrentMap<NotifyListener, ChildListener>> zkListeners = new ConcurrentHashMap<URL, ConcurrentMap<NotifyListener, ChildListener>>();

    protected DynamicPattern pattern;

    public ZookeeperRegistry(RegisterConfig registerConfig, AppConfig appConfig) {
        this.registerConfig = registerConfig;
        this.appConfig = appConfig;
        this.root = registerConfig.getBasePath();
        // A URL with no dynamic setting of its own falls back to this default, which is the
        // inverse of the persistence flag.
        this.ephemeral = !registerConfig.isPersistence();
        // 路径规则匹配规则
        this.pattern = (DynamicPattern) ClassUtils.newInstance(registerConfig.getPattern());
        String zkAddress = appConfig.getRegistryAddress();
        // When no registry address is configured, no client is created; addRuleListener then skips
        // its listeners.
        if (StringUtils.isNotEmpty(zkAddress)) {
            zkClient = new CuratorZookeeperClient(zkAddress, registerConfig.getAuthority());
            zkClient.addStateListener(new StateListener() {
                @Override
                public void stateChanged(int state) {
                    // 2: 重新连接
                    if (state == 2) {
                        // Exceptions from recover are logged here, so they do not escape from the
                        // client's state callback.
                        try {
                            recover();
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void register(Map<String, List<URL>> urlsMap) {
        for (List<URL> urls : urlsMap.values()) {
            for (URL url : urls) {
                register(url);
            }
        }
    }

    @Override
    public void registerUrl(Map<String, List<URL>> urlMap) {
        for (List<URL> urls : urlMap.values()) {
            for (URL url : urls) {
                registerUrl(url);
            }
        }
    }

    @Override
    public void register(URL url) {
        // Ephemeral nodes skip the duplicate check and are created at once.
        if (isEphemeral(url)) {
            doRegister(url);
            return;
        }
        boolean registered = false;
        // A persistent node counts as already registered only if it still exists and has the same
        // simple string and the same GSVF as the new URL.
        List<URL> urls = getCategoryUrls(url);
        for (URL targetUrl : urls) {
            if (zkClient.isPersistent(toUrlPath(targetUrl))) {
                if (isGsvfAndSimpleStringEquals(url, targetUrl)) {
                    registered = true;
                    break;
                }
            }
        }
        if (!registered) {
            doRegister(url);
        } else {
            logger.info("Url is not registered because it already exists!{{}}", url.toString());
        }
    }


    @Override
    public void registerUrl(URL url) {
        if (isEphemeral(url)) {
            doRegister(url);
            return;
        }
        // Same flow as register(URL), but duplicates are detected by comparing timestamp-free node
        // paths rather than the simple string and GSVF.
        boolean registered = false;
        List<URL> urls = getCategoryUrls(url);
        for (URL targetUrl : urls) {
            if (zkClient.isPersistent(toUrlPath(targetUrl))) {
                if (isPathEquals(url, targetUrl)) {
                    registered = true;
                    break;
                }
            }
        }
        if (!registered) {
            doRegister(url);
        } else {
            logger.info("Url is not registered because it already exists!{{}}", url.toString());
        }
    }

    protected void doRegister(URL url) {
        try {
            // Failures are logged and swallowed, so callers such as the batch register methods
            // carry on with the remaining URLs.
            zkClient.create(toUrlPath(url), url.buildDatas(), isEphemeral(url));
            if (isEphemeral(url)) {
                cacheUrlMap.put(toUrlPathWithOutTimeStamp(url), url);
            }
            logger.info("Register url on ZooKeeper {{}}", url.toString());
        } catch (Exception e) {
            logger.error("Register url failed!", e);
        }
    }

    @Override
    public void unregister(URL url) {
        List<URL> urls = getCategoryUrls(url);
        for (URL targetUrl : urls) {
            // Deletes every child in the category whose group, application, version and sorted
            // apis match, so one call can remove several nodes.
            if (isGsvfEquals(url, targetUrl)) {
                doUnregister(targetUrl);
            }
        }
    }

    @Override
    public void unregisterUrl(URL url) {
        List<URL> urls = getCategoryUrls(url);
        for (URL targetUrl : urls) {
            if (isPathEquals(targetUrl, url)) {
                doUnregister(targetUrl);
            }
        }
    }

    protected void doUnregister(URL url) {
        try {
            zkClient.delete(toUrlPath(url));
            if (isEphemeral(url)) {
                cacheUrlMap.remove(toUrlPathWithOutTimeStamp(url));
            }
            logger.info("Unregister url on ZooKeeper {{}}", url.toString());
        } catch (Exception e) {
            logger.error("Unregister url failed!", e);
        }
    }

    @Override
    public void subscribe(final URL url, final NotifyListener listener) {
        List<URL> urls = new ArrayList<URL>();
        String path = toCategoryPath(url);
        // The putIfAbsent followed by get ensures that concurrent subscribers of the same URL and
        // listener end up sharing one map and one ChildListener.
        ConcurrentMap<NotifyListener, ChildListener> listeners = zkListeners.get(url);
        if (listeners == null) {
            zkListeners.putIfAbsent(url, new ConcurrentHashMap<NotifyListener, ChildListener>());
            listeners = zkListeners.get(url);
        }
        ChildListener zkListener = listeners.get(listener);
        if (zkListener == null) {
            listeners.putIfAbsent(listener, new ChildListener() {
                public void childChanged(String parentPath, List<String> currentChilds) {
                    // Each child change delivers the full decoded list of current children, not
                    // just the difference.
                    ZookeeperRegistry.this.notify(url, listener, toUrls(currentChilds));
                }
            });
            zkListener = listeners.get(listener);
        }
        // Creates the category node so that a watcher can be attached even before any URL has been
        // registered under it.
        zkClient.create(path, false);
        List<String> children = zkClient.addChildListener(path, zkListener);
        if (children != null) {
            urls.addAll(toUrls(children));
        }
        // The listener is notified once right away with the current children, which may be an
        // empty list.
        notify(url, listener, urls);
    }

    @Override
    public void unsubscribe(URL url, NotifyListener listener) {
        // Only the ZooKeeper watcher is removed; the zkListeners entry stays, so a later subscribe
        // reuses the same ChildListener.
        ConcurrentMap<NotifyListener, ChildListener> listeners = zkListeners.get(url);
        if (listeners != null) {
            ChildListener zkListener = listeners.get(listener);
            if (zkListener != null) {
                zkClient.removeChildListener(toCategoryPath(url), zkListener);
            }
        }
    }

    @Override
    public void addRuleListener(List<RuleListener> listeners) {
        if (!CollectionUtils.isEmpty(listeners) && null != zkClient) {
            for (RuleListener listener : listeners) {
                boolean isInitialized = listener.init(registerConfig, appConfig, zkClient);
                if(!isInitialized){
                    logger.warn("Listener {} is configured to not initialize. The rule will not take effect", listener.getClass().getSimpleName());
                }
            }
        }
    }

    protected void notify(URL url, NotifyListener listener, List<URL> urls) {
        listener.notify(urls);
    }

    protected void recover() {
        for (URL url : cacheUrlMap.values()) {
            // Every cached URL is ephemeral, so registerUrl sends it straight to doRegister after
            // any stale node has been deleted.
            checkSessionId(url);
            registerUrl(url);
        }
        logger.info("Recover urls when RECONNECTED!");
    }

    protected void checkSessionId(URL url) {
        String path = toUrlPath(url);
        if (isEphemeral(url)) {
            long clientSessionId = zkClient.getSessionId();
            long sessionId = zkClient.getSessionId(path);
            // A negative owner id is left alone; the node is deleted only when it reports a
            // session different from this client's current one.
            if (sessionId >= 0 && clientSessionId != sessionId) {
                zkClient.delete(path);
                logger.info("Delete url because session id is inconsistent!");
            }
        }
    }

    public String toUrlPath(URL url) {
        if (pattern != null) {
            return pattern.toUrlPath(url);
        }
        // For example, root "/r", path "com.x.Svc" and side provider give
        // "/r/com.x.Svc/providers/" followed by the encoded URL.
        return toCategoryPath(url) + "/" + URL.encode(url.toString());
    }

    public String toUrlPathWithOutTimeStamp(URL url) {
        if (pattern != null) {
            // With a pattern configured, the result is the same path that toUrlPath returns.
            return pattern.toUrlPath(url);
        }
        return toCategoryPath(url) + "/" + URL.encode(url.toStringWithOutTimeStamp());
    }

    public String toCategoryPath(URL url) {
        if (pattern != null) {
            String path = pattern.toUrlPath(url);
            // Drops the last segment of the pattern path, so "/a/b/c" becomes "/a/b".
            return path.substring(0, path.lastIndexOf("/"));
        }
        String side = url.getSide();
        if ("provider".equalsIgnoreCase(side)) {
            return root + "/" + url.getPath() + "/providers";
        }
        if ("consumer".equalsIgnoreCase(side)) {
            return root + "/" + url.getPath() + "/consumers";
        }
        // Any side other than provider or consumer is filed under providers.
        return root + "/" + url.getPath() + "/providers";
    }

    public List<URL> toUrls(List<String> children) {
        List<URL> urls = new ArrayList<URL>();
        for (String child : children) {
            urls.add(new URL(URL.decode(child)));
        }
        return urls;
    }

    public List<URL> getCategoryUrls(URL url) {
        String path = toCategoryPath(url);
        List<String> children = zkClient.getChildren(path);
        return toUrls(children);
    }

    /**
     * 返回URL内部的group、application、version及排序后的apis组合值
     *
     * @return GSVF
     */
    protected String getGSVF(URL url) {
        // For example, group g, application app, version 1.0 and apis "b,a" give "g$app$1.0$a,b";
        // a null field appears as the text "null".
        return url.getGroup() + "$" + url.getApplication()
                + "$" + url.getVersion() + "$" + sortForValues(url.getApis());
    }

    /**
     * 将逗号分隔的值排序后重新以逗号拼接
     */
    protected String sortForValues(String values) {
        if (StringUtils.isNotEmpty(values)) {
            String[] strs = SPLIT_PATTERN.split(values);
            List<String> list = Arrays.asList(strs);
            // 对参数进行排序
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String arg0, String arg1) {
                    int num;
                    int length = arg0.length() < arg1.length() ? arg0.length() : arg1.length();
                    for (int i = 0; i < length; i++) {
                        num = arg0.charAt(i) - arg1.charAt(i);
                        if (num != 0) {
                            return num;
                        }
                    }
                    return arg0.length() - arg1.length();
                }
            });
            return String.join(",", list);
        }
        // An empty or null input is returned unchanged.
        return values;
    }

    /**
     * @return 是否相等
     */
    protected boolean isGsvfAndSimpleStringEquals(URL url, URL targetUrl) {
        String simpleStr = url.toSimpleString();
        String gsvf = getGSVF(url);
        // Both URLs must agree on the simple string and on the GSVF for the match to succeed.
        return (StringUtils.isNotEmpty(simpleStr) && simpleStr.equals(targetUrl.toSimpleString())
                && StringUtils.isNotEmpty(gsvf) && gsvf.equals(getGSVF(targetUrl)));
    }

    /**
     * 对比GSVF值是否相等
     */
    protected boolean isGsvfEquals(URL url, URL targetUrl) {
        String gsvf = getGSVF(url);
        return (StringUtils.isNotEmpty(gsvf) && gsvf.equals(getGSVF(targetUrl)));
    }

    protected boolean isPathEquals(URL url, URL targetUrl) {
        if(null == url || null == targetUrl){
            return false;
        }
        // Comparing without the timestamp lets the same address registered at different times
        // count as equal.
        return toUrlPathWithOutTimeStamp(url).equals(toUrlPathWithOutTimeStamp(targetUrl));
    }

    /**
     * 判断url是否为动态地址
     * 未配置时使用注册配置的默认值
     */
    protected boolean isEphemeral(URL url) {
        String dynamic = url.getDynamic();
        if (StringUtils.isNotEmpty(dynamic)) {
            // Only "true" in any letter case gives an ephemeral node; any other non-empty text
            // gives a persistent one.
            return Boolean.parseBoolean(dynamic);
        }
        return ephemeral;
    }
}
