package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for top.thinkin.lightd.db.RSet (written from the calls of 007_local): sets of byte
 * values, compared by content. A set key disappears when its last member is removed.
 */
public class RSet {

    private final Store store;

    RSet(Store store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashSet<String> set(String key) throws StoreException {
        return store.get(key, LinkedHashSet.class);
    }

    public void add(String key, byte[]... members) throws StoreException {
        synchronized (store) {
            LinkedHashSet<String> set = store.getOrCreate(key, LinkedHashSet.class, LinkedHashSet::new);
            for (byte[] member : members) {
                set.add(Store.member(member));
            }
            store.dropIfEmpty(key, set.size());
        }
    }

    public void remove(String key, byte[]... members) throws StoreException {
        synchronized (store) {
            LinkedHashSet<String> set = set(key);
            if (set != null) {
                for (byte[] member : members) {
                    set.remove(Store.member(member));
                }
                store.dropIfEmpty(key, set.size());
            }
        }
    }

    public boolean contains(String key, byte[] member) throws StoreException {
        synchronized (store) {
            LinkedHashSet<String> set = set(key);
            return set != null && set.contains(Store.member(member));
        }
    }

    public boolean isExist(String key) throws StoreException {
        synchronized (store) {
            return set(key) != null;
        }
    }

    public int size(String key) throws StoreException {
        synchronized (store) {
            LinkedHashSet<String> set = set(key);
            return set == null ? 0 : set.size();
        }
    }

    public RIterator<RSet> iterator(String key) throws StoreException {
        synchronized (store) {
            List<Entry> entries = new ArrayList<>();
            LinkedHashSet<String> set = set(key);
            if (set != null) {
                set.forEach(member -> entries.add(new Entry(Store.bytes(member))));
            }
            return new RIterator<>(entries);
        }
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
