package com.wellebex.jrescloud.common.util;

import com.wellebex.jrescloud.common.exception.BaseException;

/**
 * Error codes of the framework's exceptions and the rule that tells system errors from business
 * errors. System errors are the transport failures of the RPC layer (network -2, timeout -3,
 * forbidden -4, serialization -5) and the unknown error (Integer.MAX_VALUE); every other code
 * (the business error -1, codes of applications) is a business error.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The numeric code of a framework exception; Integer.MAX_VALUE (unknown) for any other
     * throwable and for a code that is not a number.
     */
    public static int getErrorCode(Throwable t) {
        if (t instanceof BaseException) {
            try {
                return Integer.parseInt(((BaseException) t).getErrorCode().trim());
            } catch (Exception e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * The code of a framework exception as it is; the default for any other throwable or an
     * empty code.
     */
    public static String getErrorCode(Throwable t, int defaultCode) {
        if (t instanceof BaseException && StringUtils.isNotEmpty(((BaseException) t).getErrorCode())) {
            return ((BaseException) t).getErrorCode();
        }
        return String.valueOf(defaultCode);
    }

    /**
     * The throwable itself when it is a framework exception, otherwise one wrapping it under the
     * given code with its message (or class name).
     */
    public static BaseException getBaseException(Throwable t, int defaultCode) {
        if (t instanceof BaseException) {
            return (BaseException) t;
        }
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        return new BaseException(String.valueOf(defaultCode), t, message);
    }

    public static boolean isSystemError(int errorCode) {
        return errorCode == Integer.MAX_VALUE || (errorCode <= -2 && errorCode >= -5);
    }

    /**
     * Marked as business error: no; marked as system error: yes; otherwise by its code.
     */
    public static boolean isSystemError(Throwable t, String errorCode) {
        if (t instanceof BaseException) {
            BaseException be = (BaseException) t;
            if (be.isLogAsBizError()) {
                return false;
            }
            if (be.isLogAsSystemError()) {
                return true;
            }
        }
        try {
            return isSystemError(Integer.parseInt(errorCode.trim()));
        } catch (Exception e) {
            return false;
        }
    }
}
