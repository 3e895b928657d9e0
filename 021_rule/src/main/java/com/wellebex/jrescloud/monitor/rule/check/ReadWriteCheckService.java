/*
 * Exposes every read-write rule from ReadWriteCache as JSON text under the key "rules".
 */
package com.wellebex.jrescloud.monitor.rule.check;

import com.wellebex.jrescloud.monitor.rule.util.PrintUtils;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteCache;

import java.util.HashMap;
import java.util.Map;

public class ReadWriteCheckService implements RuleCheckApi {

    @Override
    public boolean isEnable() {
        // No feature flag is read here, so this check always reports itself as enabled.
        return true;
    }

    public String getName() {
        return "readwrite";
    }

    @Override
    public Map<String, Object> check() {
        // readwrite
        Map<String, Object> readWriteInfo = new HashMap<>(1);
        // If the cache returns null or serialization fails, PrintUtils yields an empty string, so
        // the entry is still present.
        readWriteInfo.put("rules", PrintUtils.print(ReadWriteCache.getAll()));
        return readWriteInfo;
    }

}
