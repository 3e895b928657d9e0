/*
 * Holds a message's id, topic and free-form string headers in one concurrent map, and keeps the
 * payload, expiration and priority in separate fields. The id and topic are simply the "id" and
 * "topic" entries of that map. The message UUID is created on first request and stored under
 * "hs-mq-msg-uuid", so it travels with the headers. The static build methods set the topic, the
 * payload and any extra headers, then call getMsgUUID, so every built message leaves with a UUID
 * header; a UUID already present in the supplied headers is kept.
 */
package com.wellebex.jrescloud.mq.message;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class DefaultMessage implements Message, Serializable {
    
    private static final long serialVersionUID = 1L;

    // 消息唯一标识，取自消息头，没有则生成
    private String uuid;

    // 消息过期时间
    private Long expiration = null;

    // 优先级
    private Integer priority;

    // 消息头 包含：ID，TOPIC
    private final Map<String, String> header = new ConcurrentHashMap<String, String>();

    // 消息体
    private Object payLoad;

    @Override
    public String getMsgId() {
        return header.get("id");
    }

    @Override
    public String getTopic() {
        return header.get("topic");
    }

    @Override
    public <T> T getPayload() {
        // Unchecked cast: the type is not checked here, so a mismatch surfaces as a
        // ClassCastException at the caller's assignment.
        return (T) payLoad;
    }

    @Override
    public boolean setPayload(Object payload) {
        this.payLoad = payload;
        return true;
    }

    @Override
    public void setMsgId(final String messageId) {

        // ConcurrentHashMap rejects null keys and values, so a null id or topic throws
        // NullPointerException instead of clearing the entry.
        header.put("id", messageId);
    }

    @Override
    public void setTopic(final String topic) {
        header.put("topic", topic);
    }

    @Override
    public String getHeader(final String key) {
        // A null or empty key returns null without querying the map, because
        // ConcurrentHashMap.get(null) would throw.
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        return header.get(key);
    }

    public void setHeader(final String key, final String value) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        this.header.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, not a copy, so changes made by a caller change this message's id,
        // topic and UUID header directly.
        return header;
    }

    @Override
    public void setHeaders(final Map<String, String> headers) {
        // A null or empty map leaves the existing headers as they are; otherwise entries are
        // merged, overwriting equal keys, and empty keys are skipped by setHeader.
        if (CollectionUtils.isEmpty(headers)) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            this.setHeader(entry.getKey(), entry.getValue());
        }
    }

    public void ack() {
        
        
    }
    
    
    public static Message build(String topic, Object payload) {
        Message message = new DefaultMessage();
        message.setTopic(topic);
        message.setPayload(payload);
        message.getMsgUUID();
        return message;
    }
    
    public static Message build(String topic, Object payload, Map<String, String> headers) {
        Message message = new DefaultMessage();
        message.setTopic(topic);
        message.setPayload(payload);
        // Headers are applied after the topic, so a "topic" entry in them overrides the topic
        // argument; the UUID call comes last, so a supplied "hs-mq-msg-uuid" is reused.
        message.setHeaders(headers);
        message.getMsgUUID();
        return message;
    }

    @Override
    public synchronized String getMsgUUID() {
        uuid = this.header.get("hs-mq-msg-uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            this.header.put("hs-mq-msg-uuid", uuid);
        }
        return uuid;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
