/*
 * Wraps one read channel to a rule store, chosen by the url: a url starting with "nacos:" gets a
 * NacosChannel, any other url a ZookeeperChannel. Instances come from Builder, whose setPrefix
 * turns a prefix string into the path version and group passed to the channel. Calls are meant to
 * run in this order: doOpen registers the shared PartitionChannelListener with the publisher,
 * builds the channel, registers the publisher on it and connects. Then start reads in pull or push
 * mode, doRefresh pulls again, and doClose closes. While no channel exists, start, doRefresh and
 * doClose return without doing anything.
 */
package com.wellebex.jrescloud.common.partition;

import com.wellebex.jrescloud.common.channel.PullReadChannel;
import com.wellebex.jrescloud.common.channel.ReadChannel;
import com.wellebex.jrescloud.common.channel.nacos.NacosChannel;
import com.wellebex.jrescloud.common.channel.zookeeper.ZookeeperChannel;
import com.wellebex.jrescloud.common.event.DefaultPublisher;
import com.wellebex.jrescloud.common.event.Publisher;
import com.wellebex.jrescloud.common.listener.ChannelListener;
import com.wellebex.jrescloud.common.partition.listener.PartitionChannelListener;
import com.wellebex.jrescloud.common.partition.support.StringUtils;
import com.wellebex.jrescloud.common.support.IBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动类
 */
public class Boot {

    private static final Logger log = LoggerFactory.getLogger(Boot.class);

    private static final ChannelListener LISTENER = new PartitionChannelListener();

    /**
     * url
     */
    private String url;

    /**
     * 用户名
     */
    private String username;

    /**
     * 密码
     */
    private String password;

    /**
     * 组标识
     */
    private String group;

    /**
     * namespace
     */
    private String namespace;

    /**
     * 扫描时间间隔
     */
    private long scanInterval;

    /**
     * 路径中的组
     */
    private String pathGroup;

    /**
     * 路径中的版本
     */
    private String pathVersion;

    /**
     * 通道
     */
    private ReadChannel channel;

    /**
     * Six characters long; doOpen cuts it off with substring(6), so changing this prefix means
     * changing that offset too.
     */
    private static final String NACOS_NAME_PREFIX = "nacos:";

    private static final String DOUBLE_SLASH = "//";

    private static final String SINGLE_SLASH = "/";

    private static final String COLON = ":";

    /**
     * Used both as the length of the "//" cut from a nacos url and as the exact number of parts a
     * prefix must split into.
     */
    private static final int LEN_TWO = 2;

    /**
     * 禁止外部手动构建
     *
     * @param username      用户名
     * @param password      密码
     * @param url           服务地址
     * @param pathGroup     组
     * @param pathVersion   版本
     * @param group         群组
     * @param namespace     地址空间
     * @param scanInterval  扫描间隔时间
     */
    private Boot(String username, String password, String url, String pathGroup, String pathVersion, String group,
                 String namespace, long scanInterval) {
        // The constructor is private, so instances come only from Builder.build(). Fields the
        // builder never set stay null, and scanInterval stays 0.
        this.username = username;
        this.password = password;
        this.url = url;
        this.pathGroup = pathGroup;
        this.pathVersion = pathVersion;
        this.group = group;
        this.namespace = namespace;
        this.scanInterval = scanInterval;

    }

    /**
     * 对外暴露的open方法
     *
     * @throws Exception
     */
    public void doOpen() throws Exception {
        // 初始化发布者
        Publisher publisher = DefaultPublisher.getInstance();
        // 注册监听器 (one listener for all Boots: the publisher is shared and adds it once)
        publisher.addListener(LISTENER);
        // 判断是否为nacos
        if (url.startsWith(NACOS_NAME_PREFIX)) {
            // 处理url
            String newUrl = url.substring(6);
            // 去掉开头的双斜杠
            if (newUrl.startsWith(DOUBLE_SLASH)) {
                newUrl = newUrl.substring(LEN_TWO);
            }
            // The Nacos channel gets group and namespace but no username or password; the
            // Zookeeper branch below gets the credentials and the url unchanged, but neither group
            // nor namespace.
            channel = NacosChannel.newBuilder().setGroup(group).setNamespace(namespace).setPathGroup(pathGroup)
                    .setPathVersion(pathVersion).setUrl(newUrl).setScanInterval(scanInterval).build();
        } else {
            channel = ZookeeperChannel.newBuilder().setUsername(username).setPassword(password).setUrl(url)
                    .setPathGroup(pathGroup).setPathVersion(pathVersion).setScanInterval(scanInterval).build();
        }
        // When no channel was built, the publisher is never registered and connect is skipped, and
        // the method returns normally without throwing.
        if (channel == null) {
            return;
        }
        // 注册发布者
        channel.registerListener(publisher);
        //进行连接
        channel.connect();
    }

    /**
     * 刷新容器
     */
    public void doRefresh() {
        if (channel == null) {
            return;
        }
        // Only pull-capable channels are refreshed; any other channel is left as it is, while the
        // info line below is still written.
        if (channel instanceof PullReadChannel) {
            PullReadChannel newChannel = (PullReadChannel) channel;
            newChannel.refresh();
        }
        if (log.isInfoEnabled()) {
            log.info("Refresh partition information succeeded");
        }
    }

