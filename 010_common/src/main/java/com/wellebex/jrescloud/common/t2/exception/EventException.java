package com.wellebex.jrescloud.common.t2.exception;

import java.util.Arrays;

/**
 * A fault in building or reading an event; the code says which ("98": the bytes are no valid
 * event).
 */
public class EventException extends RuntimeException {

    private static final long serialVersionUID = 2383457023155069152L;

    private final String errorCode;

    public EventException(String errorCode, Object[] args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public EventException(Throwable cause, String errorCode, Object[] args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    private static String message(String errorCode, Object[] args) {
        return "[" + errorCode + "]" + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args));
    }
}
