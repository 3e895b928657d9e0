package com.wellebex.jrescloud.common.log.trace;

import lombok.Data;

/**
 * One trace log record of a span: ids, where it ran, its module (client/server, send/receive),
 * status, charset and the package (message) it carried.
 */
@Data
public class TraceLogInfo {

    private String traceId;

    private String spanId;

    private String spanType;

    private String name;

    private String serverName;

    private String serverPath;

    private String ip;

    private String depotId;

    private String moduleType;

    private String responseStatus;

    private String charset;

    private String myPackage;

    /**
     * Spans started in another thread than their parent carry "-" in their id ("0.1-3.3").
     */
    public boolean isInAsyncThread() {
        return spanId != null && spanId.contains("-");
    }
}
