/*
 * Reports read/write routing rules to the rules endpoint, returning everything held in
 * ReadWriteCache under the key rules.
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteCache;

import java.util.HashMap;
import java.util.Map;

public class ReadWriteChecker implements RuleCheckApi {

    /**
     * Null until the first isEnable call; after that, the value from ConfigUtils is kept for the
     * life of this instance, so a later config change is not picked up.
     */
    private Boolean isEnable;

    @Override
    public boolean isEnable() {
        if (null != isEnable) {
            return isEnable;
        }
        isEnable = ConfigUtils.isReadWriteEnabled();
        return isEnable;
    }

    @Override
    public Map<String, Object> check() {
        Map<String, Object> readWriteInfo = new HashMap<>(1);
        readWriteInfo.put("rules", ReadWriteCache.getAll());
        return readWriteInfo;
    }

}
