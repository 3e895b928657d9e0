/*
 * Generic commons-pool2 pool of channels; borrowing, returning and eviction all come from
 * GenericObjectPool, driven by the given factory and config.
 */
package com.wellebex.jrescloud.mq.amqp.pools.channel;

import com.rabbitmq.client.Channel;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class AmqpChannelPool  extends GenericObjectPool<Channel> {

	public AmqpChannelPool(PooledObjectFactory<Channel> factory, GenericObjectPoolConfig config) {
		super(factory, config);
	}
}
