package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for top.thinkin.lightd.db.RKv (written from the calls of 007_local): plain key-value
 * entries. {@link #ttl}, {@link #getTtl} and {@link #del} act on a key of any structure. Counters
 * are kept as decimal text, so they read back like any stored number.
 */
public class RKv {

    private final Store store;

    RKv(Store store) {
        this.store = store;
    }

    /** Stores a value without expiry, replacing whatever the key held. */
    public void set(String key, byte[] value) throws StoreException {
        set(key, value, 0);
    }

    /** Stores a value that expires after ttlSec seconds (none when ttlSec &lt;= 0). */
    public void set(String key, byte[] value, int ttlSec) throws StoreException {
        if (value == null) {
            throw new StoreException("value of " + key + " is null");
        }
        synchronized (store) {
            store.data.put(key, new Store.Item(value));
            store.expire(key, ttlSec);
        }
    }

    public void set(Map<String, byte[]> values) throws StoreException {
        synchronized (store) {
            for (Map.Entry<String, byte[]> e : values.entrySet()) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    /** The value, or null when the key is missing, expired or holds a structure. */
    public byte[] get(String key) throws StoreException {
        synchronized (store) {
            Store.Item item = store.item(key);
            return item != null && item.value instanceof byte[] ? (byte[]) item.value : null;
        }
    }

    /** Sets the expiry of a key in seconds; 0 or less removes it. */
    public void ttl(String key, int ttlSec) throws StoreException {
        synchronized (store) {
            store.expire(key, ttlSec);
        }
    }

    public void del(String key) throws StoreException {
        synchronized (store) {
            store.data.remove(key);
        }
    }

    /** Seconds left before the key expires, -1 without expiry, -2 for a missing key. */
    public long getTtl(String key) throws StoreException {
        synchronized (store) {
            Store.Item item = store.item(key);
            if (item == null) {
                return -2;
            }
            if (item.expireAt == 0) {
                return -1;
            }
            return (item.expireAt - System.currentTimeMillis() + 999) / 1000;
        }
    }

    /** A missing key is set to initial (no expiry) and initial returned; otherwise delta is added. */
    public long incrNoTtl(String key, int delta, int initial) throws StoreException {
        return incr(key, delta, initial, 0);
    }

    /**
     * A missing key is set to initial with the given expiry and initial returned; otherwise delta is
     * added and the key keeps its expiry.
     */
    public long incr(String key, int delta, int initial, int ttlSec) throws StoreException {
        synchronized (store) {
            byte[] old = get(key);
            if (old == null) {
                if (store.item(key) != null) {
                    throw new StoreException("WRONGTYPE key " + key + " holds another kind of value");
                }
                set(key, Long.toString(initial).getBytes(StandardCharsets.UTF_8), ttlSec);
                return initial;
            }
            long value;
            try {
                value = Long.parseLong(new String(old, StandardCharsets.UTF_8).trim()) + delta;
            } catch (NumberFormatException e) {
                throw new StoreException("value of " + key + " is not an integer", e);
            }
            long expireAt = store.item(key).expireAt;
            store.data.put(key, new Store.Item(Long.toString(value).getBytes(StandardCharsets.UTF_8)));
            store.data.get(key).expireAt = expireAt;
            return value;
        }
    }
}
