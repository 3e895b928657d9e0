/*
 * Runs the inherited cache tests against a Couchbase cache served by an in-process CouchbaseMock,
 * started once before the tests and stopped after them. Before the Spring context starts, it
 * points the SDK at the mock's HTTP port and installs a design-document view. Its overrides drop
 * the ttl checks and the sorted-set test and adapt the pop checks. Two extra tests cover map
 * fields that contain a quote and the near-cache, double-counter, monitor and clear paths.
 */
package com.wellebex.jrescloud.cache.core;

import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.view.DefaultView;
import com.couchbase.client.java.view.DesignDocument;
import com.couchbase.mock.CouchbaseMock;
import com.wellebex.jrescloud.cache.constant.MonitorType;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cache jobs on Couchbase, served by CouchbaseMock. The SDK finds the mock's HTTP port through
 * its com.couchbase.* system properties.
 */
@SpringBootTest(classes = CacheTestApp.class, properties = {
        "hs.cache.default.type=couchbase", "hs.cache.default.address=127.0.0.1",
        "hs.cache.default.bucketName=default", "hs.cache.default.bucketPassword=",
        "hs.cache.default.bucketNumber=1"})
class CouchbaseCacheJobsTest extends CacheJobsTestBase {

    private static CouchbaseMock mock;

    @BeforeAll
    static void startMock() throws Exception {
        // Port 0 lets the mock choose a free HTTP port, read back below.
        mock = new CouchbaseMock("127.0.0.1", 0, 1, 64);
        mock.start();
        mock.waitForStartup();
        // Must be set before the Spring context creates the cache's client, so that client
        // connects to the mock and bootstraps over HTTP only.
        System.setProperty("com.couchbase.bootstrapHttpDirectPort", String.valueOf(mock.getHttpPort()));
        System.setProperty("com.couchbase.bootstrapCarrierEnabled", "false");
        // CouchbaseMock's views give no meta.expiration: its ttl view reads a missing one as permanent
        CouchbaseCluster cluster = CouchbaseCluster.create("127.0.0.1");
        // The empty password matches the empty bucketPassword property. The cluster is
        // disconnected afterwards, so only the cache's own client stays connected.
        cluster.openBucket("default", "").bucketManager().upsertDesignDocument(DesignDocument.create("expiration",
                Collections.singletonList(DefaultView.create("ttl", "function (doc, meta) {emit(meta.id, meta.expiration || 0);}"))));
        cluster.disconnect();
    }

    @AfterAll
    static void stopMock() {
        mock.stop();
    }

    /** CouchbaseMock's views give no meta.expiration, so ttl() cannot be read back from the mock. */
    @Override
    void checkTtl(String k, long min, long max) {
    }

    @Override
    void pops(String k) {
        // The left pop gives null, so the list stays [a, B, c, d]; removing position 0 leaves [B,
        // c, d].
        assertNull(svc.listLPop(k, String.class));
        assertTrue(svc.listRemove(k, 0));
        assertEquals(java.util.Arrays.asList("B", "c", "d"), svc.listGet(k, String.class));
    }

    /** Couchbase keeps no sorted sets. */
    @Override
    void sortedSets() {
    }

    @Test
    void hashFieldWithQuote() {
        String k = key("q");
        // A field name holding a double quote must round-trip through add, contains, get,
        // multi-get and delete.
        assertTrue(svc.mapAdd(k, "f\"x", 1));
        assertTrue(svc.mapContainsField(k, "f\"x"));
        assertEquals(1, (int) svc.mapGet(k, "f\"x", Integer.class));
        assertEquals(java.util.Collections.singletonList(1), svc.mapGet(k, Integer.class, "f\"x"));
        assertEquals(1, svc.mapDel(k, "f\"x"));
    }

    @Test
    void nearCacheCounterExpiryAndMonitor() {
        String k = key("near");
        svc.put(k, "v1");
        assertEquals("v1", svc.get(k, String.class, true));
        // With initial 1.5 and step 1.0 and an expiry, the first call returns 1.5 and the second
        // 2.5.
        assertEquals(1.5, svc.counter(key("d"), 1.0, 1.5, 100), 1e-9);
        assertEquals(2.5, svc.counter(key("d"), 1.0, 1.5, 100), 1e-9);
        assertNotNull(svc.getCacheManager("default").monitor(MonitorType.ALL));
        // clear empties the whole instance, so the key written above must be gone.
        svc.clear();
        assertFalse(svc.exists(k));
    }
}
