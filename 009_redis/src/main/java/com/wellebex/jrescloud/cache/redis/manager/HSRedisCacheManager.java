/*
 * Builds named Redis-backed caches, each paired with its own small Ehcache heap cache, and reports
 * Redis server statistics as JSON. getCache reads the string config map, picks multi-write,
 * single-node, sentinel or cluster wiring from "mode", and builds Jedis connection factories
 * through fillConfigInfo and fillCommonInfo, using the address parsing helpers. Built caches are
 * kept per name in cacheMap, which is also the lock for getCache and close. The first template any
 * cache creates becomes monitorRedisTemplate, and monitor uses it to run INFO and regroup the
 * output per node. The hit and miss maps carry counts from one monitor call to the next. The
 * config map must be supplied through the map constructor before any cache is built, since every
 * lookup reads it.
 */
package com.wellebex.jrescloud.cache.redis.manager;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.constant.MonitorType;
import com.wellebex.jrescloud.cache.constant.RunTimeInfo;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.exception.LackConfigItemException;
import com.wellebex.jrescloud.cache.proxy.TraceLogCglibProxy;
import com.wellebex.jrescloud.cache.redis.HSRedisCache;
import com.wellebex.jrescloud.cache.util.ConfigItemChecker;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisDataException;

public class HSRedisCacheManager implements HSCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HSRedisCacheManager.class);

    /**
     * Raw settings keyed by item name; every getter treats a missing or empty value as unset and
     * falls back to its default.
     */
    private Map<String, String>  config;

    /**
     * One cache per name, filled lazily by getCache; the map itself is the monitor that getCache
     * and close synchronize on.
     */
    private Map<String, HSCache> cacheMap      = new HashMap<>(16);

    /**
     * Every Ehcache manager created by getCache, so close can shut them all down.
     */
    private List<CacheManager>   cacheManagers = new ArrayList<>();

    /**
     * Set once by whichever cache is built first and read by monitor without taking the cacheMap
     * lock, hence volatile.
     */
    private volatile RedisTemplate<?, ?>  monitorRedisTemplate;

    /**
     * Per-node keyspace hit count, keyed by "ip:port": the absolute value on first sight, then the
     * growth since the previous monitor call.
     */
    private Map<String, Long>    hits          = new HashMap<>(16);

    /**
     * Per-node keyspace miss count with the same first-call and later-call rules as hits.
     */
    private Map<String, Long>    misses        = new HashMap<>(16);

    /**
     * Raw keyspace_hits value seen on the previous monitor call for each node, used to turn the
     * next reading into a difference.
     */
    private Map<String, Long>    lastHits      = new HashMap<>(16);

    /**
     * Raw keyspace_misses value from the previous monitor call per node.
     */
    private Map<String, Long>    lastMisses    = new HashMap<>(16);

    public HSRedisCacheManager() {
    }

    public HSRedisCacheManager(Map<String, String> config) {
        this.config = config;
    }

    @Override
    public void close() throws IOException {
        // Closes every built cache first and then every Ehcache manager, and clears the manager
        // list so a second close does not close them again.
        synchronized (cacheMap) {
            for (String name : cacheMap.keySet()) {
                cacheMap.get(name).close();
            }
            for (CacheManager cacheManager : cacheManagers) {
                cacheManager.close();
            }
            cacheManagers.clear();
        }
    }

    @Override
    public HSCache getCache() {
        // The no-argument form always resolves the cache named "arescloud"; monitor relies on it
        // to get a template.
        return getCache("arescloud");
    }

    @Override
    public HSCache getCache(String name) {
        // The whole build runs under the lock, so concurrent callers asking for the same new name
        // get one instance. Each miss builds fresh connection factories.
        synchronized (cacheMap) {
            HSCache cache = cacheMap.get(name);
            if (cache != null) {
                return cache;
            }
            // Each cache gets its own Ehcache manager holding one "localCache" limited to localMem
            // heap entries (default 100), with entries living localExpire seconds (default 3)
            // after they are written.
            CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache("localCache", CacheConfigurationBuilder.newCacheConfigurationBuilder(Object.class, Object.class,
                        ResourcePoolsBuilder.newResourcePoolsBuilder().heap(getLongConfig("localMem", 100L), EntryUnit.ENTRIES))
                    .withExpiry(Expirations.timeToLiveExpiration(Duration.of(getIntConfig("localExpire", 3), TimeUnit.SECONDS)))
                    .build())
                .build(true);
            // Registered before any Redis wiring, so close still shuts this manager even if the
            // wiring below throws.
            cacheManagers.add(cacheManager);
            Cache<Object, Object> localCache = cacheManager.getCache("localCache", Object.class, Object.class);

            // One pool configuration is shared by every factory of this cache: maxIdle defaults to
            // 30 and maxTotal to 100.
            JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            jedisPoolConfig.setMaxIdle(getIntConfig("maxIdle", 30));
            jedisPoolConfig.setMaxTotal(getIntConfig("maxTotal", 100));
            JedisConnectionFactory jedisConnectionFactory=null;
            HSRedisCache hsRedisCache=null;
            String mode = getStrConfig("mode", "standalone");
            // "multi" creates one template per address. "standalone" (or "sentinel") uses sentinel
            // when masterName is set and a single node otherwise. Any other value is treated as cluster. Matching
            // ignores case, and an empty mode means standalone.
            if ("multi".equalsIgnoreCase(mode)) {
                // Addresses come from a HashSet, so duplicates collapse to one template and slot
                // order follows hash iteration, not the order written in the config.
                Set<String> addresses = splitAddress(config.get("address"));
                // Sized to the number of distinct addresses; slot i is filled only for entries
                // that pass isHostWithPort.
                RedisTemplate<?, ?> redisTemplates[] = new RedisTemplate[addresses.size()];
                int i = 0;
                for (String addr : addresses) {
                    if (isHostWithPort(addr)) {
                        JedisConnectionFactory connectionFactory = fillConfigInfo(new JedisConnectionFactory(), addr, jedisPoolConfig);
                        redisTemplates[i++] = createRedisTemplate(connectionFactory);
                    } else {
                        LackConfigItemException.lackConfigItem("IP地址及端口配置错误，错误项 " + addr);
                    }
                }
                // 监控模块需要，固定使用一个，注意，在多写模式下，没有 redisTemplate
                if (monitorRedisTemplate == null) {
                    // Takes whichever template landed in slot 0, which is not necessarily the
                    // first configured address.
                    monitorRedisTemplate = redisTemplates[0];
                }

                if (ConfigInfo.traceEnabled()) {
                    // The parameter types select the HSRedisCache constructor that takes an array
                    // of templates.
                    Class<?>[] paramsClass = {String.class, redisTemplates.getClass(), Cache.class, String.class};
                    Object[] params = {name, redisTemplates, localCache, mode};
                    hsRedisCache = (HSRedisCache) TraceLogCglibProxy.getProxyObject(HSRedisCache.class, paramsClass, params);
                } else {
                    hsRedisCache = new HSRedisCache(name, redisTemplates, localCache, mode);
                }
                // 多写模式验证所有节点可写性
                try {
                    // Writes a throwaway random key through every node so a node that refuses
                    // writes fails while the cache is being built rather than on first use.
                    hsRedisCache.put(UUID.randomUUID().toString(), 1, 1L);
                } catch (RuntimeException e) {
                    // Clears the monitor template only if it came from this cache, leaving one set
                    // by an earlier cache alone.
                    if (monitorRedisTemplate == redisTemplates[0]) {
                        monitorRedisTemplate = null;
                    }
                    // Destroys every factory built for this attempt so its pools are released; the
                    // cache is never stored in cacheMap.
                    for (RedisTemplate<?, ?> template : redisTemplates) {
                        if (template != null) {
                            ((JedisConnectionFactory) template.getConnectionFactory()).destroy();
                        }
                    }
                    // Non-Jedis runtime errors propagate unchanged; only a Redis data error is
                    // wrapped in BaseCacheException with its message.
                    if (!(e instanceof JedisDataException)) {
                        throw e;
                    }
                    throw new BaseCacheException("多写模式写入失败，请确认是否所有节点都支持写入, " + e.getMessage());
                }
            } else if ("standalone".equalsIgnoreCase(mode) || "sentinel".equalsIgnoreCase(mode)) {
                // A non-empty masterName switches to sentinel wiring regardless of whether the
                // mode said standalone or sentinel.
                String masterName = config.get("masterName");
                if (StringUtils.isNotEmpty(masterName)) {
                    // Sentinel nodes come from "address" when it is set, otherwise from
                    // "sentinelAddress".
                    List<RedisNode> redisNodes = parseToRedisNodes(sentinelAddress());
                    RedisSentinelConfiguration sentinelConfig = new RedisSentinelConfiguration();
                    sentinelConfig.setSentinels(redisNodes);
                    sentinelConfig.setMaster(masterName);
                    jedisConnectionFactory = new JedisConnectionFactory(sentinelConfig);

                    // Called after the sentinel settings are in place, because fillCommonInfo ends
                    // with afterPropertiesSet and the factory is initialised from what is set at
                    // that point.
                    fillCommonInfo(jedisConnectionFactory, jedisPoolConfig);
                } else {
                    // Uses the first host:port in "address"; when address is empty it falls back
                    // to the separate hostName and port items.
                    jedisConnectionFactory = fillConfigInfo(new JedisConnectionFactory(), config.get("address"), jedisPoolConfig);
                }
            } else {
                // Cluster seed nodes; maxRedirects defaults to 3.
                List<RedisNode> redisNodes = parseToRedisNodes(config.get("address"));
                RedisClusterConfiguration redisClusterConfiguration = new RedisClusterConfiguration();
                redisClusterConfiguration.setClusterNodes(redisNodes);
                redisClusterConfiguration.setMaxRedirects(getIntConfig("maxRedirects", 3));

                // The pool configuration is passed here and set again inside fillCommonInfo.
                jedisConnectionFactory = new JedisConnectionFactory(redisClusterConfiguration, jedisPoolConfig);

                fillCommonInfo(jedisConnectionFactory, jedisPoolConfig);
            }

            // In multi mode hsRedisCache was already built above, so only the single-template
            // modes get a template here.
            if (!"multi".equalsIgnoreCase(mode)) {
                RedisTemplate<?, ?> redisTemplate = createRedisTemplate(jedisConnectionFactory);
                // 监控模块需要，固定使用一个
                if (monitorRedisTemplate == null) {
                    monitorRedisTemplate = redisTemplate;
                }

                if (ConfigInfo.traceEnabled()) {
                    // The parameter types select the HSRedisCache constructor that takes one
                    // template.
                    Class<?>[] paramsClass = {String.class, RedisTemplate.class, Cache.class, String.class};
                    Object[] params = {name, redisTemplate, localCache, mode};
                    hsRedisCache = (HSRedisCache) TraceLogCglibProxy.getProxyObject(HSRedisCache.class, paramsClass, params);
                } else {
                    hsRedisCache = new HSRedisCache(name, redisTemplate, localCache, mode);
                }
            }
            // Stored only after construction succeeded, so a failed build leaves no entry and the
            // next call retries.
            cacheMap.put(name, hsRedisCache);
            return cacheMap.get(name);
        }
    }

    /**
     * afterPropertiesSet initialises the template with its default serializers; the template is
     * created raw, so its key and value types are unchecked.
     */
    private RedisTemplate createRedisTemplate(JedisConnectionFactory connectionFactory) {
        RedisTemplate redisTemplate = new RedisTemplate();
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    /**
     * Returns null when neither item is set, and splitAddress then rejects it.
     */
    private String sentinelAddress() {
        String address = config.get("address");
        if (StringUtils.isEmpty(address)) {
            address = config.get("sentinelAddress");
        }
        return address;
    }

    /**
     * Each comma-separated entry becomes one node; an entry without a port is passed to
     * lackConfigItem with its text.
     */
    private List<RedisNode> parseToRedisNodes(String address) {
        Set<String> addresses = splitAddress(address);
        List<RedisNode> redisNodes = new ArrayList<>();
        for (String sen : addresses) {
            if (isHostWithPort(sen)) {
                redisNodes.add(new RedisNode(parseHost(sen), parsePort(sen)));
            } else {
                LackConfigItemException.lackConfigItem("IP地址及端口配置错误，错误项 " + sen);
            }
        }
        return redisNodes;
    }

    /**
     * ConfigItemChecker.checkStr rejects a missing address before splitting. Entries are not
     * trimmed, so "a:1, b:2" yields the host " b".
     */
    private Set<String> splitAddress(String address) {
        ConfigItemChecker.checkStr(address, "缺少 address 配置项");

        Set<String> addresses = new HashSet<>();
        addresses.addAll(Arrays.asList(address.split(",")));
        return addresses;
    }

    /**
     * Host and port come from the address string when one is given. Otherwise "port" is parsed
     * directly, so a missing port item raises NumberFormatException.
     */
    private JedisConnectionFactory fillConfigInfo(JedisConnectionFactory connectionFactory, String address, JedisPoolConfig jedisPoolConfig) {
        if (StringUtils.isNotEmpty(address)) {
            connectionFactory.setHostName(parseHost(address));
            connectionFactory.setPort(parsePort(address));
        } else {
            connectionFactory.setHostName(config.get("hostName"));
            connectionFactory.setPort(Integer.parseInt(config.get("port")));
        }

        fillCommonInfo(connectionFactory, jedisPoolConfig);
        return connectionFactory;
    }

    private void fillCommonInfo(JedisConnectionFactory connectionFactory, JedisPoolConfig jedisPoolConfig) {
        // Database index defaults to 0.
        connectionFactory.setDatabase(getIntConfig("dbIndex", 0));

        String password = config.get("password");
        if (StringUtils.isNotEmpty(password)) {
            connectionFactory.setPassword(password);
        }

        // A timeout of 0 or less, including the default, leaves the factory's own timeout in
        // place.
        int timeout = getIntConfig("timeout", 0);
        if (timeout > 0) {
            connectionFactory.setTimeout(timeout);
        }
        connectionFactory.setPoolConfig(jedisPoolConfig);

        // Must stay last: the factory builds its pool from the settings present when
        // afterPropertiesSet runs.
        connectionFactory.afterPropertiesSet();
    }

    private String getStrConfig(String item, String defVal) {
        // An empty value counts as unset, so a mode of "" becomes "standalone".
        return StringUtils.isNotEmpty(config.get(item)) ? config.get(item) : defVal;
    }

    private long getLongConfig(String configName, long defVal) {
        return getConfig(configName, defVal, configName + " 配置项必须为整数", config -> Long.parseLong(config));
    }

    private int getIntConfig(String configName, int defVal) {
        return getConfig(configName, defVal, configName + " 配置项必须为整数", config -> Integer.parseInt(config));
    }

    /**
     * Empty values return the default; otherwise ConfigItemChecker.checkNumber validates the text
     * with the caller's message before parsing. For example, localMem "500" yields 500L and ""
     * yields 100L.
     */
    private <T> T getConfig(String item, T defVal, String msg, Function<String, T> apply) {
        String itemStr = config.get(item);
        if (StringUtils.isEmpty(itemStr)) {
            return defVal;
        }
        ConfigItemChecker.checkNumber(itemStr, msg);
        return apply.apply(itemStr);
    }

    /**
     * Builds the default cache first if no template exists yet, so there is a connection to query.
     * Any failure, including an unknown node layout in the extracts, is logged and returned as
     * null.
     */
    public JSONObject monitor(MonitorType type) {
        try {
            if (monitorRedisTemplate == null) {
                getCache();
            }
            Properties properties = monitorRedisTemplate.execute(new RedisCallback<Properties>() {
                @Override
                public Properties doInRedis(RedisConnection connection) throws DataAccessException {
                    Properties info = connection.info();
                    // A cluster connection keys each line by its node (ip:port.key), which the
                    // CONFIG and RUNTIMESTATUS extracts read; a single node's lines get the same key.
                    if (type != MonitorType.ALL && connection.getNativeConnection() instanceof Jedis) {
                        Socket socket = ((Jedis) connection.getNativeConnection()).getClient().getSocket();
                        String node = socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + ".";
                        Properties nodeInfo = new Properties();
                        info.forEach((key, value) -> nodeInfo.put(node + key, value));
                        return nodeInfo;
                    }
                    return info;
                }
            });

            JSONObject monitorData;
            // CONFIG and RUNTIMESTATUS reshape the node-prefixed keys, while any other type
            // returns flat INFO plus command statistics.
            switch (type) {
                case CONFIG:
                    monitorData = extractConfig(properties);
                    break;
                case RUNTIMESTATUS:
                    monitorData = extractRunTimeStatus(properties);
                    break;
                default:
                    // A second round trip fetches the Commandstats section. Its keys are written
                    // after the INFO keys, so a shared key keeps the command-stats value.
                    Properties cmdProperties = monitorRedisTemplate.execute(new RedisCallback<Properties>() {
                        @Override
                        public Properties doInRedis(RedisConnection connection) throws DataAccessException {
                            return connection.info("Commandstats");
                        }
                    });
                    monitorData = new JSONObject();
                    for (Object key : properties.keySet()) {
                        monitorData.put(key.toString(), properties.getProperty((String) key));
                    }
                    for (Object key : cmdProperties.keySet()) {
                        monitorData.put(key.toString(), cmdProperties.getProperty((String) key));
                    }
                    break;
            }
            return monitorData;
        } catch (Exception e) {
            LOGGER.error("monitor: ", e);
            return null;
        }
    }

    /**
     * Keys without a dotted IPv4 plus port prefix are skipped. Each node gets nested objects for
     * CPU, memory, replication and persistence, and the fixed fields are then filled in.
     */
    private JSONObject extractRunTimeStatus(Properties properties) {
        JSONObject runTime = new JSONObject();
        // ip:8080正则表达式
        String regEx = "([0-9]+\\.){3,3}[0-9]+\\:[0-9]+";
        Pattern p = Pattern.compile(regEx);

        // 用于监控命中情况
        boolean firstMonitor = false;
        for (Object key : properties.keySet()) {
            Matcher matcher = p.matcher(key.toString().trim());
            if (matcher.find()) {
                String node = key.toString().substring(matcher.start(), matcher.end());
                if (!runTime.containsKey(node)) {
                    runTime.put(node, new JSONObject());
                    ((JSONObject) runTime.get(node)).put(ConfigInfo.PERSONALITY, new JSONObject());
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.CPU, new JSONObject());
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.MEMORY, new JSONObject());
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.REPLICATION, new JSONObject());
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.PERSISTENCE, new JSONObject());
                }

                if (key.toString().contains("connected_clients")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.PERSONALITY)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
                if (key.toString().contains("rdb_changes_since_last_save") || key.toString().contains("rdb_bgsave_in_progress") || key.toString().contains("rdb_last_bgsave_time_sec")|| key.toString().contains("rdb_current_bgsave_time_sec")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.PERSISTENCE)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
                if (key.toString().contains("aof_rewrite_in_progress") || key.toString().contains("aof_last_rewrite_time_sec") || key.toString().contains("aof_current_rewrite_time_sec") || key.toString().contains("aof_current_size")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.PERSISTENCE)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
                // Substring match, so every INFO field with "cpu" in its name, such as
                // used_cpu_sys, lands in the CPU group.
                if (key.toString().contains("cpu")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.CPU)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
                // endsWith keeps only these three figures, so "used_memory_human" and
                // "used_memory_peak_human" are left out.
                if (key.toString().endsWith("used_memory") || key.toString().endsWith("used_memory_rss") || key.toString().endsWith("used_memory_peak")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.MEMORY)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
                if (key.toString().contains("uptime_in_seconds")) {
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.UPTIME, properties.get(key));
                }
                // Any key containing "ops" writes OPS. When several match, the value from the key
                // visited last in the Properties iteration remains.
                if (key.toString().contains("ops")) {
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.OPS, properties.get(key));
                }
                // Only database 0 is reported; its "keys=..,expires=.." line is split by
                // extractKeyInfo.
                if (key.toString().endsWith("db0")) {
                    ((JSONObject) runTime.get(node)).put(RunTimeInfo.KEY, extractKeyInfo(properties.get(key).toString()));
                }
                // A node with no earlier hits entry marks this whole call as the first one, which
                // forces every node's ratio to 0.0 below.
                if (key.toString().contains("keyspace_hits")) {
                    if (hits.get(node) == null) {
                        firstMonitor = true;
                    }
                    // On the first sighting of a node this stores the absolute keyspace_hits
                    // count; on later calls it stores the current count minus the count seen on
                    // the previous call. For example, 100 on the first call stores 100, then 150 on the next
                    // call stores 50.
                    long curHits = Long.parseLong(properties.get(key).toString());
                    Long prevHits = lastHits.put(node, curHits);
                    hits.put(node, prevHits == null ? curHits : curHits - prevHits);
                }
                if (key.toString().contains("keyspace_misses")) {
                    if (misses.get(node) == null) {
                        firstMonitor = true;
                    }
                    long curMisses = Long.parseLong(properties.get(key).toString());
                    Long prevMisses = lastMisses.put(node, curMisses);
                    misses.put(node, prevMisses == null ? curMisses : curMisses - prevMisses);
                }
                // 复制
                if (matcher.replaceAll("").replace(".", "").trim().matches("slave\\d+")) {
                    // slave0:ip=172.16.10.80,port=1000,state=online,offset=242,lag=0
                    JSONObject slave = new JSONObject();
                    // Splits "ip=..,port=..,state=..,offset=..,lag=.." into a field map. A part
                    // without "=" raises an index error, which monitor catches.
                    for (String str : properties.getProperty(key.toString()).split(",")) {
                        slave.put(str.split("=")[0], str.split("=")[1]);
                    }
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.REPLICATION)).put(matcher.replaceAll("").replace(".", "").trim(), slave);
                }
                if (key.toString().contains("master_repl_offset")) {
                    ((JSONObject) ((JSONObject) runTime.get(node)).get(RunTimeInfo.REPLICATION)).put("master_repl_offset", properties.get(key));
                }
            }
        }
        // Ratio is hits over hits plus misses, as a percentage. For example, 50 new hits and 10
        // new misses give 50 * 100.0 / 60 ≈ 83.33, and zero activity reports 0.0.
        for (String key : runTime.keySet()) {
            double ratio = 0.0;
            if (hits.get(key) + misses.get(key) != 0 && !firstMonitor) {
                ratio = hits.get(key) * 100.0 / (hits.get(key) + misses.get(key));
            }
            ((JSONObject) runTime.get(key)).put(RunTimeInfo.MEMHITS, ratio);

            // 处理复制相关
            JSONObject replica = (JSONObject) ((JSONObject) runTime.get(key)).remove(RunTimeInfo.REPLICATION);
            Object offset = replica.remove("master_repl_offset");

            JSONObject simpleReplica = new JSONObject();
            for (String json : replica.keySet()) {
                JSONObject slave = (JSONObject) replica.get(json);

                JSONObject simpleSlave = new JSONObject();
                simpleSlave.put("state", slave.get("state"));
                simpleSlave.put("lag", slave.get("lag"));
                // Lag in bytes of replication offset. For example, a master offset of 1000 and a
                // replica offset of 242 give 758.
                simpleSlave.put("masterReplOffset", Long.parseLong(offset.toString()) - Long.parseLong(slave.get("offset").toString()));
                simpleReplica.put(slave.get("ip") + ":" + slave.get("port"), simpleSlave);
            }
            ((JSONObject) runTime.get(key)).put(RunTimeInfo.REPLICATION, simpleReplica);
        }
        return runTime;
    }

    /**
     * Turns "keys=53,expires=0,avg_ttl=0" into {keys:"53", expires:"0", avg_ttl:"0"} with string
     * values. On a malformed item, pairs parsed before it are kept and the error is only logged.
     */
    private JSONObject extractKeyInfo(String keyInfo) {
        JSONObject keyJson = new JSONObject();
        try {
            // db0:keys=53,expires=0,avg_ttl=0
            for (String item : keyInfo.split(",")) {
                keyJson.put(item.split("=")[0], item.split("=")[1]);
            }
        } catch (Exception e) {
            LOGGER.error("extractKeyInfo: ", e);
        }

        return keyJson;
    }

    /**
     * Groups INFO lines per node as runtime status does, but matches keys by substring. A key
     * containing "os", "port" or "mode" anywhere sets that field, and when several keys match, the
     * one iterated last wins.
     */
    private JSONObject extractConfig(Properties properties) {
        JSONObject config = new JSONObject();
        // ip:8080正则表达式
        String regEx = "([0-9]+\\.){3,3}[0-9]+\\:[0-9]+";
        Pattern p = Pattern.compile(regEx);

        for (Object key : properties.keySet()) {
            Matcher matcher = p.matcher(key.toString().trim());
            if (matcher.find()) {
                String node = key.toString().substring(matcher.start(), matcher.end());
                if (!config.containsKey(node)) {
                    config.put(node, new JSONObject());
                    ((JSONObject) config.get(node)).put(ConfigInfo.PERSONALITY, new JSONObject());
                }
                if (key.toString().contains("os")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.OS, properties.get(key));
                }
                if (key.toString().contains("redis_version")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.VERSION, properties.get(key));
                }
                if (key.toString().contains("port")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.PORT, properties.get(key));
                }
                if (key.toString().contains("role")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.ROLE, properties.get(key));
                }
                if (key.toString().contains("mode")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.MODE, properties.get(key));
                }
                if (key.toString().contains("connected_slaves")) {
                    ((JSONObject) config.get(node)).put(ConfigInfo.REPLICANUM, properties.get(key));
                }
                if (key.toString().contains("process_id") || key.toString().contains("run_id") || key.toString().contains("aof_enabled")) {
                    ((JSONObject) ((JSONObject) config.get(node)).get(ConfigInfo.PERSONALITY)).put(matcher.replaceAll("").replace(".", "").trim(), properties.get(key));
                }
            }
        }
        return config;
    }

    /**
     * For example, "host:6379" gives true and "host" gives false. For a bracketed address, the
     * last colon must come after the closing bracket, so a bracketed host with no trailing port
     * gives false.
     */
    public static boolean isHostWithPort(String address) {
        if (StringUtils.isEmpty(address)) {
            return false;
        } else {
            int lastColon = address.lastIndexOf(":");
            int lastClosingSquareBracket = address.lastIndexOf(ConfigInfo.RIGHTBRACKET);
            if (lastClosingSquareBracket == -1) {
                return address.contains(":");
            } else {
                return lastClosingSquareBracket < lastColon;
            }
        }
    }

    /**
     * Without a bracket, "host:6379" gives "host", and more than one colon is rejected as an
     * unquoted IPv6 address. With a bracket, text up to the last colon is kept, and its first and
     * last characters are stripped when it still contains the bracket.
     */
    public static String parseHost(String addressString) {
        int lastColon = addressString.lastIndexOf(":");
        String host = null;
        int lastClosingSquareBracket = addressString.lastIndexOf(ConfigInfo.RIGHTBRACKET);
        if (lastClosingSquareBracket == -1) {
            String[] parts = addressString.split(":");
            if (parts.length > 2) {
                String msg = "Address " + addressString + " seems to contain an unquoted IPv6 address. Make sure you quote IPv6 addresses like so: [2001:db8:85a3:8d3:1319:8a2e:370:7348]";
                LOGGER.error(msg);
                throw new IllegalArgumentException(msg);
            } else {
                return parts[0];
            }
        } else {
            host = lastClosingSquareBracket < lastColon ? addressString.substring(0, lastColon) : addressString;
            return host.contains(ConfigInfo.RIGHTBRACKET) ? host.substring(1, host.length() - 1) : host;
        }
    }

    /**
     * For example, "host" gives -1, "host:6379" gives 6379, "[::1]:6379" gives 6379 and "[::1]"
     * gives -1. In the bracketed case the port text is not validated first, so non-digits raise
     * NumberFormatException.
     */
    public static int parsePort(String addressString) {
        int lastColon = addressString.lastIndexOf(":");
        int lastClosingSquareBracket = addressString.lastIndexOf("]");
        if (lastClosingSquareBracket == -1) {
            String[] parts = addressString.split(":");
            if (parts.length > 2) {
                String msg = "Address " + addressString + " seems to contain an unquoted IPv6 address. Make sure you quote IPv6 addresses like so: [2001:db8:85a3:8d3:1319:8a2e:370:7348]";
                LOGGER.error(msg);
                throw new IllegalArgumentException(msg);
            } else {
                return parts.length == 2 ? parsePort(parts) : -1;
            }
        } else {
            return lastClosingSquareBracket < lastColon ? Integer.parseInt(addressString.substring(lastColon + 1)) : -1;
        }
    }

    /**
     * Validates the text after the colon with ConfigItemChecker.checkNumber, using a message that
     * includes the bad value, before parsing it.
     */
    private static int parsePort(String[] parts) {
        ConfigItemChecker.checkNumber(parts[1], "端口号格式错误 " + parts[1]);
        return Integer.parseInt(parts[1]);
    }
}
