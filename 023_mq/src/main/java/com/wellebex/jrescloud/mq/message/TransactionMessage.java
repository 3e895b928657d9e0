/*
 * Pairs a Message with an instance id as a plain mutable holder, with no validation or behaviour
 * of its own.
 */
package com.wellebex.jrescloud.mq.message;

public class TransactionMessage {
    
    private String instanceId;
    
    private Message message;
    
    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    public Message getMessage() {
        return message;
    }
    public void setMessage(Message message) {
        this.message = message;
    }

}
