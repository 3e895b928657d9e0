package com.wellebex.jrescloud.mq.entrust.model;

import lombok.Data;

/**
 * One stored message of the reliable ("entrust") mode: a row of the table
 * mqmsg_&lt;name&gt;_&lt;group&gt;_&lt;version&gt;[_&lt;partition&gt;].
 */
@Data
public class MqMsg {

    private Long id;

    /** the table the row lives in, not a column */
    private String tableName;

    private String instanceId;

    private String msgUuid;

    private String topic;

    /** the message headers as JSON */
    private String headers;

    private String payloadClass;

    /** the payload serialized with Kryo */
    private byte[] payload;

    /** 0 stored, 2 sent, 3 failed */
    private Integer sendingStatus;

    /** yyyyMMddHHmmss, not resent before then */
    private String canSendDatetime;

    private Integer retryCount;

    /** yyyyMMddHHmmss */
    private String createDatetime;
}
