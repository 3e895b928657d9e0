/*
 * A BaseException whose two constructors both set the base fields first, then mark the error to be
 * logged as a business error.
 */
package com.wellebex.jrescloud.common.exception;

/**
 * A business error: always logged as one.
 */
public class BaseBizException extends BaseException {

    private static final long serialVersionUID = 1L;

    public BaseBizException(String errorCode, String... errorArgs) {
        super(errorCode, errorArgs);
        logAsBizError();
    }

    public BaseBizException(String errorCode, Throwable cause, String... errorArgs) {
        super(errorCode, cause, errorArgs);
        logAsBizError();
    }
}
