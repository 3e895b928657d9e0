/*
 * Wraps one ProtobufChannelApi and forwards start, send and destroy to it unchanged. This lets
 * ProtobufChannel hold either the Kafka or the JSON-log sender behind one type.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.msg.HslogmsgWrapper;

/**
 * 适配器，用于适配不同格式的消息
 * 
 *
 */
public class ChannelAdapter {
	private ProtobufChannelApi channel;

    public ChannelAdapter(ProtobufChannelApi channel) {
        this.channel = channel;
    }

    public void start(){
        channel.start();
    }

    public void send(HslogmsgWrapper wrappedMsg) {
    	channel.send(wrappedMsg);
    }

    public void destroy(){
    	channel.destroy();
    }

	public ProtobufChannelApi getChannel() {
		return channel;
	}

}
