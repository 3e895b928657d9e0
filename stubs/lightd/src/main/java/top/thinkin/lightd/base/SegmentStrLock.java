package top.thinkin.lightd.base;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for top.thinkin.lightd.base.SegmentStrLock (written from the calls of 007_local): keys
 * are spread by hash over a fixed number of reentrant locks.
 */
public class SegmentStrLock implements KeyLock {

    private final ReentrantLock[] segments;

    public SegmentStrLock(int segments) {
        this.segments = new ReentrantLock[segments];
        for (int i = 0; i < segments; i++) {
            this.segments[i] = new ReentrantLock();
        }
    }

    @Override
    public LockEntity lock(String key) {
        ReentrantLock lock = segments[Math.floorMod(key.hashCode(), segments.length)];
        lock.lock();
        return new LockEntity(lock);
    }

    @Override
    public void unlock(LockEntity entity) {
        entity.lock.unlock();
    }
}
