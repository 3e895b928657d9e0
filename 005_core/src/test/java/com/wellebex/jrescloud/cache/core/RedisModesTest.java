/*
 * Before the tests, starts Redis servers through the command-line tools: a plain server on 6390, a
 * sentinel on 26390 that watches it as mymaster, and a three-node cluster on 7101-7103 with no
 * replicas. After the tests it shuts them all down. redis-server and redis-cli must be on the
 * path, and a Redis must already run on 6379. Each deployment mode is then exercised through its
 * named instance (mu, se, cl, r2) from ICacheService. Keys carry a random run id, so leftovers
 * from earlier runs do not collide.
 */
package com.wellebex.jrescloud.cache.core;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.cache.constant.MonitorType;
import com.wellebex.jrescloud.cache.constant.RunTimeInfo;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Redis deployment modes: multi (this machine's Redis and a second server on 6390 written
 * together), sentinel (a sentinel on 26390 watching 6390) and cluster (three nodes on 7101-7103),
 * all started here and stopped after.
 */
@SpringBootTest(classes = CacheTestApp.class, properties = {
        "hs.cache.default.type=redis", "hs.cache.default.address=127.0.0.1:6379",
        "hs.cache.mu.type=redis", "hs.cache.mu.mode=multi", "hs.cache.mu.address=127.0.0.1:6379,127.0.0.1:6390",
        "hs.cache.se.type=redis", "hs.cache.se.mode=sentinel", "hs.cache.se.masterName=mymaster", "hs.cache.se.sentinelAddress=127.0.0.1:26390",
        "hs.cache.cl.type=redis", "hs.cache.cl.mode=cluster", "hs.cache.cl.address=127.0.0.1:7101,127.0.0.1:7102,127.0.0.1:7103",
        "hs.cache.r2.type=redis", "hs.cache.r2.address=127.0.0.1:6390"})
class RedisModesTest {

    // Every port started in startServers. stopServers shuts down each one.
    private static final int[] PORTS = {6390, 26390, 7101, 7102, 7103};

    @Autowired
    ICacheService svc;

    // The first 8 characters of a random UUID. JUnit builds a new instance per test method by
    // default, so each test gets its own id.
    final String run = UUID.randomUUID().toString().substring(0, 8);

