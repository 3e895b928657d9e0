/*
 * Registers the multi-tenant service bean only when the mid.tenant.enabled property is present and
 * not false. It keeps the instance it created and asks it to unregister when the context shuts
 * down. A failed unregister is logged rather than rethrown, so shutdown goes on.
 */
package com.wellebex.jrescloud.middleware.tenant.config;

import com.wellebex.jrescloud.middleware.tenant.api.IMultiTenantCommonService;
import com.wellebex.jrescloud.middleware.tenant.domain.UnreachableTenantServiceException;
import com.wellebex.jrescloud.middleware.tenant.impl.MultiTenantCommonServiceImpl;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty("mid.tenant.enabled")
public class MultiTenantCommonConfig {
    private static final Logger log = LoggerFactory.getLogger(MultiTenantCommonConfig.class);

    /**
     * Set by the bean method and null if that method never ran, which is why destroy checks it
     * before use.
     */
    private IMultiTenantCommonService multiTenantCommonService;

    @Bean
    public IMultiTenantCommonService multiTenantCommonService() {
        multiTenantCommonService = new MultiTenantCommonServiceImpl();
        return multiTenantCommonService;
    }

    @PreDestroy
    public void destroy() {
        if (multiTenantCommonService != null) {
            try {
                multiTenantCommonService.unregister();
            } catch (UnreachableTenantServiceException e) {
                log.error("cannot unregister tenant info, caused by ", e);
            }
        }
    }

}
