package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for top.thinkin.lightd.db.ZSet (written from the calls of 007_local): sorted sets of
 * byte members with long scores, ordered by score, then by member. A key disappears when its last
 * member is removed.
 */
public class ZSet {

    private final Store store;

    ZSet(Store store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Long> zset(String key) throws StoreException {
        return store.get(key, HashMap.class);
    }

    /** Adds a member or sets the score of an existing one. */
    @SuppressWarnings("unchecked")
    public void add(String key, byte[] member, long score) throws StoreException {
        synchronized (store) {
            store.getOrCreate(key, HashMap.class, HashMap::new).put(Store.member(member), score);
        }
    }

    /** As {@link #add}, and when ttl &gt; 0 sets the set's expiry in seconds. */
    public void addMayTTL(String key, int ttl, byte[] member, long score) throws StoreException {
        synchronized (store) {
            add(key, member, score);
            if (ttl > 0) {
                store.expire(key, ttl);
            }
        }
    }

    public long size(String key) throws StoreException {
        synchronized (store) {
            HashMap<String, Long> zset = zset(key);
            return zset == null ? 0 : zset.size();
        }
    }

    /** Up to limit members with minScore &lt;= score &lt;= maxScore, lowest score first. */
    public List<Entry> range(String key, long minScore, long maxScore, int limit) throws StoreException {
        synchronized (store) {
            List<Entry> found = new ArrayList<>();
            HashMap<String, Long> zset = zset(key);
            if (zset != null) {
                zset.entrySet().stream()
                        .filter(e -> e.getValue() >= minScore && e.getValue() <= maxScore)
                        .sorted(Map.Entry.<String, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey()))
                        .limit(Math.max(limit, 0))
                        .forEach(e -> found.add(new Entry(Store.bytes(e.getKey()))));
            }
            return found;
        }
    }

    /** Removes what {@link #range} with the same arguments gives; returns how many. */
    public int rangeDel(String key, long minScore, long maxScore, int limit) throws StoreException {
        synchronized (store) {
            List<Entry> found = range(key, minScore, maxScore, limit);
            remove(key, found.stream().map(Entry::getValue).toArray(byte[][]::new));
            return found.size();
        }
    }

    /** The member's score, or null when it is not in the set. */
    public Long score(String key, byte[] member) throws StoreException {
        synchronized (store) {
            HashMap<String, Long> zset = zset(key);
            return zset == null ? null : zset.get(Store.member(member));
        }
    }

    /** The scores of the members, null for those not in the set. */
    public List<Long> score(String key, byte[]... members) throws StoreException {
        synchronized (store) {
            List<Long> scores = new ArrayList<>();
            for (byte[] member : members) {
                scores.add(score(key, member));
            }
            return scores;
        }
    }

    public void remove(String key, byte[]... members) throws StoreException {
        synchronized (store) {
            HashMap<String, Long> zset = zset(key);
            if (zset != null) {
                for (byte[] member : members) {
                    zset.remove(Store.member(member));
                }
                store.dropIfEmpty(key, zset.size());
            }
        }
    }

    public boolean isExist(String key) throws StoreException {
        synchronized (store) {
            return zset(key) != null;
        }
    }

    public RIterator<ZSet> iterator(String key) throws StoreException {
        return new RIterator<>(range(key, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE));
    }

    public static class Entry {
        private final byte[] value;

        Entry(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }
}
