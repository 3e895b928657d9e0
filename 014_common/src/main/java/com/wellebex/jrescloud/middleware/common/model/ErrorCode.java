package com.wellebex.jrescloud.middleware.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 错误信息
 * errorcode信息构成：
 * 系统编码 + 微服务模块编码 + 错误等级 + 5位具体错误编码
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ErrorCode {

    /**
     * 系统编码
     */
    @JsonIgnore
    private Integer sysCode;

    /**
     * 模块编码
     */
    @JsonIgnore
    private Integer moduleCode;

    /**
     * 错误级别
     */
    @JsonIgnore
    @Builder.Default
    private Integer errorLevel = ErrorLevel.ERROR.getCode();

    /**
     * 请求id/日志id
     */
    private String requestId;

    /**
     * 错误编码
     */
    private Integer errorCode;

    /**
     * 错误描述
     */
    private String errorMsg;

    /**
     * 获取总的ErrorCode
     * errorcode信息构成：
     * 系统编码 + 微服务模块编码 + 错误等级 + 5位具体错误编码
     *
     * @return 全局code
     */
    public String getErrorCode() {
        // Joins the parts as plain text, zero-padding only the last part to five digits. For
        // example, sysCode 1, moduleCode 5, errorLevel 2 and errorCode 42 give "15200042". This
        // method replaces the generated getter, so JSON carries this string as errorCode.
        return sysCode + "" + moduleCode + errorLevel + String.format("%05d", this.errorCode);
    }

    /**
     * 构建errorMsg,errorMsg为Obj
     *
     * @param value Object
     * @return 格式化信息
     */
    public String getFormatResultMsg(Object... value) {
        // Arguments fill the % placeholders in errorMsg in order, and extra arguments are ignored.
        return String.format(this.errorMsg, value);
    }

}
