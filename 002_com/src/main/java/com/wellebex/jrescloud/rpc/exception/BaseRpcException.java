/*
 * RPC-layer exception that takes an integer or string error code, an optional cause and optional
 * message arguments, and hands all of them to BaseException.
 */
package com.wellebex.jrescloud.rpc.exception;

import com.wellebex.jrescloud.common.exception.BaseException;

/**
 * Errors raised by the RPC layer (and the base of Dubbo's {@code RpcException}).
 */
public class BaseRpcException extends BaseException {

    /**
     * Fixed serial version, so serialized instances stay readable only while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 2283380093436950815L;

    public BaseRpcException(int errorCode) {
        super(errorCode);
    }

    public BaseRpcException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public BaseRpcException(int errorCode, String[] errorArgs) {
        super(errorCode, errorArgs);
    }

    public BaseRpcException(int errorCode, Throwable cause, String[] errorArgs) {
        super(errorCode, cause, errorArgs);
    }

    /**
     * Wraps the single argument in a one-element array, so it reaches the same parent constructor
     * as the array form.
     */
    public BaseRpcException(int errorCode, Throwable cause, String errorArg) {
        super(errorCode, cause, new String[]{errorArg});
    }

    public BaseRpcException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
