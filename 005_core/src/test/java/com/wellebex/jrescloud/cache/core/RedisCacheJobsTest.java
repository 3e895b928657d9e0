package com.wellebex.jrescloud.cache.core;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.RuleAlgorithm;
import com.wellebex.jrescloud.cache.constant.MonitorType;
import com.wellebex.jrescloud.cache.constant.RunTimeInfo;
import com.wellebex.jrescloud.cache.core.sharding.PartitionByMurmurHash;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.Metrics;
import org.springframework.data.geo.Point;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

/** The cache jobs on this machine's Redis, with the key prefix "app". */
@SpringBootTest(classes = CacheTestApp.class, properties = {
        "hs.cache.prefix=app",
        "hs.cache.default.type=redis", "hs.cache.default.address=127.0.0.1:6379",
        "hs.cache.n1.type=redis", "hs.cache.n1.address=127.0.0.1:6379", "hs.cache.n1.dbIndex=1",
        "hs.cache.n2.type=redis", "hs.cache.n2.address=127.0.0.1:6379", "hs.cache.n2.dbIndex=2",
        "hs.cache.sharding.sh.nodeList=n1,n2"})
class RedisCacheJobsTest extends CacheJobsTestBase {

    // Opens a raw connection switched to the given database index. Callers close it with
    // try-with-resources.
    private static Jedis jedis(int db) {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(db);
        return jedis;
    }

    @Test
    void prefixIsAppliedToStoredKeys() {
        String k = key("pfx");
        svc.put(k, "v");
        try (Jedis jedis = jedis(0)) {
            // The stored key is the prefix, a hyphen, then the key, so k lives at "app-" + k.
            // Calls through the cache API, such as type(), still take the bare key.
            assertEquals("v", jedis.get("app-" + k));
            assertEquals("STRING", cache().type(k));
        }
        svc.evict(k);
    }

    @Test
    void serializedValuesBatchesAndNamespaces() {
        String k = key("ser");
        svc.putSerialized(k, new java.util.ArrayList<>(Arrays.asList(1, 2)));
        assertEquals(Arrays.asList(1, 2), svc.getSerialized(k));
        Map<String, String> kv = new HashMap<>();
        kv.put(key("m1"), "x");
        kv.put(key("m2"), "y");
        assertTrue(cache().mSet(kv));
        // Three keys give three answers in order, with null for m3, which was never set.
        assertEquals(Arrays.asList("x", "y", null), cache().mGet(key("m1"), key("m2"), key("m3")));
        String ns = key("ns");
        // Keys under a namespace join it with ":", and delByNamespace(ns) must remove both ns:a
        // and ns:b.
        svc.put(ns + ":a", 1);
        svc.put(ns + ":b", 2);
        svc.delByNamespace(ns);
        assertFalse(svc.exists(ns + ":a"));
        assertFalse(svc.exists(ns + ":b"));
        // unlink takes bare keys like every other cache call and removes several at once.
        cache().unlink(k, key("m1"), key("m2"));
        assertFalse(svc.exists(k));
    }

    @Test
    void nearCacheAnswersFromLocalCopy() {
        String k = key("near");
        svc.put(k, "v1");
        // The trailing true reads through the near copy, and this first read fills it.
        assertEquals("v1", svc.get(k, String.class, true));
        try (Jedis jedis = jedis(0)) {
            // The value is changed in Redis directly, bypassing the service. The near read below
            // must still answer "v1", while the plain get reaches Redis and sees "changed-behind".
            jedis.set("app-" + k, "changed-behind");
        }
        assertEquals("v1", svc.get(k, String.class, true));
        assertEquals("changed-behind", svc.get(k, String.class));
        svc.evict(k);
    }

    @Test
    void compressedHashValuesAndHashCounter() {
        String k = key("gz");
        // The value is written with the trailing flag set and read back with the matching flag,
        // and it must come back unchanged.
        assertTrue(svc.mapAdd(k, "f", "a long text value", 100, true));
        assertEquals("a long text value", svc.mapGet(k, "f", String.class, false, true));
        // mapCounter adds to the field and returns the new total. An absent field starts at 0, so
        // the calls give 0 + 2.5 = 2.5, then 2.5 + 1.0 = 3.5.
        assertEquals(2.5, svc.mapCounter(k, "n", 2.5), 1e-9);
        assertEquals(3.5, svc.mapCounter(k, "n", 1.0), 1e-9);
        svc.evict(k);
    }

    @Test
    void sortedSetUnionAndFractionalScores() {
        HSCollectionCache c = coll();
        String z = key("zu"), z2 = key("zu2"), dst = key("zud");
        c.zsetAdd(z, 1.5, "a");
        c.zsetAdd(z2, 2.25, "a");
        c.zsetAdd(z2, 1, "b");
        // A member that is not in the set reads as score 0.0, not null.
        assertEquals(0.0, c.zsetScore(z, "nope"), 1e-9);
        // The union of {a} and {a, b} holds 2 members. Scores of shared members are summed, so a
        // gets 1.5 + 2.25 = 3.75.
        assertEquals(2, c.zsetUnionStore(dst, z, z2));
        assertEquals(3.75, c.zsetScore(dst, "a"), 1e-9);
        svc.evict(z);
        svc.evict(z2);
        svc.evict(dst);
    }

