/*
 * Builds the config-centre paths that a read channel watches, and turns raw path updates and
 * deletions into ChannelEvents for a registered Publisher. Subclasses supply the client
 * connection, the separator and the push or pull work. read picks the mode and dispatches to
 * doPush or doPull, and doPush starts interval checking before the push detail. All paths share
 * the prefix sep config sep location sep version sep group, computed once in the constructor. Each
 * instance owns a RuleRefreshHandler that serialises rule refreshes for it, and registerListener
 * must come before read or read does nothing.
 */
package com.wellebex.jrescloud.common.channel;

import com.wellebex.jrescloud.common.event.ChannelEvent;
import com.wellebex.jrescloud.common.event.ChannelEventSource;
import com.wellebex.jrescloud.common.event.Publisher;
import com.wellebex.jrescloud.common.partition.support.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 读通道抽象
 *
 */
public abstract class AbstractReadChannel implements PullReadChannel, PushReadChannel {

    protected static final String DEFAULT_VERSION = "v1";

    protected static final String DEFAULT_GROUP = "default";

    protected static final String PATH_CONFIG = "config";

    protected static final String PATH_LOCATION = "location";

    protected static final String PATH_RULES = "rules";

    protected static final String PATH_FILE_RULES = "file_rules";

    protected ReadMode mode;

    protected Publisher publisher;

    protected String pathGroup;

    protected String pathVersion;

    protected long scanInterval;

    protected String baseRulePath;

    protected String baseRuleFilePath;

    protected RuleRefreshHandler ruleRefreshHandler;

    /**
     * A blank group or version falls back to "default" or "v1" before the base paths are built,
     * because getPrefix reads both. The base paths call the subclass's getPathSeparator while that
     * subclass is still being constructed, so the separator must not depend on subclass fields.
     * With separator ":" and both values blank, the rule base path is
     * ":config:location:v1:default:rules".
     */
    protected AbstractReadChannel(String pathGroup, String pathVersion, long scanInterval) {
        this.pathGroup = pathGroup;
        if (StringUtils.isBlank(this.pathGroup)) {
            this.pathGroup = DEFAULT_GROUP;
        }
        this.pathVersion = pathVersion;
        if (StringUtils.isBlank(this.pathVersion)) {
            this.pathVersion = DEFAULT_VERSION;
        }
        this.scanInterval = scanInterval;
        baseRulePath = getBaseRulePath();
        baseRuleFilePath = getBaseFileRulePath();
        // The handler keeps a reference back to this channel and calls doRefreshRule on its own
        // single scheduler thread.
        ruleRefreshHandler = new RuleRefreshHandler(this);
    }

    @Override
    public void connect() {
        doConnect();
    }

    /**
     * 配置中心客户端连接
     */
    protected abstract void doConnect();

    /**
     * Invoked by RuleRefreshHandler on its one-thread scheduler, so two refreshes of the same
     * channel do not run at once.
     */
    public abstract void doRefreshRule();

    @Override
    public void registerListener(Publisher listener) {
        // A null listener is ignored and any publisher already registered is kept; a later
        // non-null call replaces the earlier one.
        if (null == listener) {
            return;
        }
        this.publisher = listener;
    }

    @Override
    public void read(ReadMode mode) {
        // Without a publisher there is nowhere to send events, so nothing is read and the stored
        // mode stays unchanged.
        if (publisher == null) {
            return;
        }
        // A null mode is treated as PUSH.
        if (mode == null) {
            this.mode = ReadMode.PUSH;
        } else {
            this.mode = mode;
        }

        if (ReadMode.PULL.equals(this.mode)) {
            this.doPull();
        } else if (ReadMode.PUSH.equals(this.mode)) {
            this.doPush();
        }
    }

    protected void doPush() {
        this.doStartIntervalCheck();
        this.doPushDetail();
    }

    protected void doPull() {
        this.doPullDetail();
    }

    protected abstract void doPushDetail();

    protected abstract void doPullDetail();

    /**
     * 开启间隔时间检查
     * <li>对数据有独立轮询机制的客户端，可忽略本有方法</>
     */
    protected abstract void doStartIntervalCheck();

    /**
     * 获取规则基础路径
     * @return String
     **/
    protected String getBaseRulePath(){
        StringBuilder path = new StringBuilder(getPrefix());
        path.append(getPathSeparator()).append(PATH_RULES);
        return path.toString();
    }

