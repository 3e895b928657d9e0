package com.wellebex.jrescloud.common.event;

import lombok.Data;

/**
 * What a channel event is about: the rule node's full path, its name (the last path segment)
 * and whether it is a main rule or a file rule.
 */
@Data
public class ChannelEventSource {

    private Desc desc;

    private String path;

    private String name;

    public enum Desc {
        RULE_MAIN, RULE_FILE
    }
}
