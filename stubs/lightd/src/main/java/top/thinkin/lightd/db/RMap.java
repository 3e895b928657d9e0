package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for top.thinkin.lightd.db.RMap (written from the calls of 007_local): maps of string
 * fields to byte values. A map key disappears when its last field is removed.
 */
public class RMap {

    private final Store store;

    RMap(Store store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, byte[]> map(String key) throws StoreException {
        return store.get(key, LinkedHashMap.class);
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, byte[]> create(String key) throws StoreException {
        return store.getOrCreate(key, LinkedHashMap.class, LinkedHashMap::new);
    }

    /** Adds or replaces the given fields. */
    public void put(String key, Map<String, byte[]> fields) throws StoreException {
        synchronized (store) {
            create(key).putAll(fields);
        }
    }

    public void put(String key, String field, byte[] value) throws StoreException {
        synchronized (store) {
            create(key).put(field, value);
        }
    }

    /** Adds or replaces a field and, when ttl &gt; 0, sets the map's expiry in seconds. */
    public void putTTL(String key, String field, byte[] value, int ttl) throws StoreException {
        synchronized (store) {
            create(key).put(field, value);
            if (ttl > 0) {
                store.expire(key, ttl);
            }
        }
    }

    public void remove(String key, String... fields) throws StoreException {
        synchronized (store) {
            LinkedHashMap<String, byte[]> map = map(key);
            if (map != null) {
                for (String field : fields) {
                    map.remove(field);
                }
                store.dropIfEmpty(key, map.size());
            }
        }
    }

    public boolean isExist(String key) throws StoreException {
        synchronized (store) {
            return map(key) != null;
        }
    }

    public int size(String key) throws StoreException {
        synchronized (store) {
            LinkedHashMap<String, byte[]> map = map(key);
            return map == null ? 0 : map.size();
        }
    }

    public void delete(String key) throws StoreException {
        synchronized (store) {
            if (map(key) != null) {
                store.data.remove(key);
            }
        }
    }

    public byte[] get(String key, String field) throws StoreException {
        synchronized (store) {
            LinkedHashMap<String, byte[]> map = map(key);
            return map == null ? null : map.get(field);
        }
    }

    /** The fields present among those asked for, in the order asked. */
    public Map<String, byte[]> get(String key, String... fields) throws StoreException {
        synchronized (store) {
            Map<String, byte[]> found = new LinkedHashMap<>();
            LinkedHashMap<String, byte[]> map = map(key);
            for (String field : fields) {
                if (map != null && map.containsKey(field)) {
                    found.put(field, map.get(field));
                }
            }
            return found;
        }
    }

    public RIterator<RMap> iterator(String key) throws StoreException {
        synchronized (store) {
            List<Entry> entries = new ArrayList<>();
            LinkedHashMap<String, byte[]> map = map(key);
            if (map != null) {
                map.forEach((field, value) -> entries.add(new Entry(field, value)));
            }
            return new RIterator<>(entries);
        }
    }

    public static class Entry {
        private final String key;
        private final byte[] value;

        Entry(String key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public byte[] getValue() {
            return value;
        }
    }
}
