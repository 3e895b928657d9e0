package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for top.thinkin.lightd.db.RList (written from the calls of 007_local): lists of byte
 * values. A list key disappears when its last element is taken.
 */
public class RList {

    private final Store store;

    RList(Store store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<byte[]> list(String key) throws StoreException {
        return store.get(key, ArrayList.class);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<byte[]> create(String key) throws StoreException {
        return store.getOrCreate(key, ArrayList.class, ArrayList::new);
    }

    /** Appends a value. */
    public void add(String key, byte[] value) throws StoreException {
        synchronized (store) {
            create(key).add(value);
        }
    }

    /** Appends a value and, when ttl &gt; 0, sets the list's expiry in seconds. */
    public void addMayTTL(String key, byte[] value, int ttl) throws StoreException {
        synchronized (store) {
            create(key).add(value);
            if (ttl > 0) {
                store.expire(key, ttl);
            }
        }
    }

    /** Replaces the element at index; a missing list or index fails with "index out of range". */
    public void set(String key, int index, byte[] value) throws StoreException {
        synchronized (store) {
            ArrayList<byte[]> list = list(key);
            if (list == null || index < 0 || index >= list.size()) {
                throw new StoreException("index out of range: " + index);
            }
            list.set(index, value);
        }
    }

    public void ttl(String key, int ttl) throws StoreException {
        synchronized (store) {
            store.expire(key, ttl);
        }
    }

    /** Takes up to num elements from the head (all when num &lt;= 0), in list order. */
    public List<byte[]> blpop(String key, int num) throws StoreException {
        return pop(key, num, true);
    }

    /** Takes up to num elements from the tail (all when num &lt;= 0), the last one first. */
    public List<byte[]> brpop(String key, int num) throws StoreException {
        return pop(key, num, false);
    }

    private List<byte[]> pop(String key, int num, boolean head) throws StoreException {
        synchronized (store) {
            List<byte[]> taken = new ArrayList<>();
            ArrayList<byte[]> list = list(key);
            if (list == null) {
                return taken;
            }
            int n = num <= 0 ? list.size() : Math.min(num, list.size());
            for (int i = 0; i < n; i++) {
                taken.add(list.remove(head ? 0 : list.size() - 1));
            }
            store.dropIfEmpty(key, list.size());
            return taken;
        }
    }

    public boolean isExist(String key) throws StoreException {
        synchronized (store) {
            return list(key) != null;
        }
    }

    /** Removes the element at index; an index outside the list fails with "index out of range". */
    public void ldelete(String key, int index) throws StoreException {
        synchronized (store) {
            ArrayList<byte[]> list = list(key);
            if (list == null || index < 0 || index >= list.size()) {
                throw new StoreException("index out of range: " + index);
            }
            list.remove(index);
            store.dropIfEmpty(key, list.size());
        }
    }

    public int size(String key) throws StoreException {
        synchronized (store) {
            ArrayList<byte[]> list = list(key);
            return list == null ? 0 : list.size();
        }
    }

    public RIterator<RList> iterator(String key) throws StoreException {
        synchronized (store) {
            List<Entry> entries = new ArrayList<>();
            ArrayList<byte[]> list = list(key);
            for (int i = 0; list != null && i < list.size(); i++) {
                entries.add(new Entry(i, list.get(i)));
            }
            return new RIterator<>(entries);
        }
    }

    /** The element at index, or null past the end. */
    public byte[] get(String key, int index) throws StoreException {
        synchronized (store) {
            ArrayList<byte[]> list = list(key);
            return list == null || index < 0 || index >= list.size() ? null : list.get(index);
        }
    }

    public static class Entry {
        private final long index;
        private final byte[] value;

        Entry(long index, byte[] value) {
            this.index = index;
            this.value = value;
        }

        public long getIndex() {
            return index;
        }

        public byte[] getValue() {
            return value;
        }
    }
}
