/*
 * Carries a registry change to listeners. It holds the change type, the channel that saw it, the
 * base rule and rule-file paths, and optional data set after construction. The event source is
 * kept by EventObject.
 */
package com.wellebex.jrescloud.common.event;

import com.wellebex.jrescloud.common.channel.AbstractReadChannel;

import java.util.EventObject;

/**
 * 注册中心的事件
 *
 */
public class ChannelEvent extends EventObject {

    private static final long serialVersionUID = -5697311200073043492L;

    /**
     * DATA_UPDATE or DATA_REMOVE. It stays null when the single-argument constructor is used.
     */
    private Type                type;
    /**
     * Not set by any constructor; the publisher side fills it in with setData before dispatch.
     */
    private String              data;
    private AbstractReadChannel channel;
    private String              baseRulePath;
    private String              baseRuleFilePath;

    public ChannelEvent(Object source) {
        super(source);
    }

    public ChannelEvent(Object source, Type type) {
        super(source);
        this.type = type;
    }

    /**
     * Used when listeners need the channel and base paths to read further rule data from.
     */
    public ChannelEvent(Object source, Type type, AbstractReadChannel channel, String baseRulePath, String baseRuleFilePath) {
        super(source);
        this.type = type;
        this.channel = channel;
        this.baseRulePath = baseRulePath;
        this.baseRuleFilePath = baseRuleFilePath;
    }

    public AbstractReadChannel getChannel() {
        return this.channel;
    }

    public Type getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBaseRulePath() {
        return baseRulePath;
    }

    public String getBaseRuleFilePath() {
        return baseRuleFilePath;
    }

    public enum Type {
        DATA_UPDATE, DATA_REMOVE
    }
}
