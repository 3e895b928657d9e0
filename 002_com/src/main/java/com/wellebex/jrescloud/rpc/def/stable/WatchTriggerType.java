/*
 * Kinds of ZooKeeper watch that a trigger event should re-fire, each with a fixed numeric code
 * from 1 to 4.
 */
package com.wellebex.jrescloud.rpc.def.stable;

/**
 * zookeeper 节点观察器触发类型
 */
public enum WatchTriggerType {
    /**
     * 节点内容变更
     */
    DATA_CHANGE(1),
    PARENT_PATH_CHANGE(2),
    /**
     * 该节点下的子节点发生变更
     */
    CHILD_PATH_CHANGE(3),

    /**
     * TreeCache 中子节点发生变更
     */
    TREE_CACHE_CHILD_CHANGE(4);

    private final int code;

    private WatchTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
