/*
 * Lets an operator force a rule refresh through the rulesRefresh actuator read operation. Each
 * call re-checks the monitoring switches, fetches trigger metadata from the ZkNodeStatusListener
 * singleton and passes it to triggerLocalWatchesIfChanged on a trigger named manually. The
 * response holds the metadata under success, or the exception message under failed.
 */
package com.wellebex.jrescloud.monitor.rule.endpoint;

import com.wellebex.jrescloud.monitor.rule.condition.RuleMonitorEnableCondition;
import com.wellebex.jrescloud.rpc.def.stable.TriggerMetaData;
import com.wellebex.jrescloud.rpc.def.stable.ZkLocalWatchTrigger;
import com.wellebex.jrescloud.rpc.def.stable.ZkNodeStatusListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 规则刷新端点
 * 参数 :http://ip:port/actuator/rulesRefresh
 */
@Endpoint(id = "rulesRefresh")
public class RuleRefreshTriggerEndpoint {

    private static final Log logger = LogFactory.getLog(RuleRefreshTriggerEndpoint.class);

    private ZkLocalWatchTrigger trigger = ZkLocalWatchTrigger.newBuilder().setName("manually").build();

    public RuleRefreshTriggerEndpoint() {

    }

    @ReadOperation
    public Map<String, Object> invoke() {
        // The switch is checked on each request rather than when the bean is created, so turning
        // monitoring off makes this endpoint return an empty map even though the bean exists.
        if(!RuleMonitorEnableCondition.isEnable()) {
            return Collections.emptyMap();
        }

        Map<String, Object> results = new HashMap<>();
        try{
            Set<TriggerMetaData> metaDataSet = ZkNodeStatusListener.getInstance().getTriggerMetaData();
            trigger.triggerLocalWatchesIfChanged(metaDataSet);
            results.put("success", metaDataSet);
        } catch (Exception e) {
            logger.warn(e.getMessage());
            results.put("failed", e.getMessage());
        }

        return results;
    }

}
