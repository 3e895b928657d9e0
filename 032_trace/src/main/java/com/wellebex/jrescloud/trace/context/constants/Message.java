/*
 * Holds an immutable result of a call, with its payload bytes, error code and text, and a numeric
 * response status. Instances come only from Builder, which collects a payload, a BaseException, a
 * Throwable or an explicit status string, and derives the error fields and status in build.
 */
package com.wellebex.jrescloud.trace.context.constants;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.trace.util.StringUtils;

public class Message {
    private byte[] msgs;
    private String errorCode;
    private String errorMessage;
    private boolean isEmpty;
    private int responseStatus;

    private Message(byte[] msgs, String errorCode, String errorMessage, int responseStatus, boolean isEmpty) {
        this.msgs = msgs;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.responseStatus = responseStatus;
        this.isEmpty = isEmpty;
    }

    /**
     * Returns a new empty array instead of null, so callers can read the length without a null
     * check.
     */
    public byte[] getMsgs() {
        if (msgs == null) return new byte[0];
        return msgs;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static public class Builder implements IBuilder<Message> {
        private byte[] msgs;
        private BaseException exception;
        private String responseStatus;
        private Throwable throwable;
        /**
         * Stays true until any setter runs, even when that setter is given null.
         */
        private boolean isEmpty = true;

        public Builder setMsgs(byte[] msgs) {
            this.msgs = msgs;
            isEmpty = false;
            return this;
        }

        public Builder setException(BaseException exception) {
            this.exception = exception;
            isEmpty = false;
            return this;
        }

        public Builder setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
            isEmpty = false;
            return this;
        }

        public Builder setThrowable(Throwable throwable) {
            this.throwable = throwable;
            isEmpty = false;
            return this;
        }

        public byte[] getMsgs() {
            return msgs;
        }

        public BaseException getException() {
            return exception;
        }

        public String getResponseStatus() {
            return responseStatus;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean isEmpty() {
            return isEmpty;
        }

        /**
         * An explicit status string wins and must parse as an integer, or Integer.valueOf throws
         * NumberFormatException; otherwise the status is 0 with no exception or throwable, else 1.
         * A throwable takes priority over an exception and yields code "2400" with its message.
         * For example, only an exception and no status gives status 1 with the exception's code
         * and message.
         */
        @Override
        public Message build() {
            int msgRepStatus;
            if (StringUtils.isNotBlank(responseStatus)) {
                msgRepStatus = Integer.valueOf(responseStatus);
            } else {
                msgRepStatus = exception == null && throwable == null ? 0 : 1;
            }
            if (throwable != null) {
                return new Message(msgs, "2400", throwable.getMessage(), msgRepStatus, isEmpty);
            }
            return new Message(msgs, exception == null ? "" : exception.getErrorCode(),
                    exception == null ? "" : exception.getErrorMessage(), msgRepStatus, isEmpty);
        }
    }
}
