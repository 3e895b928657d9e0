/*
 * Writes each message as JSON at info level through a logger with a fixed name. Where the output
 * lands depends on the logging setup for that name. start and destroy do nothing.
 */
package com.wellebex.jrescloud.trace.channel;

import com.wellebex.jrescloud.trace.msg.HslogmsgWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProtoBuf转换Json格式发送
 */
public class ProtobufJsonChannel implements ProtobufChannelApi {

    private static final Logger log = LoggerFactory.getLogger("com.wellebex.jrescloud.common.log.trace.Trace");

    @Override
    public void start() {
    }

    @Override
    public void send(HslogmsgWrapper wrappedMsg) {
    	// A null message is skipped without logging.
    	if(null != wrappedMsg) {
    		log.info(wrappedMsg.toJsonMsg());
    	}
    }

    @Override
    public void destroy() {

    }
}
