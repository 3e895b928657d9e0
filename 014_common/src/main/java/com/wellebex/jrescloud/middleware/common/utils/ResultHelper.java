package com.wellebex.jrescloud.middleware.common.utils;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;
import com.wellebex.jrescloud.middleware.common.model.ResultInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务请求返回结果生成
 */
public class ResultHelper<T> {

    /**
     * 适用请求成功的情况
     *
     * @return ResultInfo
     */
    public static ResultInfo suc() {
        // Carries an empty string, not null, as data.
        return ResultHelper.suc(StringUtils.EMPTY);
    }

    /**
     * 适用请求成功的情况
     *
     * @param data 结果数据
     * @return ResultInfo
     */
    public static <T> ResultInfo<T> suc(T data) {
        return new ResultInfo<T>(data);
    }
    /**
     * 适用请求成功的情况
     *
     * @param requestId 请求ID
     * @param data      结果数据
     * @return ResultInfo
     */
    public static <T> ResultInfo<T> suc(String requestId, T data) {
        return new ResultInfo<T>(requestId, data);
    }
    /**
     * 适用请求成功的情况
     *
     * @param data      结果数据
     * @return ResultInfo
     */
    public static <T> ResultInfo<T> sucWRequest(T data) {
        // The request id is a fresh SnowFlakeHelper id written as a decimal string.
        return new ResultInfo<T>(String.valueOf(SnowFlakeHelper.nextId()), data);
    }


    /**
     * 适用请求失败的情况,返回错误信息
     *
     * @param errorCode 请求失败信息
     * @return ResultInfo
     */
    public static ResultInfo error(ErrorCode errorCode) {
        return new ResultInfo(errorCode);
    }

    /**
     * 封装系统异常信息
     *
     * @param requestId 请求ID
     * @param resultMsg 请求失败信息
     * @return ResultInfo
     */
    public static ResultInfo error(String requestId, String resultMsg) {
        return new ResultInfo(false, requestId, resultMsg);
    }

    /**
     * 封装系统异常信息
     *
     * @param resultMsg 请求失败信息
     * @return ResultInfo
     */
    public static ResultInfo error(String resultMsg) {
        return error(StringUtils.EMPTY, resultMsg);
    }

    /**
     * 封装系统异常信息
     *
     * @param errorCode 请求失败信息
     * @param object    参数
     * @return ResultInfo
     */
    public static ResultInfo error(ErrorCode errorCode, Object... object) {
        // With an empty requestId, any requestId already set on errorCode is kept.
        return error(StringUtils.EMPTY, errorCode, object);
    }

    /**
     * 封装系统异常信息
     *
     * @param requestId 请求ID
     * @param errorCode 请求失败信息
     * @param object    参数
     * @return ResultInfo
     */
    public static ResultInfo error(String requestId, ErrorCode errorCode, Object... object) {
        // A blank id leaves errorCode untouched. Otherwise the caller's ErrorCode object is
        // modified, so a shared instance keeps this id for later uses.
        if (StringUtils.isNotBlank(requestId)) {
            errorCode.setRequestId(requestId);
        }
        return new ResultInfo(errorCode, object);
    }
}
