/*
 * Fixed-size circular buffer of strings: tail is the next slot to write, head is the oldest
 * element, and count is the number held. A capacity below 1 falls back to 500.
 */
package com.wellebex.jrescloud.rpc.def.manager.cache;

public class RingQueue {
	private static final int MAX_SIZE = 500;

	private int head = 0;
	private int tail = 0;
	private int count = 0;
	private int capacity = 0;
	private String[] arr = null;

	public RingQueue() {
		this(MAX_SIZE);
	}

	public RingQueue(int capacity) {
		if (capacity < 1) {
			capacity = MAX_SIZE;
		}
		this.capacity = capacity;
		arr = new String[capacity];
		head = 0;
		tail = 0;
	}

	public boolean isFull() {
		if (count == capacity) {
			return true;
		}
		return false;
	}

	public boolean isEmpty() {
		if (count == 0) {
			return true;
		}
		return false;
	}

	public boolean add(String val) {
		if (isFull()) {
			return false;
		}

		arr[tail] = val;
		tail = (tail + 1) % capacity;
		count += 1;
		return true;
	}

	public String remove() {
		if (isEmpty()) {
			return null;
		}

		if (!isFull()) {
			return null;
		}

		String res = arr[head];
		head = (head + 1) % capacity;
		count -= 1;
		return res;
	}

	// returns the element num positions before the most recently added one
	public String getTail(int num) {

		if (isEmpty()) {
			return null;
		}

		// num 0 is the newest element, and num must be below count.
		if (num > count - 1) {
			return null;
		}

		// Example with capacity 500, tail 2 and count 500: newIndex is 1, and num 3 gives position
		// 500 - (3 - 1) = 498, wrapping back past slot 0.
		int newIndex = tail - 1;
		if (newIndex == -1) {
			newIndex = capacity - 1;
		}

		int position = 0;
		if (newIndex > num) {
			position = newIndex - num;
		} else if (newIndex == num) {
			position = 0;
		} else if (newIndex < num) {
			position = capacity - (num - newIndex);
		}
		return arr[position];
	}

}
