/*
 * Contract for pulling messages from a named destination. Only the single consume declares
 * BaseMqException; the batch variant takes a timeout with its unit.
 */
package com.wellebex.jrescloud.mq.api;

import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface InputExchange {

    Message consume(String destination) throws BaseMqException;

    List<Message> batchConsume(String destination, long timeout, TimeUnit timeUnit);

}
