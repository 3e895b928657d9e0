/*
 * Reports partition rules to the rules endpoint, reading the enable switch and the rule set from
 * PartitionContext and wrapping the rules in a one-entry map keyed rules.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.common.partition.support.PartitionContext;

import java.util.HashMap;
import java.util.Map;

public class PartitionChecker implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        return PartitionContext.enable();
    }

    @Override
    public Map<String, Object> check() {
        Map<String, Object> partitionInfo = new HashMap<>(1);
        partitionInfo.put("rules", PartitionContext.getRULES());
        return partitionInfo;
    }

}
