/*
 * Exposes the partition rules from PartitionContext as JSON text under the key "rules"; isEnable()
 * and check() both read PartitionContext.enable().
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.common.partition.support.PartitionContext;
import com.wellebex.jrescloud.monitor.rule.util.PrintUtils;

import java.util.HashMap;
import java.util.Map;

public class PartitionCheckService implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        return PartitionContext.enable();
    }

    public String getName() {
        return "partition";
    }

    @Override
    public Map<String, Object> check() {
        // partition
        Map<String, Object> partitionInfo = new HashMap<>(1);
        // Checked again inside check(), so a caller that skips isEnable() still gets an empty map,
        // never null, when partitioning is off.
        if (!PartitionContext.enable()) {
            return partitionInfo;
        }
        partitionInfo.put("rules", PrintUtils.print(PartitionContext.getRULES()));
        return partitionInfo;
    }

}
