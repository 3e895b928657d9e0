package com.wellebex.jrescloud.common.exception;

import com.wellebex.jrescloud.common.util.ErrorFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Root of the framework's unchecked exceptions: an error code (kept as a string), the arguments
 * the message is formatted from, an optional return code and a map of error properties that
 * travels with an RPC result. It also carries whether it is to be logged as a business or a
 * system error.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = -4361246389263415633L;

    private String errorCode;

    private String[] errorArgs;

    private String errorMessage;

    private String returnCode;

    private final Map<String, Object> errorProperties = new HashMap<>();

    private boolean logAsBizError;

    public BaseException(String errorCode) {
        this(errorCode, (Throwable) null, (String[]) null);
    }

    public BaseException(String errorCode, String... errorArgs) {
        this(errorCode, (Throwable) null, errorArgs);
    }

    public BaseException(String errorCode, Throwable cause) {
        this(errorCode, cause, (String[]) null);
    }

    public BaseException(String errorCode, Throwable cause, String... errorArgs) {
        super(cause);
        this.errorCode = errorCode;
        this.errorArgs = errorArgs;
    }

    public BaseException(int errorCode) {
        this(String.valueOf(errorCode));
    }

    public BaseException(int errorCode, String... errorArgs) {
        this(String.valueOf(errorCode), errorArgs);
    }

    public BaseException(int errorCode, Throwable cause) {
        this(String.valueOf(errorCode), cause);
    }

    public BaseException(int errorCode, Throwable cause, String... errorArgs) {
        this(String.valueOf(errorCode), cause, errorArgs);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The message set through {@link #setErrorMessageNoFormat(String)}, otherwise the arguments
     * formatted for the error code; with no arguments, the cause's message.
     */
    public String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }
        if (errorArgs != null && errorArgs.length > 0) {
            return ErrorFormatter.getInstance().format(errorCode, errorArgs);
        }
        return getCause() != null ? getCause().getMessage() : null;
    }

    public void setErrorMessageNoFormat(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getMessage() {
        return getErrorMessage();
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public Map<String, Object> getErrorProperties() {
        return errorProperties;
    }

    public void putErrorProperty(String key, String value) {
        errorProperties.put(key, value);
    }

    public void putErrorProperty(Map<String, Object> properties) {
        if (properties != null) {
            errorProperties.putAll(properties);
        }
    }

    public void logAsBizError() {
        this.logAsBizError = true;
    }

    public boolean isLogAsBizError() {
        return logAsBizError;
    }

    /**
     * A system error, unless marked as a business error: this exception wraps a throwable that is
     * not itself one of the framework's exceptions (a fault below the business code).
     */
    public boolean isLogAsSystemError() {
        return !logAsBizError && getCause() != null && !(getCause() instanceof BaseException);
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + errorCode + "] " + getErrorMessage();
    }
}
