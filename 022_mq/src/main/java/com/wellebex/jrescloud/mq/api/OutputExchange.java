/*
 * Contract for sending a Message to a named destination, either one-way or waiting up to a timeout
 * for a result typed by the caller.
 */
package com.wellebex.jrescloud.mq.api;

import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.Message;

public interface OutputExchange {

    void publish(String destination, Message msg) throws BaseMqException;

    <T> T publishAndReceive(String destination, Message msg, long timeout) throws BaseMqException;

}
