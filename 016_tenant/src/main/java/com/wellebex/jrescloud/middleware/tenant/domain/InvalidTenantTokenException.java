/*
 * Checked exception for a rejected tenant token, built from either a message or a wrapped cause.
 */
package com.wellebex.jrescloud.middleware.tenant.domain;

public class InvalidTenantTokenException extends Exception {

    public InvalidTenantTokenException(String message)
    {
        super(message);
    }


    public InvalidTenantTokenException(Throwable e)
    {
        super(e);
    }




}
