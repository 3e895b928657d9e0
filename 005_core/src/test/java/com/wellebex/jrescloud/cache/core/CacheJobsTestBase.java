/*
 * Defines the cache tests that every backend subclass inherits through JUnit, all calling the
 * autowired ICacheService except sortedSets, which uses the default instance's collection cache.
 * Keys carry a random suffix, and most tests remove their keys at the end. Subclasses adjust to
 * their backend by overriding checkTtl, pops and drop, or a whole test such as sortedSets.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.HSCache;
import com.wellebex.jrescloud.cache.api.HSCollectionCache;
import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs every backend offers, run through ICacheService on the "default" instance that each
 * subclass configures.
 */
abstract class CacheJobsTestBase {

    @Autowired
    ICacheService svc;

    /**
     * JUnit makes a new instance per test method by default, so each test gets its own 8-character
     * suffix and keys left over from other runs do not clash.
     */
    final String run = UUID.randomUUID().toString().substring(0, 8);

    String key(String name) {
        return name + ":" + run;
    }

    HSCache cache() {
        return svc.getCacheManager("default").getCache();
    }

    void checkTtl(String k, long min, long max) {
        // The lower bound is exclusive and the upper inclusive, which leaves room for time passing
        // between the put and this read.
        long ttl = svc.ttl(k);
        assertTrue(ttl > min && ttl <= max, "ttl " + ttl);
    }

    /** Pops from both ends of [a, B, c, d]; Couchbase offers no pops. */
    void pops(String k) {
        // Starting from [a, B, c, d], popping both ends leaves [B, c]. Removing at position 0 must
        // leave [c], which shows B at the head is removed.
        assertEquals("a", svc.listLPop(k, String.class));
        assertEquals("d", svc.listRPop(k, String.class));
        assertEquals(2, svc.listSize(k));
        assertTrue(svc.listRemove(k, 0));
        assertEquals(Collections.singletonList("c"), svc.listGet(k, String.class));
    }

    /** Removes a collection key after a test (the local store keeps collections apart from evict). */
    void drop(String key) {
        svc.evict(key);
    }

    HSCollectionCache coll() {
        return cache().getCollectionCache();
    }

    @Test
    void keyValueWithExpiryOverwriteRenameEvict() {
        String k = key("kv"), k2 = key("kv2");
        // Written with expiry 100, so the ttl read next must lie above 90 and at most 100.
        svc.put(k, "v1", 100);
        assertEquals("v1", svc.get(k, String.class));
        assertTrue(svc.exists(k));
        checkTtl(k, 90, 100);
        assertTrue(svc.updateExpires(k, 500));
        checkTtl(k, 400, 500);
        // A put with false on an existing key must fail with code 2201 and leave v1 untouched,
        // since the append then gives v1x.
        BaseCacheException dup = assertThrows(BaseCacheException.class, () -> svc.put(k, "v2", false));
        assertEquals("2201", dup.getErrorCode());
        svc.append(k, "x");
        assertEquals("v1x", svc.get(k, String.class));
        svc.put(k2, "other");
        // A rename with false onto the existing k2 must throw; the plain rename then overwrites k2
        // and removes k.
        assertThrows(RuntimeException.class, () -> svc.rename(k, k2, false));
        assertTrue(svc.rename(k, k2));
        assertFalse(svc.exists(k));
        assertEquals("v1x", svc.get(k2, String.class));
        svc.evict(k2);
        assertFalse(svc.exists(k2));
        svc.put(k, 42L);
        assertEquals(42L, svc.get(k, Long.class));
        svc.evict(k);
    }

