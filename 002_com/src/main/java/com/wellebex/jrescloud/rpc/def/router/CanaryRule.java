package com.wellebex.jrescloud.rpc.def.router;

import com.wellebex.jrescloud.common.constants.TruncateTypeEnum;
import com.wellebex.jrescloud.common.partition.support.RangeRule;

import lombok.Data;

import java.util.List;
import java.util.Set;

/**
 * A canary rule read from ZooKeeper: calls of the service (group/version/partition) whose user
 * field value is in the white list or ranges go to the canary address.
 */
@Data
public class CanaryRule {

    private String group;

    private String service;

    private String partition;

    private String version;

    private String host;

    private String protocol;

    /** Canary provider address, host:port. */
    private String addr;

    /** The request field whose value decides. */
    private String field;

    private Set<String> fieldValue;

    private List<RangeRule> ranges;

    private TruncateTypeEnum truncateType;

    private int truncateMaxSize;
}
