/*
 * RPC failure carrying a numeric category code, which the parent class keeps as a string error
 * code. Constructors that take an int pass it through fromStock, which turns 1 to 5 into the
 * negative constants declared here. The is-methods compare the stored string with those constants,
 * and getCode parses it back to an int.
 */
package com.alibaba.dubbo.rpc;

import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

public final class RpcException extends BaseRpcException {

    private static final long serialVersionUID = 7815426752583648734L;

    /**
     * unknown exception.
     */
    public static final int UNKNOWN_EXCEPTION = Integer.MAX_VALUE;

    /**
     * network exception
     */
    public static final int NETWORK_EXCEPTION = -2;

    /**
     * timeout exception
     */
    public static final int TIMEOUT_EXCEPTION = -3;

    /**
     * biz exception.
     */
    public static final int BIZ_EXCEPTION = -1;

    /**
     * forbidden exception
     */
    public static final int FORBIDDEN_EXCEPTION = -4;

    /**
     * serialization exception
     */
    public static final int SERIALIZATION_EXCEPTION = -5;


    /**
     * Only a cause is known, so the code is fixed at UNKNOWN_EXCEPTION and is not mapped.
     */
    public RpcException(Throwable cause) {
        super(UNKNOWN_EXCEPTION, cause);
    }

    public RpcException(int code) {
        super(fromStock(code));
    }

    public RpcException(int code, String message) {
        super(fromStock(code), new String[]{message});
    }

    public RpcException(int code, Throwable cause) {
        super(fromStock(code), cause);
    }

    public RpcException(int code, String message, Throwable cause) {
        super(fromStock(code), cause, new String[]{message});
    }

    /**
     * Stock Dubbo classes were compiled with stock codes (network 1, timeout 2, biz 3, forbidden 4,
     * serialization 5): they are read as this class's codes, so that isTimeout() and the others
     * answer for the errors stock code raises.
     */
    private static int fromStock(int code) {
        // Example: new RpcException(2, msg) stores -3, so isTimeout() returns true; 0, negative
        // codes and codes above 5 are kept as given.
        switch (code) {
            case 1: return NETWORK_EXCEPTION;
            case 2: return TIMEOUT_EXCEPTION;
            case 3: return BIZ_EXCEPTION;
            case 4: return FORBIDDEN_EXCEPTION;
            case 5: return SERIALIZATION_EXCEPTION;
            default: return code;
        }
    }

    public RpcException(String message) {
        super(UNKNOWN_EXCEPTION, new String[]{message});
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * True for any code outside the four checked ones, including UNKNOWN_EXCEPTION and unmapped
     * values such as 0.
     */
    public boolean isBiz() {
        return !isForbidded() && !isTimeout() && !isNetwork() && !isSerialization();
    }

    public boolean isForbidded() {
        // The code is held as text, so the constant is compared in decimal string form, e.g. "-4";
        // a null stored code just yields false.
        return String.valueOf(FORBIDDEN_EXCEPTION).equals(getErrorCode());
    }

    public boolean isTimeout() {
        return String.valueOf(TIMEOUT_EXCEPTION).equals(getErrorCode());
    }

    public boolean isNetwork() {
        return String.valueOf(NETWORK_EXCEPTION).equals(getErrorCode());
    }

    public boolean isSerialization() {
        return String.valueOf(SERIALIZATION_EXCEPTION).equals(getErrorCode());
    }

    public int getCode() {
        try {
            // A missing or non-numeric stored code makes parseInt throw, and that case is reported
            // as UNKNOWN_EXCEPTION.
            return Integer.parseInt(getErrorCode());
        } catch (Exception e) {
            return UNKNOWN_EXCEPTION;
        }
    }

    public void setCode(int code) {
        // Stores the decimal text exactly as given, without fromStock, so setCode(2) does not make
        // isTimeout() true.
        setErrorCode(code + "");
    }
}
