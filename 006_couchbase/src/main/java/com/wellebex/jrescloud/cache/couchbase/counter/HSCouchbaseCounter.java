/*
 * Increments numeric counters kept in Couchbase, picking one of the shared bucket handles at
 * random on each call. Long counters go straight to the bucket's atomic counter. Double counters
 * are stored as decimal strings and updated while holding a lock document named "lock." plus the
 * key, and a missing key is created through the cache's put. An expiry of exactly 1 makes both
 * kinds write to one of two keys that alternate each second. Failures are passed to
 * ExceptionFilter, logged and reported as -1.
 */
package com.wellebex.jrescloud.cache.couchbase.counter;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.StringDocument;
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.couchbase.HSCouchBaseCache;
import com.wellebex.jrescloud.cache.couchbase.util.CouchbaseExpiryHandler;
import com.wellebex.jrescloud.cache.exception.BaseCacheException;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSCouchbaseCounter implements HSCounter {
    private static final Logger LOGGER = LoggerFactory.getLogger(HSCouchbaseCounter.class);
    /**
     * Seeded with 47, so every instance picks buckets in the same order; one Random can be shared
     * between threads.
     */
    private Random random = new Random(47);
    /**
     * Must be non-empty: an empty list makes nextInt throw before the try block is entered, so
     * that exception is not turned into -1.
     */
    private List<Bucket> buckets;
    private HSCouchBaseCache couchBaseCache;

    public HSCouchbaseCounter(List<Bucket> buckets, HSCouchBaseCache couchBaseCache) {
        this.buckets = buckets;
        this.couchBaseCache = couchBaseCache;
    }

    /**
     * Adds 1, and through the overloads below starts a missing key at 1 with expiry 0.
     */
    public long counter(String key) {
        return counter(key, 1L);
    }

    public long counter(String key, long delta) {
        return counter(key, delta, 1L);
    }

    public long counter(String key, long delta, long initial) {
        return counter(key, delta, initial, 0L);
    }

    /**
     * A missing key is created with initial and that value is returned without delta added; an
     * existing key gets delta added atomically on the server.
     */
    public long counter(String key, long delta, long initial, long expiry) {
        ValueFilter.checkKey(key);
        Bucket bucket = buckets.get(random.nextInt(buckets.size()));
        try {
            if (expiry == 1) {
                // The suffix is the parity of the current epoch second, so at second 41 the key
                // becomes key.1 and at second 42 key.0.
                key += "." + System.currentTimeMillis() / 1000 % 2;
            }

            // The converted value is cast to int below because the bucket's counter call takes an
            // int expiry.
            expiry = CouchbaseExpiryHandler.expiryTimeHandler(expiry);

            return bucket.counter(key, delta, initial, (int) expiry).content();
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("HSCouchbaseCounter: ", e);
            // Callers get -1 whenever the operation fails and ExceptionFilter returns normally.
            return -1;
        }
    }

    public double counter(String key, double delta) {
        return counter(key, delta, 1);
    }

    public double counter(String key, double delta, double initial) {
        return counter(key, delta, initial, 0);
    }

    /**
     * Unlike the long version, the exists check, read and write are separate calls, so only the
     * lock document keeps concurrent callers of this method from overwriting each other.
     */
    public double counter(String key, double delta, double initial, long expiry) {
        ValueFilter.checkKey(key);
        Bucket bucket = buckets.get(random.nextInt(buckets.size()));
        // put and the retry convert the caller's expiry (and suffix the key) themselves.
        final String rawKey = key;
        final long rawExpiry = expiry;

        try {
            if (expiry == 1) {
                key += "." + System.currentTimeMillis() / 1000 % 2;
            }

            expiry = CouchbaseExpiryHandler.expiryTimeHandler(expiry);
            double result = 0;
            if (bucket.exists(key)) {
                boolean lock = false;
                try {
                    while (!lock) {
                        try {
                            // Retries at once, without pausing, until the insert succeeds; the
                            // 10-second expiry frees a lock whose holder never removes it.
                            bucket.insert(StringDocument.create("lock." + key, 10, "distributedLock"));
                            lock = true; // 抢到锁
                        } catch (DocumentAlreadyExistsException e) {
                            //do nothing
                        }
                    }
                    BigDecimal oldValue = new BigDecimal(bucket.get(key, StringDocument.class).content());
                    // Double.toString keeps the short decimal form, so 0.1 is added as exactly 0.1
                    // rather than the long binary expansion that new BigDecimal(0.1) gives; for
                    // example 0.2 plus 0.1 stores "0.3".
                    BigDecimal deltaValue = new BigDecimal(Double.toString(delta));
                    result = oldValue.add(deltaValue).doubleValue();
                    // A negative converted expiry is written as 0.
                    bucket.upsert(StringDocument.create(key, (int) Math.max(expiry, 0), String.valueOf(result)));
                } finally {
                    // Runs even when the read or parse fails, once this caller holds the lock.
                    // A lock document that has already expired is ignored.
                    if (lock) {
                        try {
                            bucket.remove("lock." + key);
                        } catch (DocumentDoesNotExistException e) {
                            //do nothing
                        }
                    }
                }
            } else {
                // With a negative converted expiry nothing is written and the method returns 0.
                if (expiry >= 0) {
                    try {
                        // A new key starts at initial, not initial plus delta, as the long counter
                        // does for missing keys.
                        couchBaseCache.put(key, initial, rawExpiry, false);
                        result = initial;
                    } catch (BaseCacheException e) {
                        // Runs the whole operation again from the exists check and returns its
                        // result.
                        result = counter(rawKey, delta, initial, rawExpiry);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            ExceptionFilter.checkException(e);
            LOGGER.error("HSCouchbaseCounter: ", e);
            return -1;
        }
    }
}
