/*
 * Commons-pool2 factory that opens channels on one connection for a channel pool. When an output
 * invoker is given, each new channel is passed to it for asynchronous confirm setup before the
 * pool hands it out. The pool validates channels with isOpen and destroys them by closing.
 */
package com.wellebex.jrescloud.mq.amqp.pools.channel;

import com.wellebex.jrescloud.mq.amqp.AmqpOutputInvoker;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class AmqpChannelFactory  extends BasePooledObjectFactory<Channel>{
	
	private Connection connection;
	private AmqpOutputInvoker invoker;
	/**
	 * No invoker, so channels are created without any confirm setup.
	 */
	public AmqpChannelFactory(Connection connection){
		this(connection, null);
	}
	public AmqpChannelFactory(Connection connection,AmqpOutputInvoker invoker){
		this.connection = connection;
		this.invoker = invoker;
	}
	@Override
	public Channel create() throws Exception {
		Channel channel = connection.createChannel();
		if(invoker != null)
			invoker.initAsyncConfirmIfEnabled(channel);
		return channel;
	}

	@Override
	public PooledObject<Channel> wrap(Channel obj) {
		return new DefaultPooledObject<Channel>(obj);
	}
	

	/**
	 * 验证channel是否可用
	 * @param p
	 * @return
	 */
	public boolean validateObject(PooledObject<Channel> p) {
		// The pool calls this only when its config enables testing; a channel that reports closed
		// is then dropped and destroyed.
		return p.getObject().isOpen();
	}

	public void destroyObject(PooledObject<Channel> p) throws Exception {
		p.getObject().close();
	}
}
