/*
 * Builds sharded caches from properties under hs.cache.sharding. and keeps them in a static
 * registry keyed by instance name. Keys are grouped by the text before their first dot. For each
 * new group, nodeList is validated and split into an index-to-node map. That map is paired with a
 * RuleAlgorithm built from the configured ruleAlgorithm class, or from PartitionByMurmurHash when
 * none is set. getCache(name) returns the cache as built at load. getCache(name, ruleAlgorithm)
 * installs a caller's algorithm into that same object once per name and records the name in a
 * second map.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.RuleAlgorithm;
import com.wellebex.jrescloud.cache.core.sharding.HSShardingCache;
import com.wellebex.jrescloud.cache.core.sharding.HSShardingCheckUtils;
import com.wellebex.jrescloud.cache.core.sharding.PartitionByMurmurHash;
import com.wellebex.jrescloud.cache.util.PropertyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 分片 cache,数据缓存到哪段服务器由分片算法管理
 */
public class HSShardingCacheUtils implements EnvironmentAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(HSShardingCacheUtils.class);
    /**
     * Filled only by setEnvironment. Its values are the same objects that getCache(name,
     * ruleAlgorithm) later rewires.
     */
    private static Map<String, HSShardingCache> cacheMap = new HashMap<>();
    /**
     * Holds the names whose cache has received a caller's algorithm. Being present means the swap
     * is done and will not be repeated.
     */
    private static Map<String, HSShardingCache> cacheRuleAlgorithmMap = new ConcurrentHashMap<>();

    public static final Pattern KEY_SPLIT_PATTERN = Pattern.compile("\\s*[.]+\\s*");

    /**
     * The whole value may contain only commas, ASCII letters, digits or characters U+4E00 to
     * U+9FA5. Spaces fail, so "node1, node2" is rejected. Leading or doubled commas fail too.
     */
    public static final Pattern NODE_LIST_SPLIT_COMMA = Pattern.compile("^[\\u4E00-\\u9FA5A-Za-z0-9]+(,[\\u4E00-\\u9FA5A-Za-z0-9]+)*,?$");
    /**
     * Matches unless the value ends with a comma.
     */
    public static final Pattern NODE_LIST_LAST_NOT_COMMA = Pattern.compile("^((?!\\,$).)*$");

    //默认分片规则
    private static final String DEFAULT_RULE_ALGORITHM = PartitionByMurmurHash.class.getName();

    @Override
    public void setEnvironment(Environment environment) {
        synchronized (cacheMap) {
            PropertyParser propertyResolver = new PropertyParser(environment, "hs.cache.sharding.");
            Map<String, Object> map = propertyResolver.getAllProperties();
            // A list with a contains check builds each name once and keeps the order in which the
            // property map first yields it.
            List<String> cachePrefixes = new ArrayList<>();      //获取分片配置前缀，如：A.nodeList为A
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (!StringUtils.isEmpty(key)) {
                        String name = KEY_SPLIT_PATTERN.split(key)[0];
                        if (!cachePrefixes.contains(name)) {
                            cachePrefixes.add(name);
                        }
                    }
                }
            }

            for (String cachePrefix : cachePrefixes) {
                if (!cacheMap.containsKey(cachePrefix)) {
                    // 每个实例单独读取配置
                    Map<String, Object> subMap = new PropertyParser(environment, "hs.cache.sharding." + cachePrefix + ".").getAllProperties();
                    Map<String, String> config = new HashMap<>();
                    if (subMap != null) {
                        for (Map.Entry<String, Object> entry : subMap.entrySet()) {
                            config.put(entry.getKey(), entry.getValue().toString());
                        }
                    }
                    // Validation throws before this name is registered. Names built earlier stay
                    // in cacheMap, and later ones are not built.
                    String nodeList = config.get("nodeList");
                    nodeListNotEmpty(nodeList);
                    String ruleAlgorithm = config.get("ruleAlgorithm");
                    HSShardingCache hsm = null;
                    if (StringUtils.isEmpty(ruleAlgorithm)) {
                        // Taken when ruleAlgorithm is null or empty.
                        hsm = getHSRedisShardingCache(cachePrefix, nodeList, DEFAULT_RULE_ALGORITHM);
                    } else {
                        //ruleAlgorithm不为空，使用配置的分区规则
                        hsm = getHSRedisShardingCache(cachePrefix, nodeList, ruleAlgorithm);
                    }
                    cacheMap.put(cachePrefix, hsm);
                }
            }
        }
    }


    public static HSCache getCache(String name) {
        return cacheMap.get(name);
    }

    /**
     * 自定义分片规则
     */
    public static HSCache getCache(String name, RuleAlgorithm ruleAlgorithm) {
        // Only the first call for a name installs ruleAlgorithm, into the cache, its counter and
        // its collection cache. Later calls return that cache and do not install the new argument.
        // The object is shared with cacheMap, so getCache(name) also uses the new algorithm
        // afterwards.
        HSShardingCheckUtils.checkNameAndRuleAlgorithm(name, ruleAlgorithm);
        //cacheRuleAlgorithmMap中 name的规则算法已实例化好了
        if (cacheRuleAlgorithmMap.containsKey(name)) {
            return cacheRuleAlgorithmMap.get(name);
        } else {
            synchronized (cacheRuleAlgorithmMap) {
                // This check is repeated inside the lock because two threads may both miss the
                // first one. Without it, both would initialise and install algorithms.
                if (!cacheRuleAlgorithmMap.containsKey(name)) {
                    HSShardingCache hsShardingCache = cacheMap.get(name);
                    // An unknown name gives null, as getCache(name) does.
                    if (hsShardingCache == null) {
                        return null;
                    }
                    // init gets the node count, for example 3 for nodeList a,b,c, the same count
                    // the startup algorithm received.
                    ruleAlgorithm.init(hsShardingCache.getRedisHashMap().size());
                    hsShardingCache.setRuleAlgorithm(ruleAlgorithm);
                    hsShardingCache.getCounter().setRuleAlgorithm(ruleAlgorithm);
                    hsShardingCache.getCollectionCache().setRuleAlgorithm(ruleAlgorithm);
                    cacheRuleAlgorithmMap.put(name, hsShardingCache);
                    return hsShardingCache;
                }
                return cacheRuleAlgorithmMap.get(name);
            }
        }
    }

    /**
     * Creates the named class through its no-argument constructor and passes the node count to
     * init. A missing class, a class that is not a RuleAlgorithm, or a failing init is logged and
     * rethrown as RuntimeException, which stops the load.
     */
    public HSShardingCache getHSRedisShardingCache(String name, String nodeList, String ruleAlgorithmClass) {
        Map<Integer, String> redisHashMap = getRedisHashMap(nodeList);
        RuleAlgorithm ruleAlgorithm = null;
        try {
            ruleAlgorithm = (RuleAlgorithm) Class.forName(ruleAlgorithmClass).newInstance();
            ruleAlgorithm.init(redisHashMap.size());
        } catch (Exception e) {
            LOGGER.error("分片规则类实例化错误", e);
            throw new RuntimeException("分片规则类实例化错误", e);
        }
        return new HSShardingCache(name, ruleAlgorithm, redisHashMap);
    }

    /**
     * Unlike the three-argument form, this creates no RuleAlgorithm and passes none to the
     * HSShardingCache constructor.
     */
    public HSShardingCache getHSRedisShardingCache(String name, String nodeList) {
        Map<Integer, String> redisHashMap = getRedisHashMap(nodeList);
        return new HSShardingCache(name, redisHashMap);
    }

    /**
     * 获取redis节点信息
     *
     * @param nodeList 逗号分隔的节点名，如node1,node2
     * @return 整数与节点名称的map
     */
    public Map<Integer, String> getRedisHashMap(String nodeList) {
        LOGGER.info("redis分片nodeList为{}", nodeList);
        // Index i maps to the i-th name, so "node1,node2" gives {0=node1, 1=node2}. String.split
        // drops trailing empty pieces, so a value made only of commas yields no entries and fails
        // the size check below.
        String[] nodes = nodeList.split(",");
        Map<Integer, String> redisHashMap = new HashMap<>(16);
        for (int i = 0; i < nodes.length; i++) {
            redisHashMap.put(i, nodes[i]);
            LOGGER.info("redis分片第{}个节点名称为{}", i, nodes[i]);
        }
        if (redisHashMap.size() == 0) {
            RuntimeException runtimeException = new RuntimeException("请检查redis分片配置文件");
            LOGGER.error("HSShardingCacheUtils初始化失败", runtimeException);
            throw runtimeException;
        }
        return redisHashMap;
    }

    /**
     * 校验节点信息
     */
    public void nodeListNotEmpty(String nodeList) {
        // Spring's StringUtils.isEmpty treats both null and "" as empty.
        if (StringUtils.isEmpty(nodeList)) {
            RuntimeException runtimeException = new RuntimeException("nodeList为空，请检查redis分片配置文件中的nodeList配置");
            LOGGER.error("HSShardingCacheUtils初始化失败", runtimeException);
            throw runtimeException;
        }
        // The first pattern still accepts one trailing comma. So "a,b," passes it and is rejected
        // only by the second check.
        nodeListSplitComma(nodeList);
        nodeListLastNotComma(nodeList);
    }

    /**
     * nodeList只有汉字、字母、数字、英文逗号的校验
     */
    public void nodeListSplitComma(String nodeList) {
        Matcher m = NODE_LIST_SPLIT_COMMA.matcher(nodeList);
        // With ^ and $ anchors, find succeeds only when the whole value matches.
        if (!m.find()) {
            RuntimeException runtimeException = new RuntimeException("包含非法字符，nodeList只能字母、数字、英文逗号");
            LOGGER.error("nodeList只能字母、数字、英文逗号,配置文件中的值为{}", nodeList, runtimeException);
            throw runtimeException;
        }
    }

    /**
     * nodeList不能以逗号结尾的校验
     */
    public void nodeListLastNotComma(String nodeList) {
        Matcher m = NODE_LIST_LAST_NOT_COMMA.matcher(nodeList);
        // Only a final comma fails here. Doubled commas such as "a,,b" were already rejected by
        // the previous check.
        if (!m.find()) {
            RuntimeException runtimeException = new RuntimeException("nodeList不能以逗号结尾");
            LOGGER.error("nodeList不能以逗号结尾,配置文件中的值为{}", nodeList, runtimeException);
            throw runtimeException;
        }
    }



}
