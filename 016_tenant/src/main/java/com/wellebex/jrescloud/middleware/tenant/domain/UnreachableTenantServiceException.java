/*
 * Checked exception for an unreachable tenant service, built from a message or a wrapped cause.
 */
package com.wellebex.jrescloud.middleware.tenant.domain;

public class UnreachableTenantServiceException  extends Exception {

    public UnreachableTenantServiceException(String message)
    {
        super(message);
    }


    public UnreachableTenantServiceException(Throwable e)
    {
        super(e);
    }
}
