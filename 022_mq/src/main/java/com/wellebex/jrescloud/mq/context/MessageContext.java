package com.wellebex.jrescloud.mq.context;

import com.wellebex.jrescloud.mq.result.ConsumeResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What a consumer learns about a received message besides its headers and payload. A listener may
 * set {@link #setConsumeResult} to have the message retried or rejected instead of acknowledged.
 */
@Getter
@Setter
@ToString
public class MessageContext {

    private String topic;

    private String contentType;

    private String contentEncoding;

    private String payloadClass;

    private ConsumeResult consumeResult;
}
