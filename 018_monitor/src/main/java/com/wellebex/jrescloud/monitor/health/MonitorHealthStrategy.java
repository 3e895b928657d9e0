/*
 * Bridges the project's HealthCheck beans into the Spring Boot actuator health endpoint. While the
 * web extension is constructed, every HealthCheck bean found through SpringUtils is wrapped in a
 * HealthStrategy indicator. Each wrapper is registered in the shared contributor registry under a
 * shortened bean name. When the endpoint is queried, each wrapper runs its check and maps the
 * returned status and details onto the actuator Health builder.
 */
package com.wellebex.jrescloud.monitor.health;

import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.ContributorRegistry;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthContributor;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.actuate.health.HealthEndpointGroups;
import org.springframework.boot.actuate.health.HealthEndpointWebExtension;

public class MonitorHealthStrategy extends HealthEndpointWebExtension {

    private static final Logger logger = LoggerFactory.getLogger(MonitorHealthStrategy.class);

    /**
     * The contributor registry.
     */
    private final ContributorRegistry<HealthContributor> registry;

    /**
     * The health endpoint groups.
     */
    private final HealthEndpointGroups groups;

    public MonitorHealthStrategy(HealthContributorRegistry registry, HealthEndpointGroups groups ) {
        super(registry,groups);
        this.registry = registry;
        this.groups = groups;
        // The registry field must be assigned before this call, because registration writes into
        // it; registration happens only here, during construction.
        appendCheckers();
    }

    private void appendCheckers(){
        Map<String, HealthCheck> checkers = SpringUtils.getBeans(HealthCheck.class);
        Iterator<Map.Entry<String,HealthCheck>> it = checkers.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,HealthCheck> t = it.next();
            HealthCheck checker = t.getValue();
            HealthStrategy strategy = new HealthStrategy(checker);
            registry.registerContributor(getKey(t.getKey()),strategy);
        }
    }

    /**
     * Strips the first "healthcheck" or, failing that, "healthindicator" match, ignoring case. For
     * "cpuHealthChecker" the lowercase form "cpuhealthchecker" matches at index 3, giving "cpu". A
     * match at index 0 is ignored, so a bean named "healthCheck" keeps its full name.
     */
    private String getKey(String name){
        int index = name.toLowerCase(Locale.ENGLISH).indexOf("healthcheck");
        if(index > 0){
            return name.substring(0,index);
        }
        index = name.toLowerCase(Locale.ENGLISH).indexOf("healthindicator");
        if(index > 0){
            return name.substring(0,index);
        }
        return name;
    }


    /**
     * Adapts one HealthCheck to the actuator indicator contract; AbstractHealthIndicator turns an
     * exception thrown by check() into a DOWN result carrying that exception.
     */
    class HealthStrategy extends AbstractHealthIndicator {

        private HealthCheck check;

        public HealthStrategy(HealthCheck check){
            this.check = check;
        }

        @Override
        protected void doHealthCheck(Health.Builder builder) throws Exception {
            HealthInfo info = check.check();
            String infoKey  ;
            // "normal" maps to UP with the message under "info". "error" maps to DOWN, and any
            // other status, including null, maps to UNKNOWN; both put the message under "error".
            if("normal".equals(info.getStatus())){
                builder.up();
                infoKey = "info";
            }else if("error".equals(info.getStatus())){
                builder.down();
                infoKey = "error";
            }else{
                builder.unknown();
                infoKey = "error";
            }
            if(StringUtils.isNotEmpty(info.getInfo())){
                builder.withDetail(infoKey,info.getInfo());
            }
            // Detail entries are copied after the message, so a detail named "info" or "error"
            // overwrites the message written above.
            Map<String,Object> detail = info.getDetail();
            if(detail != null && !detail.isEmpty()){
                for(Map.Entry<String,Object> en : detail.entrySet()){
                    builder.withDetail(en.getKey(),en.getValue());
                }
            }
        }
    }
}
