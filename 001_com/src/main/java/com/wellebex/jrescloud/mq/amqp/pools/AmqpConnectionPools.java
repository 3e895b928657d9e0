/*
 * Keeps one AmqpPooledQueue per binder id, created on first request. The queue's starting size is
 * derived from how many input and output bindings use the binder, capped by the binder's pool
 * size. Each getConn recomputes that size and adds one connection when the queue holds fewer than
 * that and is not full. Callers borrow with getConn and hand back with returnConn.
 */
package com.wellebex.jrescloud.mq.amqp.pools;

import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.rabbitmq.client.Connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AmqpConnectionPools {
	private AmqpConnectionPools() {}
	
	/**
	 * Keyed by binder id; entries are added here and never removed.
	 */
	private static Map<String, AmqpPooledQueue> conns = new ConcurrentHashMap<>();
	
	private static Object lock = new Object();	
	
	private static final String CONTEXT_NAME = "amqpContext";
	
	/**
	 * 获取binder名称为binderId的connection
	 * @param binderId
	 * @return
	 */
	public static Connection  getConn(String binderId){
		return getConn(binderId, 60L);
	}
	
	/**
	 * Example: 2 inputs plus 3 outputs on a binder with pool size 4 gives t=5, capped to 4; a
	 * binder no binding uses gives 1.
	 */
	private static int getRightSize(AmqpBinder binder){
		Map<String, AmqpBinding> in = SpringContext.getBean(CONTEXT_NAME, AmqpContext.class).getInputBindings();
		int inputSize = 0;
		for (AmqpBinding b : in.values()) {
			if (StringUtils.equals(b.getBinder(), binder.getBinderId())) {
				inputSize++;
			}
		}
		int outputSize = 0;
		Map<String, AmqpBinding> out = SpringContext.getBean(CONTEXT_NAME, AmqpContext.class).getOutputBindings();
		for (AmqpBinding b :out.values()) {
			if (StringUtils.equals(b.getBinder(), binder.getBinderId())) {
				outputSize++;
			}
		}
		
		int t = inputSize + outputSize;
		
		if(t <= 0){
			return 1;
		}
		if(t > binder.getPoolSize()){
			return binder.getPoolSize();
		}
		return t;		
	}
	/**
	 * 获取binder名称为binderId的connection
	 * @param binderId
	 * @param timeout
	 * @return
	 */
	public static Connection  getConn(String binderId, long timeout){
		AmqpContext context = SpringContext.getBean(CONTEXT_NAME, AmqpContext.class);
		AmqpBinder binder = context.getBinder(binderId);		
		if(binder == null){
			throw new BaseMqException(MqErrorCode.CONFIG, "Get amqp binder ["+ binderId+"] failed." );
		}
		// Double-checked under the shared lock so only one queue is built per binder; if the
		// constructor throws, no entry is stored.
		if(!conns.containsKey(binderId)){
			synchronized (lock) {
				if(!conns.containsKey(binderId)){
					AmqpPooledQueue queue = new AmqpPooledQueue(binderId, binder.getPoolSize(), getRightSize(binder));
					conns.put(binderId, queue);	
				}
			}
		}
		if(conns.containsKey(binderId)){
			// The binder's monitor serializes growth and borrowing per binder; it stays held while
			// waiting in the poll below.
			synchronized (binder) {
				try {
					AmqpPooledQueue queue = conns.get(binderId);
					//rs计算连接池正确的大小，如果连接池的配置大都正常的话，是不需要动态扩容的
					int rs = getRightSize(binder);
					// Grows by at most one per call: with currSize 2 and rs now 3 after a new
					// binding, one connection is added.
					if(!queue.isFull() && rs > queue.getCurrSize()){
						queue.increase(1);
					}					
					// Waits up to timeout seconds and returns null, not an exception, when no
					// connection comes back in time.
					return queue.getConn(timeout, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new BaseMqException(MqErrorCode.DEFAULT, e,  "Try to get a 【"+ binderId+"】 amqp connection from queue timeout.");	
				}			
			}		
		}
		
		return null;
	}
	/**
	 * 归还名称为binderId的connection
	 * @param binderId
	 * @param conn
	 */
	public static void returnConn(String binderId, Connection conn){
		// Null connections and binder ids with no queue are ignored.
		if(conn  == null){
			return ;
		}
		if(conns.containsKey(binderId)){
			conns.get(binderId).returnConn(conn);
		}
	}
}
