/*
 * Registers the monitoring beans when hs.monitor.enable is true or absent, and orders itself
 * before actuator endpoint auto-configuration. The CPU and JVM checkers implement HealthCheck, so
 * MonitorHealthStrategy later collects them and registers them with the actuator health endpoint.
 * Before the JVM service starts its scan, its GC settings are read from configuration into the
 * static JvmInfoCache. Two endpoint beans are added alongside, and the logger-info checker is
 * created only when its condition matches.
 */
package com.wellebex.jrescloud.monitor;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.monitor.health.MonitorHealthStrategy;
import com.wellebex.jrescloud.monitor.health.cpu.CpuHealthChecker;
import com.wellebex.jrescloud.monitor.health.jvm.JvmHealthChecker;
import com.wellebex.jrescloud.monitor.health.jvm.JvmHealthCheckerService;
import com.wellebex.jrescloud.monitor.health.jvm.entity.JvmInfoCache;
import com.wellebex.jrescloud.monitor.health.log.JresLoggerInfoEnableCondition;
import com.wellebex.jrescloud.monitor.health.log.JresLoggersEndpoint;
import com.wellebex.jrescloud.monitor.health.log.JresLoggersInfoHealthChecker;
import com.wellebex.jrescloud.monitor.health.mem.MemoryHealthChecker;
import com.wellebex.jrescloud.monitor.health.version.VersionEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.health.HealthEndpointGroups;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@AutoConfigureBefore({EndpointAutoConfiguration.class})
@ConditionalOnProperty(prefix = "hs.monitor", name = "enable", havingValue = "true", matchIfMissing = true)
public class MonitorAutoConfiguration {

    // Used only to warn when a GC property cannot be read.
    private static final Log logger = LogFactory.getLog(MonitorAutoConfiguration.class);

    @Bean
    public MemoryHealthChecker memoryHealthChecker(){
        return new MemoryHealthChecker();
    }

    // Its bean name "cpuHealthChecker" becomes the contributor key "cpu" once
    // MonitorHealthStrategy strips the suffix; "jvmHealthChecker" likewise becomes "jvm".
    @Bean
    public CpuHealthChecker cpuHealthChecker(){
        return new CpuHealthChecker();
    }

    // Depends on springUtils because the MonitorHealthStrategy constructor looks up every
    // HealthCheck bean through SpringUtils. It is only created when the health endpoint is
    // available.
    @Bean
    @DependsOn({"springUtils"})
    @ConditionalOnAvailableEndpoint(endpoint = HealthEndpoint.class)
    public MonitorHealthStrategy healthEndpointWebExtension(HealthContributorRegistry registry,
            HealthEndpointGroups groups) {
        return new MonitorHealthStrategy(registry, groups);
    }

    @Bean
    public JvmHealthCheckerService jvmHealthCheckerService(){
        // Local fallbacks match the defaults given to ConfigUtils: a 3072-entry GC queue, 10
        // warning entries, 24 hours kept, warning thresholds of 3000 ms for old GC and 200 ms for
        // young GC, and a 10000 ms scan interval.
        int gcQueueSize = 3 * 1024;
        int warnQueueSize = 10;
        int remainHours = 24;
        long alertDuration = 3 * 1000;
        long gcScanInterval = 10 * 1000;
        long youngAlertDuration = 200;
        // All six reads run before any JvmInfoCache setter, so a single value that fails to
        // convert jumps to the catch before any setter is called, and the cache keeps every
        // previous setting.
        try {
            gcQueueSize = ConfigUtils.get("hs.monitor.gc.queue.size", Integer.class, 3 * 1024).intValue();
            warnQueueSize = ConfigUtils.get("hs.monitor.gc.warn.queue.size", Integer.class, 10).intValue();
            remainHours = ConfigUtils.get("hs.monitor.gc.remain.hours", Integer.class, 24).intValue();

            gcScanInterval = ConfigUtils.get("hs.monitor.gc.scan.interval", Long.class, 10 * 1000L).longValue();
            alertDuration = ConfigUtils.get("hs.monitor.gc.warn.min.duration", Long.class, 3000L).longValue();
            youngAlertDuration = ConfigUtils.get("hs.monitor.young.gc.warn.min.duration", Long.class, 200L).longValue();

            // The cache must be filled before JvmHealthCheckerService is constructed below,
            // because its constructor reads the scan interval once to schedule the repeating
            // refresh.
            JvmInfoCache.setAlertGcDuration(alertDuration);
            JvmInfoCache.setAlertYoungGcDuration(youngAlertDuration);
            JvmInfoCache.setScanInterval(gcScanInterval);
            JvmInfoCache.setRemainHours(remainHours);
            JvmInfoCache.setGcQueueSize(gcQueueSize);
            JvmInfoCache.setWarnQueueSize(warnQueueSize);
        } catch (Exception e) {
            logger.warn("Found incorrect format value for hs.monitor.gc property. Will use default configuration instead.");
        }

        // Constructing the service starts its background scan at once, with no delay.
        return new JvmHealthCheckerService();
    }

    // On a health request, the checker looks this service up through SpringUtils and fills the
    // cache itself if no refresh has marked it initialized yet.
    @Bean
    public JvmHealthChecker jvmHealthChecker(){
        return new JvmHealthChecker();
    }

    @Bean
    public JresLoggersEndpoint jresLoggersEndpoint(){
        return new JresLoggersEndpoint();
    }

    @Bean
    public VersionEndpoint versionEndpoint(){
        return new VersionEndpoint();
    }


    @Bean
    @Conditional(JresLoggerInfoEnableCondition.class)
    public JresLoggersInfoHealthChecker jresLoggersInfoHealthChecker(){
        return new JresLoggersInfoHealthChecker();
    }
}
