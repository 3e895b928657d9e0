/*
 * Caches debug traces grouped by trace id and keeps at most 500 trace ids. A RingQueue records ids
 * in arrival order; once it is full, the oldest id is evicted from both the queue and the map
 * before a new id is added. Traces for an id already present are appended without any eviction.
 */
package com.wellebex.jrescloud.rpc.def.manager.cache;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.DebugTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DebugTraceCache {
	private static int CACHE_CAPACITY = 500;
	private static Lock lock = new ReentrantLock();

	private static RingQueue queue = new RingQueue(CACHE_CAPACITY);
	private static Map<String, List<DebugTrace>> caches = new ConcurrentHashMap<String, List<DebugTrace>>();

	public static void put(String traceId, DebugTrace value) {

		// Double-checked creation: the first lookup skips the lock for known ids, and the second
		// lookup under the lock stops two threads from creating separate lists for the same new
		// id.
		List<DebugTrace> values = caches.get(traceId);
		if (null == values) {
			lock.lock();
			try {
				values = caches.get(traceId);
				if (null == values) {
					values = new ArrayList<DebugTrace>();

					if (queue.isFull()) {
						String temp = queue.remove();
						caches.remove(temp);
					}
					queue.add(traceId);

					caches.put(traceId, values);
				}

			} finally {
				lock.unlock();
			}

		}

		synchronized (values) {
			values.add(value);
		}
	}

	public static List<DebugTrace> get(String traceId, int num) {

		if (StringUtils.isEmpty(traceId)) {
			traceId = queue.getTail(num);
		}
		// no trace at that position
		if (null == traceId) {
			return null;
		}

		return caches.get(traceId);
	}

	public static Map<String, List<DebugTrace>> getAll() {
		return caches;
	}

	public static void clear() {
		if (queue.isEmpty() && caches.isEmpty()) {
			return;
		}
		lock.lock();
		try {
			queue = new RingQueue(CACHE_CAPACITY);

			caches = new ConcurrentHashMap<String, List<DebugTrace>>();
		} finally {
			lock.unlock();
		}
	}

}