    @Test
    void geoOperations() {
        HSCollectionCache c = coll();
        String g = key("geo");
        // geoAdd returns 1 for each newly added member.
        assertEquals(1L, c.geoAdd(g, new Point(13.361389, 38.115556), "Palermo"));
        assertEquals(1L, c.geoAdd(g, new Point(15.087269, 37.502669), "Catania"));
        Distance d = c.geoDist(g, "Palermo", "Catania", Metrics.KILOMETERS);
        assertEquals(166.27, d.getValue(), 0.1);
        // Both members fall within 200 km of Palermo, since the centre member itself is included.
        assertEquals(2, c.geoRadiusByMember(g, "Palermo", new Distance(200, Metrics.KILOMETERS)).getContent().size());
        assertEquals(1L, c.geoRemove(g, "Catania"));
        svc.evict(g);
    }

    @Test
    void namedInstancesAndShardingByMurmurHashOrCallerRule() {
        String k = key("named");
        // Writing to n1 puts the key in database 1 only, so the default instance on database 0
        // does not see it.
        svc.putForInstance("n1", k, "one");
        assertEquals("one", svc.getForInstance("n1", k, String.class));
        assertFalse(svc.exists(k));
        try (Jedis jedis = jedis(1)) {
            assertEquals("one", jedis.get("app-" + k));
        }
        svc.evictForInstance("n1", k);

        // The test expects the group "sh" to place each key where a two-node PartitionByMurmurHash
        // puts the prefixed key. Index 0 maps to n1 on database 1 and index 1 to n2 on database 2,
        // hence the + 1.
        PartitionByMurmurHash murmur = new PartitionByMurmurHash();
        murmur.init(2);
        HSCache sharded = HSShardingCacheUtils.getCache("sh");
        for (int i = 0; i < 6; i++) {
            String sk = key("sh" + i);
            sharded.put(sk, i);
            int node = murmur.calculate("app-" + sk) + 1;
            try (Jedis jedis = jedis(node)) {
                assertEquals(String.valueOf(i), jedis.get("app-" + sk));
            }
            assertEquals(i, sharded.get(sk, Integer.class));
            sharded.evict(sk);
        }
        // A caller rule that sends every key to index 1, which is n2 on database 2.
        RuleAlgorithm allToSecond = new RuleAlgorithm() {
            public void init(int size) {
            }

            public Integer calculate(String hashKey) {
                return 1;
            }
        };
        // An unknown group name yields null rather than a cache.
        assertNull(HSShardingCacheUtils.getCache("unknown", allToSecond));
        HSCache custom = HSShardingCacheUtils.getCache("sh", allToSecond);
        String ck = key("custom");
        custom.put(ck, "v");
        try (Jedis jedis = jedis(2)) {
            assertEquals("v", jedis.get("app-" + ck));
        }
        // The collection cache of a group built with a caller rule follows the same rule as the
        // plain cache.
        custom.getCollectionCache().zsetAdd(ck + "z", 1, "a");
        custom.getCollectionCache().zsetAdd(ck + "z", 2, "b");
        // A range from 0 to -1 returns every member in score order, here a then b.
        assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), custom.getCollectionCache().zsetRange(ck + "z", 0, -1, String.class));
        custom.evict(ck);
        custom.evict(ck + "z");
    }

    @Test
    void springCacheGetWithLoader() {
        String k = key("loader");
        // On a miss the loader's value is returned and stored. The second call finds it, so the
        // "again" loader has no effect.
        assertEquals("loaded", cache().get(k, () -> "loaded"));
        assertEquals("loaded", cache().get(k, () -> "again"));
        svc.evict(k);
    }

    @Test
    void clearKeepsOtherDatabases() {
        String k = key("clr");
        svc.put(k, "zero");
        svc.putForInstance("n1", k, "one");
        // Clearing the default instance empties database 0 only. The copy on n1 in database 1 must
        // survive.
        svc.clear();
        assertFalse(svc.exists(k));
        assertEquals("one", svc.getForInstance("n1", k, String.class));
        svc.evictForInstance("n1", k);
    }

    @Test
    void listRemoveTakesTheElementAtTheIndex() {
        String k = key("dup");
        for (String e : new String[]{"a", "b", "a"}) {
            svc.listPush(k, e);
        }
        // Removal is by position, not by value: index 2 drops the second "a" and leaves [a, b].
        assertTrue(svc.listRemove(k, 2));
        assertEquals(Arrays.asList("a", "b"), svc.listGet(k, String.class));
        svc.evict(k);
    }

    @Test
    void monitorReadsServerInfo() {
        // The ALL view carries the server's INFO fields, such as redis_version.
        assertNotNull(svc.getCacheManager("default").monitor(MonitorType.ALL).get("redis_version"));
        // a single node's runtime figures, keyed by its address
        JSONObject node = svc.getCacheManager("default").monitor(MonitorType.RUNTIMESTATUS).getJSONObject("127.0.0.1:6379");
        assertNotNull(node.get(RunTimeInfo.UPTIME));
        assertNotNull(node.getJSONObject(RunTimeInfo.MEMORY).get("used_memory"));
    }
}
