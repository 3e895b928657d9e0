/*
 * A BaseException with no behaviour of its own. Each constructor hands a string or int error code,
 * an optional cause and optional format arguments straight to the matching base constructor.
 */
package com.wellebex.jrescloud.common.exception;

/**
 * The framework's general-purpose error (codecs, caches, auth, JWT).
 */
public class BaseCommonException extends BaseException {

    private static final long serialVersionUID = 1L;

    public BaseCommonException(String errorCode) {
        super(errorCode);
    }

    public BaseCommonException(String errorCode, String... errorArgs) {
        super(errorCode, errorArgs);
    }

    public BaseCommonException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public BaseCommonException(String errorCode, Throwable cause, String... errorArgs) {
        super(errorCode, cause, errorArgs);
    }

    /**
     * Int codes are passed to the base as they are, for the base class to handle.
     */
    public BaseCommonException(int errorCode, String... errorArgs) {
        super(errorCode, errorArgs);
    }

    public BaseCommonException(int errorCode, Throwable cause, String... errorArgs) {
        super(errorCode, cause, errorArgs);
    }
}
