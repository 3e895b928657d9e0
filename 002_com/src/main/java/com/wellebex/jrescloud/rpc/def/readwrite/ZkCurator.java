/*
 * Holds ZooKeeper connection settings and lazily creates one shared Curator client from them. A
 * Builder collects the settings, newBuilder returns a fresh one, and build hands them to the
 * private constructor. The first successful call to get builds and starts the client, and later
 * calls return that same instance. The client is created under a lock and published through a
 * volatile field, so concurrent first calls start only one client per instance.
 */
package com.wellebex.jrescloud.rpc.def.readwrite;

import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.common.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkCurator {
    
    private static final Logger LOG = LoggerFactory.getLogger(ZkCurator.class);
    /**
     * 连接超时时间
     */
    private int connTimeOut;
    /**
     * session超时时间
     */
    private int sessionTimeOut;

    /**
     * 重试次数
     */
    private int retries;

    /**
     * 每次重试的间隔（毫秒）
     */
    private int retryTime;
    
    private String username;
    
    private String pwd;
    
    private String url;
    
    /**
     * Null until get has built a client; it is volatile because get reads it outside the lock.
     */
    private volatile CuratorFramework curator;

    
	private ZkCurator(int connTimeOut, int sessionTimeOut, int retries, int retryTime,
						  String username, String pwd, String url) {
        this.connTimeOut = connTimeOut;
        this.sessionTimeOut = sessionTimeOut;
        this.retries = retries;
        this.retryTime = retryTime;
        this.username = username;
        this.pwd = pwd;
        this.url = url;
    }

    public CuratorFramework get() {
        if (curator != null) return curator;

        // The lock is the class object, so first calls on different ZkCurator instances also wait
        // on each other. The null check is repeated inside because another thread may have
        // finished building the client while this one waited.
        synchronized (ZkCurator.class) {
            if (curator == null) {
                // With no connect string nothing is built, so the field stays null and this call
                // returns null; a later call will try again.
                if (StringUtils.isEmpty(url)) {
                    LOG.warn("[ZkCurator] Zk registry url is empty!");
                } else {
                    CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                            .connectString(url)
                            .connectionTimeoutMs(connTimeOut)
                            .sessionTimeoutMs(sessionTimeOut)
                            .retryPolicy(new RetryNTimes(retries, retryTime));

                    // Digest credentials are added only when both username and pwd are non-empty,
                    // as the string username:pwd encoded with the platform default charset.
                    if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(pwd)) {
                        String auth = username + ":" + pwd;
                        builder = builder.authorization("digest", auth.getBytes());
                    }

                    CuratorFramework client = builder.build();
                    client.start();
                    // The field is assigned only after start returns, so no caller is handed a
                    // client that has not been started.
                    curator = client;
                }
            }
        }

        return curator;
    }
    
    public int getRetryTime() {
		return this.retryTime;
	}

	public static class Builder implements IBuilder<ZkCurator> {
        private int connTimeOut;
        private int sessionTimeOut;
        private int retries;
        private int retryTime;
        private String username;
        private String pwd;
        private String url;
        
        public Builder setConnTimeOut(int connTimeOut) {
			this.connTimeOut = connTimeOut;
			return this;
		}

		public Builder setSessionTimeOut(int sessionTimeOut) {
			this.sessionTimeOut = sessionTimeOut;
			return this;
		}

		public Builder setRetries(int retries) {
			this.retries = retries;
			return this;
		}

		public Builder setRetryTime(int retryTime) {
			this.retryTime = retryTime;
			return this;
		}

		public Builder setUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder setPwd(String pwd) {
			this.pwd = pwd;
			return this;
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		@Override
		public ZkCurator build() {
            // Fields that were never set stay 0 or null and are passed on as they are; no value is
            // checked here.
            return new ZkCurator(connTimeOut, sessionTimeOut, retries, retryTime, username, pwd, url);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
