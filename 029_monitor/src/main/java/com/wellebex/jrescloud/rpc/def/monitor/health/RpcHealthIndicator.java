package com.wellebex.jrescloud.rpc.def.monitor.health;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.common.status.support.StatusUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

/**
 * RPC健康检查指示器
 */
public class RpcHealthIndicator extends AbstractHealthIndicator {

    /**
     * Each status checker found by the extension loader adds its details under its own name, and
     * their combined level decides whether the application reports UP or DOWN.
     */
    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        ExtensionLoader<StatusChecker> extensionLoader = ExtensionLoader.getExtensionLoader(StatusChecker.class);
        Map<String, Status> statuses = new HashMap<>();
        for(String name:extensionLoader.getSupportedExtensions()){
            StatusChecker checker = extensionLoader.getExtension(name);
            Status stat;
            try {
                stat = checker.check();
            } catch (Throwable t) {
                // A checker that throws counts as ERROR with its message, so one failing checker
                // marks the application down instead of aborting the whole check. The details are
                // set, as checkers without details are left out below.
                Map<String, Object> details = new HashMap<>();
                details.put("error", t.toString());
                stat = new Status(Status.Level.ERROR, t.getMessage(), details);
            }
            // Checkers with no status, no level, UNKNOWN level or no details are left out of both
            // the details and the summary, so they cannot turn the result down.
            if (stat == null ||stat.getLevel() == null||  stat.getLevel() == Status.Level.UNKNOWN||stat.getDetails()==null)
                continue;
            statuses.put(name, stat);
            builder.withDetail(name,stat.getDetails());
        }
        Status stat = StatusUtils.getSummaryStatus(statuses);
        Status.Level l= stat.getLevel();
        // WARN still reports UP; any other summary level reports DOWN.
        if(Status.Level.OK.equals(l)||Status.Level.WARN.equals(l)){
            builder.up();
        }else{
            builder.down();
        }
    }
}
