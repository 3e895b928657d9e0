/*
 * Builds one HSCouchBaseCache per name, each with its own Couchbase cluster connection, a list of
 * bucket handles and an Ehcache heap store, all set up from the string config map. Lookups,
 * creation and close all run under a lock on the name map. close shuts the caches, then the
 * Ehcache managers, then the cluster connections. monitor reads bucket information through the
 * first bucket handle ever opened and reshapes it into config or runtime JSON keyed by node host.
 */
package com.wellebex.jrescloud.cache.couchbase.manager;

import com.alibaba.fastjson.JSONObject;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCacheManager;
import com.wellebex.jrescloud.cache.constant.ConfigInfo;
import com.wellebex.jrescloud.cache.constant.MonitorType;
import com.wellebex.jrescloud.cache.constant.RunTimeInfo;
import com.wellebex.jrescloud.cache.couchbase.HSCouchBaseCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

public class HSCouchbaseCacheManager implements HSCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(HSCouchbaseCacheManager.class);
    /**
     * Keys read are address, bucketNumber, bucketName, bucketPassword, localMem and localExpire;
     * only bucketNumber, localMem and localExpire have defaults.
     */
    private Map<String, String> config;
    private Map<String, HSCache> cacheMap = new HashMap<String, HSCache>();
    private List<CouchbaseCluster> clusters = new ArrayList<CouchbaseCluster>();
    private List<CacheManager> cacheManagers = new ArrayList<CacheManager>();
    /**
     * Set once, from the first cache built; volatile because monitor reads it without holding the
     * cacheMap lock.
     */
    private volatile Bucket monitorBucket;

    public HSCouchbaseCacheManager() {

    }

    public HSCouchbaseCacheManager(Map<String, String> config) {
        this.config = config;
    }

    public void close() throws IOException {
        synchronized (cacheMap) {
            for (String name : cacheMap.keySet()) {
                cacheMap.get(name).close();
            }
            // Caches are closed first, ahead of the Ehcache managers and clusters they were built
            // with.
            for (CacheManager cacheManager : cacheManagers) {
                cacheManager.close();
            }
            // Clearing the lists keeps a second close from closing or disconnecting them again;
            // cacheMap keeps its entries.
            cacheManagers.clear();
            for (CouchbaseCluster cluster : clusters) {
                cluster.disconnect();
            }
            clusters.clear();
        }
    }

    public HSCache getCache() {
        // This is also the cache monitor builds when no bucket has been opened yet.
        return getCache("arescloud");
    }

    public HSCache getCache(String name) {
        synchronized (cacheMap) {
            HSCache cache = cacheMap.get(name);

            if (cache != null) {
                return cache;
            }

            // Each new name gets its own cluster connection, kept in clusters so close can
            // disconnect it.
            CouchbaseCluster cluster = CouchbaseCluster.create(config.get("address"));
            clusters.add(cluster);

            List<Bucket> buckets = new ArrayList<Bucket>();
            // Opens bucketNumber handles (default 4) to the same bucket, each allowed 60 seconds;
            // the limit is re-parsed on every loop test, and a non-numeric value throws
            // NumberFormatException out of getCache.
            for (int i = 0; i < Integer.parseInt(config.get("bucketNumber") == null ? "4" : config.get("bucketNumber")); i++) {
                buckets.add(((Cluster) cluster).openBucket(config.get("bucketName"), config.get("bucketPassword"), 60L, TimeUnit.SECONDS));
            }

            if (monitorBucket == null) {
                // Only the first handle of the first cache built is used for monitoring.
                monitorBucket = buckets.get(0);
            }

            // Heap size comes from localMem in entries (default 100, as on Redis; a size in MB needs
            // reflective object sizing, which Java 17 refuses) and time-to-live from localExpire
            // in seconds (default 3). build(true) initializes the manager before getCache is
            // called on it.
            CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                    .withCache("localCache",
                            CacheConfigurationBuilder.newCacheConfigurationBuilder(Object.class, Object.class,
                                    ResourcePoolsBuilder.newResourcePoolsBuilder().heap(Long.parseLong(config.get("localMem") == null ? "100" : config.get("localMem")), EntryUnit.ENTRIES)).withExpiry
                                    (Expirations.timeToLiveExpiration(Duration.of
                                            (Integer.parseInt(config.get("localExpire")
                                                    == null ? "3" : config.get("localExpire")), TimeUnit.SECONDS))).build()).build(true);

            cacheManagers.add(cacheManager);
            // The alias and the Object, Object types must match the configuration above, or
            // Ehcache refuses the lookup.
            Cache<Object, Object> localCache = cacheManager.getCache("localCache", Object.class, Object.class);

            HSCouchBaseCache hsCouchBaseCache = new HSCouchBaseCache(name, buckets, localCache);

            cacheMap.put(name, hsCouchBaseCache);
            return cacheMap.get(name);
        }
    }

    /**
     * Returns null on any failure, including a missing or differently typed field in the bucket
     * info, since every exception is caught and logged here.
     */
    public JSONObject monitor(MonitorType type) {
        try {
            if (monitorBucket == null) {
                getCache();
            }

            JSONObject json = null;
            Map<String, Object> info = monitorBucket.bucketManager().info().raw().toMap();

            switch (type) {
                case CONFIG:
                    json = extractConfig(info);
                    break;
                case RUNTIMESTATUS:
                    json = extractRunTimeStatus(info);
                    break;
                default:
                    // Any other type returns the raw info map unchanged as JSON.
                    json = new JSONObject(info);
                    break;
            }

            return json;
        } catch (Exception e) {
            LOGGER.error("monitor: ", e);
            return null;
        }
    }

    /**
     * Bucket-wide totals go under PERSONALITY, and each node adds one entry keyed by the host part
     * of its otpNode.
     */
    private JSONObject extractRunTimeStatus(Map<String, Object> info) {
        JSONObject runTime = new JSONObject();
        JSONObject personality = new JSONObject();
        Map<String, Object> basicStats = (HashMap<String, Object>) info.get("basicStats");
        personality.put("quotaPercentUsed", basicStats.get("quotaPercentUsed"));
        personality.put("ops", basicStats.get("opsPerSec"));
        personality.put("diskFetches", basicStats.get("diskFetches"));
        personality.put("dataUsed", basicStats.get("dataUsed"));
        personality.put("itemCount", basicStats.get("itemCount"));
        personality.put("diskUsed", basicStats.get("diskUsed"));
        personality.put("memUsed", basicStats.get("memUsed"));
        runTime.put(RunTimeInfo.PERSONALITY, personality);

        ArrayList<Map<String, Object>> nodes = (ArrayList<Map<String, Object>>) info.get("nodes");

        for (Map<String, Object> node : nodes) {
            JSONObject nodeInfo = new JSONObject();
            Map<String, Object> interestingStats = (HashMap<String, Object>) node.get("interestingStats");
            Map<String, Object> systemStats = (HashMap<String, Object>) node.get("systemStats");
            nodeInfo.put(RunTimeInfo.CPU, systemStats.get("cpu_utilization_rate"));
            nodeInfo.put(RunTimeInfo.KEY, interestingStats.get("curr_items"));
            nodeInfo.put(RunTimeInfo.REPLICATION, interestingStats.get("vb_replica_curr_items"));

            JSONObject mem = new JSONObject();
            mem.put("usedMemory", interestingStats.get("mem_used"));
            mem.put("freeMemory", systemStats.get("mem_free"));
            mem.put("totalMemory", systemStats.get("mem_total"));
            nodeInfo.put(RunTimeInfo.MEMORY, mem);

            JSONObject persist = new JSONObject();
            persist.put("docsDiskUsed", interestingStats.get("couch_docs_actual_disk_size"));
            persist.put("viewDiskUsed", interestingStats.get("couch_views_actual_disk_size"));
            nodeInfo.put(RunTimeInfo.PERSISTENCE, persist);

            nodeInfo.put(RunTimeInfo.UPTIME, node.get("uptime"));
            // hit rate in percent; a zero get count is treated as one
            nodeInfo.put(RunTimeInfo.MEMHITS, (Integer) interestingStats.get("get_hits") * 100.0 / ((Integer) interestingStats.get("cmd_get") == 0 ? 1 : (Integer) interestingStats.get("cmd_get")));
            nodeInfo.put(RunTimeInfo.OPS, interestingStats.get("ops"));

            // An otpNode of ns_1@host1 is stored under host1; a later node with the same host
            // replaces the earlier entry, and a value without '@' throws
            // ArrayIndexOutOfBoundsException.
            runTime.put(node.get("otpNode").toString().split("@")[1], nodeInfo);
        }
        return runTime;
    }

    private JSONObject extractConfig(Map<String, Object> info) {
        JSONObject config = new JSONObject();
        JSONObject personality = new JSONObject();
        personality.put("name", info.get("name"));
        personality.put("bucketType", info.get("bucketType"));
        personality.put("evictionPolicy", info.get("evictionPolicy"));
        personality.put("replicaIndex", info.get("replicaIndex"));

        config.put(ConfigInfo.PERSONALITY, personality);

        ArrayList<Map<String, String>> nodes = (ArrayList<Map<String, String>>) info.get("nodes");

        for (Map<String, String> node : nodes) {
            JSONObject nodeInfo = new JSONObject();
            // Role and mode are fixed strings, the replica count is the bucket's value repeated
            // for every node, and each node gets an empty PERSONALITY object.
            nodeInfo.put(ConfigInfo.ROLE, "master");
            nodeInfo.put(ConfigInfo.OS, node.get("os"));
            nodeInfo.put(ConfigInfo.PORT, node.get("ports"));
            nodeInfo.put(ConfigInfo.VERSION, node.get("version"));
            nodeInfo.put(ConfigInfo.MODE, "cluster");
            nodeInfo.put(ConfigInfo.REPLICANUM, info.get("replicaNumber"));
            nodeInfo.put(ConfigInfo.PERSONALITY, new JSONObject());

            // Nodes are keyed by host exactly as in the runtime view, so the two outputs line up
            // node by node.
            config.put(node.get("otpNode").split("@")[1], nodeInfo);
        }

        return config;
    }
}
