package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for top.thinkin.lightd.db.DB, the embedded key-value store used by the local cache of
 * 007_local (the library is not on Maven Central). Written from its callers: a store under a data
 * directory with key-value, list, map, set and sorted-set structures, expiry per key, and store
 * errors as the checked {@link StoreException}. Data live in memory; {@link #close()} saves them
 * under the directory and the next {@link #build} there reads them back. Builds of one directory
 * share one store while it is open.
 */
public class DB {

    private static final Map<String, Store> OPEN = new HashMap<>();

    private final String dir;
    private final Store store;
    private final RKv rKv;
    private final RList list;
    private final RMap map;
    private final RSet set;
    private final ZSet zSet;

    private DB(String dir, Store store) {
        this.dir = dir;
        this.store = store;
        this.rKv = new RKv(store);
        this.list = new RList(store);
        this.map = new RMap(store);
        this.set = new RSet(store);
        this.zSet = new ZSet(store);
    }

    /**
     * Opens the store of a data directory, creating the directory if needed.
     *
     * @param autoclear true starts from an empty store, dropping what an earlier close saved there
     */
    public static DB build(String dir, boolean autoclear) throws StoreException {
        String path;
        try {
            path = new File(dir).getCanonicalPath();
        } catch (IOException e) {
            throw new StoreException("bad data directory " + dir, e);
        }
        synchronized (OPEN) {
            Store store = OPEN.get(path);
            if (store == null) {
                store = new Store(new File(path), autoclear);
                OPEN.put(path, store);
            } else if (autoclear) {
                store.data.clear();
            }
            return new DB(path, store);
        }
    }

    public RKv getrKv() {
        return rKv;
    }

    public RList getList() {
        return list;
    }

    public RMap getMap() {
        return map;
    }

    public RSet getSet() {
        return set;
    }

    public ZSet getzSet() {
        return zSet;
    }

    /** Removes every key of the store. */
    public void clear() throws StoreException {
        synchronized (store) {
            store.data.clear();
        }
    }

    /** Saves the store under its directory; a later build of the directory reads it back. */
    public void close() throws StoreException {
        synchronized (OPEN) {
            store.save();
            OPEN.remove(dir, store);
        }
    }
}
