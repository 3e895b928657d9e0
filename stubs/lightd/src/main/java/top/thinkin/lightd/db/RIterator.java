package top.thinkin.lightd.db;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for top.thinkin.lightd.db.RIterator (written from the calls of 007_local): walks a copy
 * of one structure's entries taken when the iterator was made. R names the structure; {@link #next()}
 * gives that structure's Entry.
 */
public class RIterator<R> implements AutoCloseable {

    private final Iterator<?> entries;

    RIterator(List<?> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    @SuppressWarnings("unchecked")
    public <E> E next() {
        return (E) entries.next();
    }

    @Override
    public void close() {
    }
}