    /**
     * 读取规则
     *
     * @param isPull 是否是拉的方式
     */
    public void start(boolean isPull) {
        if (channel == null) {
            return;
        }
        // The flag only picks one of the two read modes; what each mode does is decided by the
        // channel.
        if (isPull) {
            channel.read(ReadChannel.ReadMode.PULL);
        } else {
            channel.read(ReadChannel.ReadMode.PUSH);
        }
        if (log.isInfoEnabled()) {
            log.info("Partition client = [{}] started successfully", this.url);
        }
    }

    /**
     * 读取规则
     */
    public void start() {
        // Defaults to push mode, whereas BootFactory calls start(true) for pull.
        start(false);
    }

    /**
     * 关闭方法
     *
     * @throws Exception
     */
    public void doClose() throws Exception {
        // Needed because BootFactory calls doClose after a failed doOpen, when the channel may
        // never have been built.
        if (null == channel) {
            return;
        }
        channel.close();
    }

    /**
     * Returns null before doOpen has run or when no channel was built.
     */
    public ReadChannel getChannel() {
        return channel;
    }

    /**
     * 获得实例
     *
     * @return 实例
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 构造类
     */
    public static class Builder implements IBuilder<Boot> {

        /**
         * These fields stay null, and scanInterval stays 0, until a setter runs; build copies
         * whatever is set at that moment.
         */
        private String url;

        private String username;

        private String password;

        /**
         * 组
         */
        private String pathGroup;

        /**
         * 版本
         */
        private String pathVersion;

        private String group;

        private String namespace;

        /**
         * 扫描时间间隔
         */
        private long scanInterval;

        /**
         * 设置用户名
         *
         * @param username 用户名
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setUsername(String username) {
            this.username = username;
            return getThis();
        }

        /**
         * 设置密码
         *
         * @param password 密码
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setPassword(String password) {
            this.password = password;
            return getThis();
        }

        /**
         * 设置链接
         *
         * @param url 链接
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setUrl(String url) {
            this.url = url;
            return getThis();
        }

        /**
         * 设置组
         *
         * @param group 组
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setGroup(String group) {
            this.group = group;
            return getThis();
        }

        /**
         * 设置namespace
         *
         * @param namespace namespace
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return getThis();
        }

        /**
         * 设置前缀
         *
         * @param prefix 前缀
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setPrefix(String prefix) {
            // A blank prefix sets both parts to "v1" and "default". A non-blank prefix with
            // neither "/" nor ":" matches no branch below and leaves pathVersion and pathGroup as
            // they were, which is null on a fresh builder.
            if (StringUtils.isBlank(prefix)) {
                this.pathVersion = "v1";
                this.pathGroup = "default";
                return this;
            }
            // One leading "/" is dropped and exactly two parts are required: "/v2/orders" gives
            // version "v2" and group "orders", while "v2/a/b" (three parts) or "v2/" (one part,
            // because split drops the trailing empty string) falls back to "v1" and "default".
            if (prefix.contains(SINGLE_SLASH)) {
                String newPrefix = prefix;
                if (prefix.startsWith(SINGLE_SLASH)) {
                    newPrefix = newPrefix.substring(1);
                }
                String[] parts = newPrefix.split(SINGLE_SLASH);
                if (parts.length == LEN_TWO) {
                    this.pathVersion = parts[0];
                    this.pathGroup = parts[1];
                } else {
                    this.pathVersion = "v1";
                    this.pathGroup = "default";
                }
            }
            // Runs after the slash branch, so a prefix with both separators ends with the colon
            // result: "v2/orders:x" first sets "v2" and "orders:x", then splits on ":" into
            // "v2/orders" and "x", which replace them.
            if (prefix.contains(COLON)) {
                String newPrefix = prefix;
                if (prefix.startsWith(COLON)) {
                    newPrefix = newPrefix.substring(1);
                }
                String[] parts = newPrefix.split(COLON);
                if (parts.length == LEN_TWO) {
                    this.pathVersion = parts[0];
                    this.pathGroup = parts[1];
                } else {
                    this.pathVersion = "v1";
                    this.pathGroup = "default";
                }
            }
            return getThis();
        }

        /**
         * 设置 扫描间隔时间
         *
         * @param scanInterval 扫描间隔时间
         * @return com.wellebex.jrescloud.common.partition.Boot.Builder
         */
        public Builder setScanInterval(long scanInterval) {
            // Passed unchanged to whichever channel doOpen builds.
            this.scanInterval = scanInterval;
            return getThis();
        }

        /**
         * 构造实例
         *
         * @return 实例
         */
        @Override
        public Boot build() {
            // The argument order must match the private constructor, which takes username and
            // password first and url third.
            return new Boot(this.username, this.password, this.url, this.pathGroup, this.pathVersion, this.group,
                    this.namespace, this.scanInterval);
        }

        /**
         * 返回实例
         *
         * @return 实例
         */
        private Builder getThis() {
            return this;
        }
    }

}
