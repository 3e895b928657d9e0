package com.wellebex.jrescloud.middleware.common.model;

import lombok.Data;

/**
 * 服务请求返回结果: success flag, request id, and either the data or the error code and message.
 * The error fields are copied from the ErrorCode when the result is built, so later changes to
 * a shared ErrorCode do not reach a result already handed out.
 */
@Data
public class ResultInfo<T> {

    private boolean success;

    private String requestId;

    private String errorCode;

    private String errorMsg;

    private T data;

    public ResultInfo(T data) {
        this.success = true;
        this.data = data;
    }

    public ResultInfo(String requestId, T data) {
        this(data);
        this.requestId = requestId;
    }

    public ResultInfo(boolean success, String requestId, String errorMsg) {
        this.success = success;
        this.requestId = requestId;
        this.errorMsg = errorMsg;
    }

    public ResultInfo(ErrorCode errorCode) {
        this(false, errorCode.getRequestId(), errorCode.getErrorMsg());
        this.errorCode = errorCode.getErrorCode();
    }

    /**
     * The arguments fill the placeholders of the ErrorCode's message; the ErrorCode itself is
     * left as it is.
     */
    public ResultInfo(ErrorCode errorCode, Object... args) {
        this(false, errorCode.getRequestId(), errorCode.getFormatResultMsg(args));
        this.errorCode = errorCode.getErrorCode();
    }
}
