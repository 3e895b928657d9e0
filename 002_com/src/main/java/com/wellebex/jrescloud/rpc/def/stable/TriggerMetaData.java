package com.wellebex.jrescloud.rpc.def.stable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A watched ZooKeeper path: the registry address it lives on and how its watch is triggered.
 * Equal by all three, so a path is monitored once.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class TriggerMetaData {

    private final String zkAddress;

    private final String path;

    private final WatchTriggerType type;
}
