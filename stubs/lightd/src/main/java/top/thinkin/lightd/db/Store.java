package top.thinkin.lightd.db;

import top.thinkin.lightd.base.StoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Part of the stand-in for top.thinkin.lightd (written from the calls of 007_local): the data of
 * one data directory. Keys of every structure share one key space; each key holds one structure
 * and may carry an expiry time. Kept in memory, saved to {@code <dir>/lightd.dat} on close and read
 * back on the next build. Every access holds the store's monitor.
 */
class Store {

    static final String FILE = "lightd.dat";

    static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object value;
        long expireAt;

        Item(Object value) {
            this.value = value;
        }
    }

    final File file;
    final Map<String, Item> data;

    @SuppressWarnings("unchecked")
    Store(File dir, boolean fresh) throws StoreException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new StoreException("cannot create data directory " + dir);
        }
        this.file = new File(dir, FILE);
        Map<String, Item> loaded = new HashMap<>();
        if (!fresh && file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                loaded = (Map<String, Item>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new StoreException("cannot read " + file, e);
            }
        }
        this.data = loaded;
    }

    synchronized void save() throws StoreException {
        data.values().removeIf(this::expired);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new StoreException("cannot write " + file, e);
        }
    }

    private boolean expired(Item item) {
        return item.expireAt > 0 && item.expireAt <= System.currentTimeMillis();
    }

    /** The live item of a key, or null; an expired item is dropped here. */
    Item item(String key) {
        Item item = data.get(key);
        if (item != null && expired(item)) {
            data.remove(key);
            return null;
        }
        return item;
    }

    /** The structure of a key if it is of the given type, null if the key is missing. */
    <T> T get(String key, Class<T> type) throws StoreException {
        Item item = item(key);
        if (item == null) {
            return null;
        }
        if (item.value.getClass() != type) {
            throw new StoreException("WRONGTYPE key " + key + " holds another kind of value");
        }
        return type.cast(item.value);
    }

    /** The structure of a key, created empty when missing. */
    <T> T getOrCreate(String key, Class<T> type, Supplier<T> empty) throws StoreException {
        T value = get(key, type);
        if (value == null) {
            value = empty.get();
            data.put(key, new Item(value));
        }
        return value;
    }

    /** Sets (seconds &gt; 0) or removes the expiry of an existing key. */
    void expire(String key, int seconds) {
        Item item = item(key);
        if (item != null) {
            item.expireAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        }
    }

    /** Drops a collection key once it holds nothing, as the structure commands do. */
    void dropIfEmpty(String key, int size) {
        if (size == 0) {
            data.remove(key);
        }
    }

    static String member(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String member) {
        return member.getBytes(StandardCharsets.ISO_8859_1);
    }
}