    // Merges stderr into stdout and reads all output before waitFor, so the child cannot stall on
    // a full pipe. A nonzero exit fails the run, with the command and its output in the message.
    private static void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
    }

    @BeforeAll
    static void startServers() throws Exception {
        File dir = new File("target/redis-modes").getAbsoluteFile();
        dir.mkdirs();
        // An empty --save turns off snapshots. With --daemonize the command returns once the
        // server has forked.
        exec("redis-server", "--port", "6390", "--save", "", "--daemonize", "yes", "--dir", dir.getPath());
        File sentinel = new File(dir, "sentinel.conf");
        // A quorum of 1 lets this single sentinel decide alone about mymaster on 6390.
        Files.write(sentinel.toPath(), Arrays.asList("port 26390", "daemonize yes", "dir " + dir.getPath(),
                "sentinel monitor mymaster 127.0.0.1 6390 1"));
        exec("redis-server", sentinel.getPath(), "--sentinel");
        List<String> create = new ArrayList<>(Arrays.asList("redis-cli", "--cluster", "create"));
        for (int port = 7101; port <= 7103; port++) {
            // Removes a node file left by an earlier run. Otherwise the node would reload its old
            // cluster state and cluster create would reject it as not empty.
            new File(dir, "nodes-" + port + ".conf").delete();
            exec("redis-server", "--port", String.valueOf(port), "--save", "", "--daemonize", "yes", "--dir", dir.getPath(),
                    "--cluster-enabled", "yes", "--cluster-config-file", "nodes-" + port + ".conf");
            create.add("127.0.0.1:" + port);
        }
        // Gives the forked nodes a moment to accept connections before the cluster is created.
        Thread.sleep(300);
        // Zero replicas makes all three nodes masters. --cluster-yes skips the interactive
        // confirmation.
        create.addAll(Arrays.asList("--cluster-replicas", "0", "--cluster-yes"));
        exec(create.toArray(new String[0]));
        // Polls up to 100 times at 100 ms, about 10 s, until the first node reports
        // cluster_state:ok. If that never happens the loop simply ends.
        for (int i = 0; i < 100; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", 7101)) {
                if (jedis.clusterInfo().contains("cluster_state:ok")) {
                    break;
                }
            }
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopServers() throws Exception {
        for (int port : PORTS) {
            // nosave shuts down without writing a snapshot.
            exec("redis-cli", "-p", String.valueOf(port), "shutdown", "nosave");
        }
    }

    @Test
    void multiWritesEveryAddress() {
        String k = "mu:" + run;
        svc.putForInstance("mu", k, "v");
        for (int port : new int[]{6379, 6390}) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                assertEquals("v", jedis.get(k));
            }
        }
        assertEquals("v", svc.getForInstance("mu", k, String.class));
        // A counter on the multi instance is expected to fail with error code "2200".
        assertEquals("2200", assertThrows(BaseCacheException.class,
                () -> svc.getCacheManager("mu").getCache().getCounter().counter(k + "c")).getErrorCode());
        // Evicting through the multi instance must also remove the key from 6379.
        svc.evictForInstance("mu", k);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertFalse(jedis.exists(k));
        }
    }

    @Test
    void sentinelFindsTheMaster() {
        String k = "se:" + run;
        svc.putForInstance("se", k, "v");
        try (Jedis jedis = new Jedis("127.0.0.1", 6390)) {
            assertEquals("v", jedis.get(k));
        }
        svc.evictForInstance("se", k);
    }

    @Test
    void clusterPutsCountsAndReportsNodes() {
        HSCache cl = svc.getCacheManager("cl").getCache();
        String k = "cl:" + run;
        cl.put(k, "v", 100, false);
        assertEquals("v", cl.get(k, String.class));
        long ttl = cl.ttl(k);
        // The TTL must be above 90 and at most 100 seconds, which allows for time spent since the
        // put.
        assertTrue(ttl > 90 && ttl <= 100, "ttl " + ttl);
        // A second put on the same key with the same arguments is expected to fail with error code
        // "2201".
        assertEquals("2201", assertThrows(BaseCacheException.class, () -> cl.put(k, "w", 100, false)).getErrorCode());
        // The key is absent at first, and the call answers 5. The next call adds the step 1 to
        // give 6.
        assertEquals(5, cl.getCounter().counter(k + "c", 1, 5, 100));
        assertEquals(6, cl.getCounter().counter(k + "c", 1, 5, 100));
        // The size 3 matches the cluster's three nodes.
        assertEquals(3, svc.getCacheManager("cl").monitor(MonitorType.CONFIG).size());
        cl.evict(k);
        cl.evict(k + "c");
    }

    @Test
    void clusterReportsRuntimeStatusOfEachNode() {
        // Redis 7 INFO has slave_expires_tracked_keys beside the slave<N> replica lines
        JSONObject status = svc.getCacheManager("cl").monitor(MonitorType.RUNTIMESTATUS);
        assertNotNull(status);
        // One entry per node, keyed by "host:port".
        assertEquals(3, status.size());
        for (int port = 7101; port <= 7103; port++) {
            JSONObject node = status.getJSONObject("127.0.0.1:" + port);
            assertNotNull(node.get(RunTimeInfo.UPTIME), status.toString());
            // With zero replicas, each node's replication section is expected to be empty.
            assertTrue(node.getJSONObject(RunTimeInfo.REPLICATION).isEmpty(), status.toString());
        }
    }

    @Test
    void clearFlushesTheServer() {
        svc.putForInstance("r2", "r2:" + run, "v");
        // Clearing r2 flushes the whole server on 6390, not just this test's key, so dbSize must
        // be 0.
        svc.clearForInstance("r2");
        try (Jedis jedis = new Jedis("127.0.0.1", 6390)) {
            assertEquals(0, jedis.dbSize());
        }
    }
}
