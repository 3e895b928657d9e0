/*
 * Runs the shared cache job tests from CacheJobsTestBase against the local backend, with its data
 * kept under target/lightd-default, and adds checks for batch calls, serialized values, clearing
 * and expiry. The tests take key names from key() and reach the cache through svc and cache() from
 * the base class.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.exception.BaseCacheException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

/** The cache jobs on the local backend (the lightd stand-in under target/lightd-default). */
@SpringBootTest(classes = CacheTestApp.class, properties = {
        "hs.cache.default.type=local", "hs.cache.default.dataDir=target/lightd-default"})
class LocalCacheJobsTest extends CacheJobsTestBase {

    @Override
    void drop(String key) {
    }

    @Test
    void batchesSerializedValuesAndClear() {
        Map<String, String> kv = new HashMap<>();
        kv.put(key("m1"), "x");
        kv.put(key("m2"), "y");
        assertTrue(cache().mSet(kv));
        // mGet answers in argument order, with null for a key that was never set. Here m3 gives
        // ["x", null].
        assertEquals(java.util.Arrays.asList("x", null), cache().mGet(key("m1"), key("m3")));
        svc.putSerialized(key("ser"), new java.util.ArrayList<>(java.util.Arrays.asList(1, 2)));
        assertEquals(java.util.Arrays.asList(1, 2), svc.getSerialized(key("ser")));
        // The test expects the local backend to refuse namespace deletion with a
        // BaseCacheException.
        assertThrows(BaseCacheException.class, () -> svc.delByNamespace("ns"));
        // clear() must remove both plain and serialized entries, so both keys are checked
        // afterwards.
        svc.clear();
        assertFalse(svc.exists(key("m1")));
        assertFalse(svc.exists(key("ser")));
    }

    @Test
    void expiredKeysAndListsDisappear() throws InterruptedException {
        svc.put(key("short"), "v", 1);
        svc.listPush(key("l"), "a", 1);
        // The 1100 ms pause outlasts the 1 second expiry given to both keys by 100 ms.
        Thread.sleep(1100);
        assertFalse(svc.exists(key("short")));
        // The test expects an expired list to make listSize throw, not return 0.
        assertThrows(BaseCacheException.class, () -> svc.listSize(key("l")));
    }
}
