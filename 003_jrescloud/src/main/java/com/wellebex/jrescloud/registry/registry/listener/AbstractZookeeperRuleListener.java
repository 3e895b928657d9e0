/*
 * Keeps a local rule cache in step with a ZooKeeper subtree, with the actual reading left to
 * subclasses. init checks its inputs and the client, sets the root path and retry delay, runs
 * initHook, then start begins the Curator client and a TreeCache, does one synchronous resolveRule
 * pass and registers a change listener. The listener, markAsStart and markAsEnd share the state
 * field under one lock. A change arriving when idle schedules a single delayed pass, and a change
 * during a pass causes one more pass after it ends, so a burst of changes becomes a few passes.
 */
package com.wellebex.jrescloud.registry.registry.listener;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.registry.api.RuleListener;
import com.wellebex.jrescloud.registry.api.ZookeeperClient;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.State;

import java.util.LinkedList;
import java.util.List;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractZookeeperRuleListener implements RuleListener
{

	private static final Logger logger = LoggerFactory.getLogger(AbstractZookeeperRuleListener.class);

	/**
	 * Has one thread, so scheduled passes run one at a time on a thread named after
	 * getThreadNamePrefix.
	 */
	private ScheduledExecutorService scheduledRuleUpdateService;

	private TreeCache treeCache;

	private CuratorFramework client;

	private String rootPath;

	/**
	 * Delay in milliseconds before a scheduled pass; init never sets it below 3000.
	 */
	private Integer retryTime;

	private RegisterConfig registerConfig;

	private AppConfig appConfig;
	/**
	 * 初始化状态为未解析配置完成.
	 */
	private volatile State state = State.STATE_FREE;

	private Lock lock = new ReentrantLock();

	/**
	 * 改变状态.
	 * @param state 状态
	 */
	protected void changeState(State state)
	{
		lock.lock();
		try
		{
			this.state = state;
		} finally
		{
			lock.unlock();
		}
	}

	/**
	 * 解析过程已开始.
	 */
	protected void markAsStart()
	{
		// Called at the start of resolveRule whatever the current state, so a pass started
		// directly also counts as RUNNING.
		changeState(State.STATE_RUNNING);
	}

	/**
	 * 解析过程已结束.
	 */
	protected void markAsEnd()
	{
		// The state is read under the lock. If a change arrived during the pass (QUEUING),
		// another pass is scheduled after retryTime instead of returning to FREE.
		lock.lock();
		try
		{
			if (state == State.STATE_RUNNING)
			{
				changeState(State.STATE_FREE);
			}
			else if (state == State.STATE_QUEUING)
			{
				changeState(State.STATE_WAITING);
				scheduledRuleUpdateService.schedule(new RuleUpdateTask(), retryTime, TimeUnit.MILLISECONDS);
			}
		} finally
		{
			lock.unlock();
		}
	}

	/**
	 * 获取子节点列表.
	 * @return 子节点列表
	 */
	protected List<String> getChild()
	{
		// Lists the children of rootPath itself.
		return getChild(null);
	}

	/**
	 * 获取子节点列表.
	 * @param relativePath 相对rootPath的路径
	 * @return 子节点列表
	 */
	protected List<String> getChild(String relativePath)
	{
		List<String> paths = new LinkedList<>();
		try
		{
			// A blank relativePath means rootPath; with rootPath "/rules" and relativePath " a ",
			// the path is "/rules/a".
			String path = StringUtils.isEmpty(relativePath) ? rootPath : rootPath + "/" + relativePath.trim();
			// On any failure the empty list above is returned, never null, so callers can iterate
			// without a check.
			paths = client.getChildren().forPath(path);
		}
		catch (Exception e)
		{
			logger.warn("[{}] Failed to get child node under path:{}. No rules configured yet!", getThreadNamePrefix(), rootPath);
		}
		return paths;
	}

	/**
	 * 获取某路径下的json数据
	 * @param childPath 路径
	 * @return Json对象
	 */
	protected JsonNode getJsonData(String childPath)
	{
		// Builds the path the same way getChild does.
		String path = StringUtils.isEmpty(childPath) ? rootPath : rootPath + "/" + childPath.trim();
		try
		{
			byte[] res = client.getData().forPath(path);
			return JsonUtils.getObjectMapper().readTree(res);
		}
		catch (Exception e)
		{
			logger.warn("[{}] The json format rule in path {} is incorrect! {}", getThreadNamePrefix(), path, e.getMessage());
			// A missing node or bad JSON gives null rather than an exception, so callers must
			// check for null.
			return null;
		}
	}

	/**
	 * 初始化钩子（子类实现）.
	 */
	protected abstract void initHook();

	/**
	 * Scheduled by the listener and markAsEnd. It logs anything resolveRule lets through instead
	 * of letting it end the task silently.
	 */
	protected class RuleUpdateTask implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				resolveRule();
			}
			catch (Exception e)
			{
				logger.error("[{}] Failure of parsing rule at path: {}. Pls check the configured rules under this path!",
						getThreadNamePrefix(), rootPath, e);
			}
		}
	}

	@Override
	public boolean init(RegisterConfig registerConfig, AppConfig appConfig, ZookeeperClient client)
	{
		// Missing configuration makes init fail. The unsupported-client, disabled and empty-root
		// cases below return true and leave the listener inactive.
		if(null == registerConfig || null == appConfig || null == registerConfig.getProperties())
		{
			return false;
		}
		Object clientInstance = client.getClientInstance();
		if (null == clientInstance || !(clientInstance instanceof CuratorFramework))
		{
			logger.warn("Not supported register client instance for rule listener. Current register instance : {}", null == clientInstance ? "null" : clientInstance.getClass());
			return true;
		}
		this.registerConfig = registerConfig;
		this.appConfig = appConfig;

		if(!isEnabled())
		{
			return true;
		}

		rootPath = getRootPath();
		if (StringUtils.isEmpty(rootPath))
		{
			logger.warn("Can not register rule listener! Pls ensure the rootPath is not empty!");
			return true;
		}
		try
		{
			// With getRetryTime() of 1000 the delay is 3000; with 5000 it stays 5000.
			retryTime = getRetryTime() >= 3000 ? getRetryTime() : 3000;
			this.client = (CuratorFramework) clientInstance;
			ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(getThreadNamePrefix()).build();
			scheduledRuleUpdateService = new ScheduledThreadPoolExecutor(1, namedThreadFactory);

			treeCache = new TreeCache(this.client, rootPath);

			logger.info("[{}] {} client info: root path [{}]", getThreadNamePrefix(), getThreadNamePrefix(), rootPath);

			// Runs after the client, scheduler and TreeCache are set, but before the client and
			// cache are started and before the first pass.
			initHook();

			start();
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage());
			return false;
		}
		return true;
	}

	private void start() throws Exception
	{
		// The client may be shared and already started, so it is started only if needed.
		if (client.getState() != CuratorFrameworkState.STARTED)
		{
			client.start();
		}
		treeCache.start();

		try
		{
			// The first pass is synchronous, so the cache is filled before init returns. A failure
			// here is only logged.
			resolveRule();
		}
		catch (Exception e)
		{
			logger.error("[{}] Failed to resolve rule at path: {}. Pls check the configured rules under this path!", getThreadNamePrefix(), rootPath);
		}
		// The listener is added only after the first pass. WAITING and QUEUING ignore further
		// events, because a pass is already pending.
		treeCache.getListenable().addListener(new TreeCacheListener()
		{
			@Override
			public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception
			{
				lock.lock();
				try
				{
					switch (state)
					{
						case STATE_FREE:
							changeState(State.STATE_WAITING);
							scheduledRuleUpdateService.schedule(new RuleUpdateTask(), retryTime, TimeUnit.MILLISECONDS);
							break;
						case STATE_RUNNING:
							changeState(State.STATE_QUEUING);
							break;
						default:
							break;
					}
				} finally
				{
					lock.unlock();
				}
			}
		});
	}

	@Override
	public void resolveRule()
	{
		markAsStart();

		logger.debug("[{}] Start to load {} configuration information.", getThreadNamePrefix(), getThreadNamePrefix());
		try
		{
			readAndUpdateLocalCache();
		}
		catch (Exception e)
		{
			logger.error("[{}] An unexpected exception occurred! ", getThreadNamePrefix(), e);
		}
		finally
		{
			// Because this is in finally, a failed read still leaves RUNNING and may schedule the
			// queued pass.
			markAsEnd();
		}
	}

	/**
	 * 读取配置并更新缓存
	 */
	protected abstract void readAndUpdateLocalCache() throws Exception;

	/**
	 * 日志头（子类实现）
	 * @return 日志头
	 */
	protected abstract String getThreadNamePrefix();

	/**
	 * 是否生效（子类实现）
	 * @return 是否生效
	 */
	protected abstract boolean isEnabled();

	/**
	 * 获取根路径（子类实现）
	 * @return 根路径
	 */
	protected abstract String getRootPath();

	/**
	 * 获取重试时间（子类实现）
	 * @return 重试时间
	 */
	protected abstract Integer getRetryTime();

	public RegisterConfig getRegisterConfig()
	{
		return registerConfig;
	}

	public void setRegisterConfig(RegisterConfig registerConfig)
	{
		this.registerConfig = registerConfig;
	}

	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	public void setAppConfig(AppConfig appConfig)
	{
		this.appConfig = appConfig;
	}
}
