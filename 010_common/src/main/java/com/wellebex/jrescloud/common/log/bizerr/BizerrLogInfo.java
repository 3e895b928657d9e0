package com.wellebex.jrescloud.common.log.bizerr;

import lombok.Data;

/**
 * One business-error log record: where it happened (application, server/function, ip, trace and
 * span) and what (error number, information, response status, request body, depot).
 */
@Data
public class BizerrLogInfo {

    private String name;

    private String serverName;

    private String ip;

    private String traceId;

    private String spanId;

    private String depotId;

    private String responseStatus;

    private String errorNo;

    private String errorInfo;

    private String requestBody;
}
