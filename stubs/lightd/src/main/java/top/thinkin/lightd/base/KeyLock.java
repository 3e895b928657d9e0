package top.thinkin.lightd.base;

/**
 * Stand-in for top.thinkin.lightd.base.KeyLock (written from the calls of 007_local): a lock per
 * key string.
 */
public interface KeyLock {

    LockEntity lock(String key);

    void unlock(LockEntity entity);
}