    @Test
    void hashOperations() {
        String k = key("map");
        Map<String, Integer> m = new HashMap<>();
        m.put("a", 1);
        m.put("b", 2);
        // The map a=1, b=2 plus the added c=3 gives size 3.
        assertTrue(svc.mapSet(k, m));
        assertTrue(svc.mapAdd(k, "c", 3));
        assertEquals(3, svc.mapSize(k));
        assertEquals(2, (int) svc.mapGet(k, "b", Integer.class));
        assertEquals(Integer.valueOf(3), svc.mapGet(k, String.class, Integer.class).get("c"));
        // Values come back in the order of the requested fields: a then c gives [1, 3].
        assertEquals(Arrays.asList(1, 3), svc.mapGet(k, Integer.class, "a", "c"));
        assertTrue(svc.mapContainsField(k, "a"));
        assertTrue(svc.mapContainsValue(k, 2));
        assertEquals(1, svc.mapDel(k, "a"));
        assertFalse(svc.mapContainsField(k, "a"));
        // After deleting a, a call with no field names deletes the key and returns 2, the fields b
        // and c that remained.
        assertEquals(2, svc.mapDel(k));
    }

    @Test
    void listOperations() {
        String k = key("list");
        for (String e : new String[]{"a", "b", "c", "d"}) {
            assertTrue(svc.listPush(k, e));
        }
        assertTrue(svc.listSet(k, 1, "B"));
        assertEquals(Arrays.asList("a", "B", "c", "d"), svc.listGet(k, String.class));
        assertEquals("c", svc.listGet(k, 2, String.class));
        // Positions are zero-based: c is at 2.
        assertEquals(2, svc.listIndexOf(k, "c"));
        assertTrue(svc.listContains(k, "d"));
        pops(k);
        // After pops the list is short, so position 5 lies past its end.
        assertThrows(IndexOutOfBoundsException.class, () -> svc.listSet(k, 5, "x"));
        drop(k);
    }

    @Test
    void setOperations() {
        String k = key("set");
        svc.setAdd(k, "a");
        svc.setAdd(k, "b");
        assertEquals(2, svc.setSize(k));
        assertTrue(svc.setContains(k, "a"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), svc.setGet(k, String.class));
        assertTrue(svc.setRemove(k, "a"));
        assertFalse(svc.setContains(k, "a"));
        drop(k);
    }

    @Test
    void counters() {
        String k = key("cnt"), d = key("cntd"), e = key("cnte");
        // The first call returns the initial value 10; the second adds the step 5 and gives 15.
        // The double and expiring counters follow the same rule.
        assertEquals(10, svc.counter(k, 5, 10));
        assertEquals(15, svc.counter(k, 5, 10));
        assertEquals(2.0, svc.counter(d, 3.0, 2.0), 1e-9);
        assertEquals(5.0, svc.counter(d, 3.0, 2.0), 1e-9);
        assertEquals(7, svc.counter(e, 1, 7, 100));
        assertEquals(8, svc.counter(e, 1, 7, 100));
        checkTtl(e, 90, 100);
        svc.evict(k);
        svc.evict(d);
        svc.evict(e);
    }

    @Test
    void sortedSets() {
        HSCollectionCache c = coll();
        String z = key("z"), z2 = key("z2"), dst = key("zd");
        c.zsetAdd(z, 1, "a");
        c.zsetAdd(z, 2, "b");
        c.zsetAdd(z, 3, "c");
        c.zsetAdd(z2, 10, "b");
        assertEquals(3, c.zsetCard(z));
        assertEquals(2, c.zsetCount(z, 2, 3));
        assertEquals(2.0, c.zsetScore(z, "b"), 1e-9);
        // a goes from 1 to 4, so ascending order by score becomes b(2), c(3), a(4).
        assertEquals(4.0, c.zsetIncrBy(z, 3, "a"), 1e-9);
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(c.zsetRange(z, 0, 1, String.class).toArray()));
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(c.zsetRevRange(z, 0, 1, String.class).toArray()));
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(c.zsetRangeByScore(z, 2, 3, String.class).toArray()));
        // Only b is in both sets; its stored score 12 is 2 + 10, the sum of its scores.
        assertEquals(1, c.zsetInterStore(dst, z, z2));
        assertEquals(12.0, c.zsetScore(dst, "b"), 1e-9);
        // Scores 0 to 2 now cover only b; removing c afterwards leaves a alone, so the size is 1.
        assertEquals(1, c.zsetRemRangeByScore(z, 0, 2));
        assertEquals(1, c.zsetRem(z, "c"));
        assertEquals(1, c.zsetCard(z));
        drop(z);
        drop(z2);
        drop(dst);
    }
}