    /**
     * 获取规则路径
     *
     * @param last 指定最后一级路径，允许为空
     * @return String, 根据参数构建的路径
     **/
    protected String getRulesPath(String last){
        // baseRulePath is normally set by the constructor; this fills it once if it is still null.
        // A blank last returns the base itself; otherwise, with separator ":", last "orders" gives
        // the base plus ":orders".
        if(null == baseRulePath){
            String baseRuleFile = getBaseRulePath();
            baseRulePath = baseRuleFile;
        }
        if(StringUtils.isBlank(last)){
            return baseRulePath;
        }
        StringBuilder path = new StringBuilder(baseRulePath);
        path.append(getPathSeparator()).append(last);
        return path.toString();
    }

    /**
     * 获取基础文件路径
     * 
     * @return String
     **/
    protected String getBaseFileRulePath(){
        StringBuilder path = new StringBuilder(getPrefix());
        path.append(getPathSeparator()).append(PATH_FILE_RULES);
        return path.toString();
    }

    /**
     * 获取规则文件路径
     * <p/>
     * @param last 指定最后一级路径，允许为空
     * @return String, 根据参数构建的路径
     **/
    protected String getFileRulesPath(String last){
        if(null == baseRuleFilePath){
            String baseFileRulePath = getBaseFileRulePath();
            baseRuleFilePath = baseFileRulePath;
        }
        if(StringUtils.isBlank(last)){
            return baseRuleFilePath;
        }
        StringBuilder path = new StringBuilder(baseRuleFilePath);
        path.append(getPathSeparator()).append(last);
        return path.toString();
    }

    /**
     * 获取前缀路径
     * @return String
     **/
    protected String getPrefix(){
        // The path starts with the separator, so splitting it yields a leading empty segment.
        StringBuilder path = new StringBuilder(getPathSeparator());
        path.append(PATH_CONFIG).append(getPathSeparator()).append(PATH_LOCATION)
           .append(getPathSeparator()).append(pathVersion)
           .append(getPathSeparator()).append(pathGroup);
        return path.toString();
    }

    protected void removeRule(String path) {
        // A path outside the rules and file_rules trees yields no source and is dropped silently.
        // Both event methods rely on a publisher already being registered, and they send both base
        // paths with the event.
        ChannelEventSource source = buildSource(path);
        if (null == source) {
            return;
        }
        ChannelEvent event = new ChannelEvent(source,ChannelEvent.Type.DATA_REMOVE,this,baseRulePath,baseRuleFilePath);
        // Removal events carry null data.
        event.setData(null);
        publisher.publishEvent(event);
    }

    protected void updateRule(String path,String data)  {
        ChannelEventSource source = buildSource(path);
        if (null == source) {
            return;
        }
        ChannelEvent event = new ChannelEvent(source,ChannelEvent.Type.DATA_UPDATE,this,baseRulePath,baseRuleFilePath);
        event.setData(data);
        publisher.publishEvent(event);
    }

    /**
     * Classification is by substring: sep rules sep marks a main rule and sep file_rules sep marks
     * a file rule. The file check runs second, so it wins if both appear. For example,
     * ":config:location:v1:default:rules:orders" gives RULE_MAIN with name "orders".
     */
    protected ChannelEventSource buildSource(String path) {
        StringBuilder rule = new StringBuilder(getPathSeparator());
        rule.append(PATH_RULES).append(getPathSeparator());
        ChannelEventSource.Desc desc =null;
        if(path.contains(rule)){  desc = ChannelEventSource.Desc.RULE_MAIN;  }
        StringBuilder file = new StringBuilder(getPathSeparator());
        file.append(PATH_FILE_RULES).append(getPathSeparator());
        if(path.contains(file)){  desc = ChannelEventSource.Desc.RULE_FILE;  }
        if (null == desc) {
            return null;
        }
        // split treats the separator as a regular expression and drops trailing empty strings, so
        // for a path ending in the separator the name is the segment before it.
        String[] parts = path.split(getPathSeparator());
        int last = parts.length - 1;
        ChannelEventSource source = new ChannelEventSource();
        source.setDesc(desc);
        source.setPath(path);
        source.setName(parts[last]);
        return source;
    }

    @Override
    public Set<String> getWatchPaths() {
        // Only the two base paths are returned, not the individual rule paths.
        Set<String> paths = new HashSet<>();
        paths.add(getRulesPath(null));
        paths.add(getFileRulesPath(null));
        return paths;
    }

}
