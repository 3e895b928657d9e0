/*
 * Static helpers for the logger endpoint. They fetch the servlet request bound to the current
 * thread, read its four parameters into a LoggerRequest, and build the map returned to callers,
 * with "status" set to "success" or "error". getCurrentLoggerRequest must run on a thread that is
 * handling a servlet request, otherwise getRequest throws.
 */
package com.wellebex.jrescloud.monitor.health.log;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class JresLoggerUtils {

    private static final String OPERATION_TYPE = "type";
    private static final String LOGGER_NAMES = "loggers";
    private static final String LOGGER_LEVEL = "level";
    private static final String ADD_LOGGERS = "addLoggers";

    /**
     * A parameter that is absent comes back as getParameter's null and passes through unchanged;
     * only an exception is turned into an empty string.
     */
    public static String getParamFromRequest(HttpServletRequest request, String key) {
        try {
            return request.getParameter(key);
        } catch (Exception e) {
        }
        return "";
    }

    public static HttpServletRequest getRequest() {
        // The cast assumes a servlet request context; off a request thread the holder yields null,
        // and the check below throws instead of returning null.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (null == requestAttributes || null == requestAttributes.getRequest()) {
            throw new IllegalArgumentException("ServletRequestAttributes or HttpServletRequest is null");
        }
        return requestAttributes.getRequest();
    }

    public static LoggerRequest getCurrentLoggerRequest() {
        HttpServletRequest request = getRequest();
        String operationType = getParamFromRequest(request, OPERATION_TYPE); //操作类型
        String loggers = getParamFromRequest(request, LOGGER_NAMES); //日志器名/或待查询的日志器，多个日志器用英文逗号分隔
        String level = getParamFromRequest(request, LOGGER_LEVEL); //日志级别
        String toAddLoggers = getParamFromRequest(request, ADD_LOGGERS); //要添加的日志器信息
        return new LoggerRequest(operationType, loggers, level, toAddLoggers);
    }

    public static Map<String, Object> constructSuccessReturnInfo() {
        return constructReturnInfo(true, null);
    }

    public static Map<String, Object> constructSuccessReturnInfo(Object msg) {
        return constructReturnInfo(true, msg);
    }

    public static Map<String, Object> constructFailureReturnInfo(String msg) {
        return constructReturnInfo(false, msg);
    }

    /**
     * On success the message goes under "levels" and is left out only when it is null or an empty
     * string, so a query's list gives {"status":"success","levels":[...]}. On failure it goes
     * under "message" even when it is null.
     */
    public static Map<String, Object> constructReturnInfo(boolean isSuccess, Object hintMessage) {
        Map<String, Object> returnInfo = new HashMap<>();
        if (isSuccess) {
            returnInfo.put("status", "success");
            if (!StringUtils.isEmpty(hintMessage)) {
                returnInfo.put("levels", hintMessage);
            }
        } else {
            returnInfo.put("status", "error");
            returnInfo.put("message", hintMessage);
        }
        return returnInfo;
    }

}
