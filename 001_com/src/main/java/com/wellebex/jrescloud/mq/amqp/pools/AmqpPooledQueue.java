/*
 * Holds up to capacity connections for one binder in a bounded blocking deque. The constructor
 * opens initSize connections via increase and, if that throws, closes those already queued before
 * rethrowing. currSize counts connections created, not those idle in the deque; borrowing and
 * returning change only the deque.
 */
package com.wellebex.jrescloud.mq.amqp.pools;

import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.rabbitmq.client.Connection;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Bounded deque of connections for one binder. Connections are only added through increase and
 * are closed here only when construction fails.
 */
public class AmqpPooledQueue {
	
	/**
	 * 连接池大小	
	 */
	private int capacity;	

	/**
	 * 连接队列
	 */
	private LinkedBlockingDeque<Connection> queue;
	
	/**
	 * 当前已创建的连接数，扩容时需要控制并发
	 */
	private volatile int currSize;
	
	/**
	 * 初始大小
	 */
	private volatile int initSize;
	
	private String binderId;
	
	
	public AmqpPooledQueue(String binderId, int capacity, int initSize){
		this.capacity = capacity;		
		this.binderId = binderId;
		this.initSize = initSize;
		// Bounding the deque by capacity makes offer in returnConn return false once it is full.
		queue = new LinkedBlockingDeque<>(this.capacity);
		try {
			increase(initSize);
		} catch (RuntimeException e) {
			Connection c;
			while ((c = queue.poll()) != null) {
				try {
					c.close();
				} catch (Exception ignore) {
				}
			}
			throw e;
		}
	}
	
	/**
	 * 在最大大小范围内扩容，用于各种情况的扩容，初始扩容、临时扩容
	 * @param size
	 */
	public synchronized boolean  increase(int size){		
		// Clamps growth to the room left: capacity 5, currSize 3, size 4 gives s=2; size 1 gives
		// s=1; a full queue gives s=0 and returns false.
		int s = 0;
		if(currSize + size >= capacity ){
			s = capacity - currSize;
		}else if(currSize + size  < capacity){
			s = size;
		}
		boolean flag = false;
		for (int i = 0; i < s; i++) {
			try {
				Connection conn  =  AmqpContext.getConn(binderId, true);		
				// addFirst puts a new connection at the head, so the next poll hands it out first.
				queue.addFirst(conn);
				flag = true;
			} catch (Exception e) {
				// 扩容操作中发生异常，则不在该队列上操作，抛出异常
				throw new BaseMqException(MqErrorCode.DEFAULT, e,  "Create a 【"+ binderId+"】 AMQP Connection failed.");
			}	
			// Counted only after the add succeeds; a failure mid-loop keeps earlier connections
			// queued and counted.
			currSize++;
		}
		return flag;
	}
	
	
	/**
	 * 获取Connection，超时时间默认为60秒 
	 * 
	 */
	
	public Connection getConn() throws InterruptedException{
		return getConn(60L, TimeUnit.SECONDS);
	}
	
	/**
	 * 获取Connection 
	 * @param timeout 超时时间
	 * @param unit
	 */
	public Connection getConn(long timeout, TimeUnit unit) throws InterruptedException {		
		// Returns null when the timeout passes with the deque still empty.
		return  queue.poll(timeout, unit);
	}
	/**
	 * 归还一个 Connection 到队列中
	 * @param conn
	 * @return
	 */
	public boolean returnConn(Connection  conn){
		return queue.offer(conn);
	}

	public int getInitSize() {
		return initSize;
	}

	public int getCurrSize() {
		return currSize;
	}	
	/**
	 * Compares connections created, not idle connections, so a full pool can still have an empty
	 * deque.
	 */
	public boolean isFull(){
		return currSize == capacity;
	}	
}
