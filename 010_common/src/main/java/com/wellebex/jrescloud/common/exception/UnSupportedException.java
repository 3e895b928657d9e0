package com.wellebex.jrescloud.common.exception;

/**
 * Thrown where a call is not supported in the current context.
 */
public class UnSupportedException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UnSupportedException(String errorCode, String... errorArgs) {
        super(errorCode, errorArgs);
    }
}
