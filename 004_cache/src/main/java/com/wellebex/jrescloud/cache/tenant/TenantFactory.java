/*
 * At startup, when mid.tenant.enabled is exactly "true", registers the default Redis address and
 * mode with the multi-tenant service. The returned tenant info is kept in a static field and read
 * through getTenantInfo, which gives null before the runner finishes or when tenancy is off.
 */
package com.wellebex.jrescloud.cache.tenant;

import com.wellebex.jrescloud.middleware.tenant.api.IMultiTenantCommonService;
import com.wellebex.jrescloud.middleware.tenant.domain.MiddlewareConfig;
import com.wellebex.jrescloud.middleware.tenant.domain.RegistryConstant;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class TenantFactory implements ApplicationRunner {

    /**
     * Optional, so the context starts without this bean; run calls it only when tenancy is
     * enabled.
     */
    @Autowired(required = false)
    private IMultiTenantCommonService multiTenantCommonService;

    @Autowired
    private Environment environment;

    private static TenantInfo register;

    public static TenantInfo getTenantInfo() {
        return register;
    }


    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {

        if (!"true".equals(environment.getProperty("mid.tenant.enabled"))) {
            return;
        }
        String address = environment.getProperty("hs.cache.default.address");
        String mode = environment.getProperty("hs.cache.default.mode");

        MiddlewareConfig config = new MiddlewareConfig();
        config.setConnectString(address);
        config.setMode(mode);
        config.setMidType(RegistryConstant.MidType.REDIS.getShortName());
        TenantInfo register = multiTenantCommonService.register(config);
        TenantFactory.register = register;
    }

}
