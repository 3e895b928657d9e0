/*
 * Contract for registering a client with a tenant service and unregistering it again; both
 * register overloads yield a TenantInfo and can fail with an invalid-token or unreachable-service
 * checked exception.
 */
package com.wellebex.jrescloud.middleware.tenant.api;

import com.wellebex.jrescloud.middleware.tenant.domain.InvalidTenantTokenException;
import com.wellebex.jrescloud.middleware.tenant.domain.MiddlewareConfig;
import com.wellebex.jrescloud.middleware.tenant.domain.RegistryRequest;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;
import com.wellebex.jrescloud.middleware.tenant.domain.UnreachableTenantServiceException;

public interface IMultiTenantCommonService {
    TenantInfo register(RegistryRequest request)
            throws InvalidTenantTokenException, UnreachableTenantServiceException;

    TenantInfo register(MiddlewareConfig config)
            throws InvalidTenantTokenException, UnreachableTenantServiceException;

    /**
     * Takes no argument, so the caller never passes in which registration to undo.
     */
    Boolean unregister()
            throws UnreachableTenantServiceException;
}
