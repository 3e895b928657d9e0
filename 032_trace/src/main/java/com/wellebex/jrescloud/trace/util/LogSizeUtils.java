/*
 * Converts size settings such as "16KB" into byte counts through LogSize and writes a syserr entry
 * when a value cannot be parsed. It also derives the Kafka request size limit from these settings.
 */
package com.wellebex.jrescloud.trace.util;

import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.trace.limit.LogSize;

public class LogSizeUtils {

    private static final String  LOG_SIZE_THRESHOLD = "20MB";

    public static long getConfigSize(String configName) {
        // An unset key is resolved from the string "-1", and getKafkaMaxReqSize compares the
        // result with -1.
        String sizeStr = ConfigUtils.get(configName, String.class, "-1");
        return getSize(configName, sizeStr);
    }

    public static long getTraceMaxSize() {
        String sizeStr = ConfigUtils.get("rpc.trace.maxsize", String.class, "16KB");
        return getSize("rpc.trace.maxsize", sizeStr);
    }

    public static long getSize(String configName, String configValue) {
        LogSize size;
        try {
            size = LogSize.resolve(configValue);
        } catch (Exception e) {
            // An unparsable value becomes new LogSize(-1L), and the config name is passed to the
            // syserr log as its error number.
            size = new LogSize(-1L);
            logSyserr(configName + "", configName + "用户输入参数值有误.");
        }
        return size.toBytes();
    }

    public static long getKafkaMaxReqSize() {
        long maxReqSize = getConfigSize("rpc.kafka.req.maxsize");
        long maxTraceSize = getTraceMaxSize();
        // An explicit rpc.kafka.req.maxsize wins; otherwise the limit is the larger of the trace
        // max size and 20MB, e.g. the 16KB default gives 20MB.
        if (maxReqSize != -1) {
            return maxReqSize;
        }
        if (maxTraceSize < LogSize.resolve(LOG_SIZE_THRESHOLD).toBytes()) {
            return LogSize.resolve(LOG_SIZE_THRESHOLD).toBytes();
        } else {
            return maxTraceSize;
        }
    }

    private static void logSyserr(String errorNo, String errorInfo) {
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        SyserrLog.error(syserrLogInfo);
    }
}
