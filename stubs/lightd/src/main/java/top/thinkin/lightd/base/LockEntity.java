package top.thinkin.lightd.base;

import java.util.concurrent.locks.Lock;

/**
 * Stand-in for top.thinkin.lightd.base.LockEntity (written from the calls of 007_local): the lock
 * taken by {@link KeyLock#lock(String)}, handed back to {@link KeyLock#unlock(LockEntity)}.
 */
public class LockEntity {

    final Lock lock;

    LockEntity(Lock lock) {
        this.lock = lock;
    }
}
