/*
 * Static helpers for trace setup and output decisions, driven by configuration read through
 * ConfigUtils. They choose an encoding per protocol, build app and host:port identity strings with
 * fixed fallbacks, and parse the blacklist. They also look up Spring beans, returning null on
 * failure, and map rpc.trace.type to a channel kind. The output gates combine per-span or header
 * force flags with the global trace setting. The last method packs the fixed disabled-trace hint
 * into T2 or T3 event bytes.
 */
package com.wellebex.jrescloud.trace.util;

import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.ChannelType;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class GlobalTraceInfoUtils {

    private static final Logger log              = LoggerFactory.getLogger(GlobalTraceInfoUtils.class);

    private static final String PROTOCOL_T3      = "T3";
    private static final String UTF8_CHARSET     = "utf-8";
    private static final String SPLITTER         = "/";

    private static final String COMMA            = ":";

    /**
     * Position of the trace flag in the header array; a header with fewer than five entries
     * carries no flag.
     */
    private static final int    IDX_TRACE_FLAG   = 4;

    /**Trace flag which forces the trace to be output.*/
    public static final String TRACE_ENABLED     = "1";

    /**Trace flag which forces the trace not to be output.*/
    public static final String TRACE_DISABLED    = "0";

    //用户禁止落日志后。我们设置的默认提示值
    private static final String TRACE_EVENT_DISABLED_HINT = "User has manually disabled all downstream trace log event recording in rpccontext!";
    private static final String MESSAGE = "message";

    /**
     * The protocol is upper-cased so "t3" matches, and T3 always gets UTF8. Other protocols get
     * UTF8 only for the exact lowercase "utf-8", so ("t2", "UTF-8") or a null charset yields GBK.
     */
    public static Encode getCharset(String protocol, String charset) {
        if (!StringUtils.isEmpty(protocol)) {
            protocol = protocol.toUpperCase();
        }
        if (PROTOCOL_T3.equals(protocol)) {
            return Encode.UTF8;
        } else {
            if (UTF8_CHARSET.equals(charset)) {
                return Encode.UTF8;
            } else {
                return Encode.GBK;
            }
        }

    }

    public static String getAppInfo() {
        StringBuilder name = new StringBuilder();
        // On a lookup failure the text built so far is returned, e.g. "group/" if the app name
        // lookup throws; a null value is appended as "null".
        try {
            name.append(ConfigUtils.getAppGroup());
            name.append(SPLITTER);
            name.append(ConfigUtils.getAppName());
            name.append(SPLITTER);
            name.append(ConfigUtils.getAppVersion());
        } catch (Exception e) {
            log.warn("Failed to retrieve app info. Pls check if your app info is configured.");
        }
        return name.toString();
    }

    public static String getHttpIpInfo() {
        // This fallback is returned unchanged when the host or port lookup throws.
        String ipInfo = "0.0.0.0:8080";
        try {
            ipInfo = NetUtils.getLocalHost() + COMMA + ConfigUtils.getServerPort();
        } catch (Exception e) {
            log.warn("Failed to retrieve ip and port info. Pls check if your app.name is configured.");
        }
        return ipInfo;
    }

    public static String getProtocolIpInfo() {
        // Same fallback as getHttpIpInfo, but the protocol port is used.
        String ipInfo = "0.0.0.0:8080";
        try {
            ipInfo = NetUtils.getLocalHost() + COMMA + ConfigUtils.getProtocolPort();
        } catch (Exception e) {
            log.warn("Failed to retrieve ip and port info. Pls check if your app.name is configured.");
        }
        return ipInfo;
    }

    public static List<String> getBlackList() {
        String blackListStr = ConfigUtils.get("rpc.trace.blacklist", String.class, "");
        List<String> blackList = new ArrayList();
        if (!StringUtils.isEmpty(blackListStr)) {
            // Entries are split on commas without trimming, so "a, b" gives "a" and " b"; this
            // list is fixed-size, unlike the empty ArrayList default.
            blackList = Arrays.asList(blackListStr.split(","));
        }
        return blackList;
    }

    public static <T> T getBeanIfExist(String springBeanName) {
        try {
            // The cast is unchecked, so a bean of another type fails with ClassCastException at
            // the caller's assignment, not here; any lookup exception yields null.
            return (T) SpringUtils.getBean(springBeanName);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getBeanWithTypeIfExist(String springBeanName, Class<T> requiredType) {
        try {
            // Any exception from the typed lookup gives null.
            return SpringUtils.getBean(springBeanName, requiredType);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isJsonChannelConfigured() {
        // Any value other than the two protobuf ones, including an unknown one, counts as JSON,
        // which matches getChannelType's fallback.
        String type = ConfigUtils.get("rpc.trace.type", "json");
        if ("protobuf".equals(type)
            || "protobufandjson".equals(type)) {
            return false;
        } else {
            return true;
        }
    }

    public static ChannelType getChannelType() {
        String type = ConfigUtils.get("rpc.trace.type", "json");
        if ("protobuf".equals(type)) {
            return ChannelType.PROTOBUF;
        } else if ("protobufandjson".equals(type)) {
            return ChannelType.JSONPROTO;
        } else {
            return ChannelType.JSON;
        }
    }

    /**
     * Only the last span's flags are read, and force-output wins when both are set; e.g. a list
     * whose last span forces output is sent even with tracing off in config. An empty list is
     * never output.
     */
    public static boolean isSpanOutputEnabled(List<AbstractSpan> message) {
        if (message.size() == 0) {
            return false;
        }
        boolean isForceOutput = message.get(message.size() - 1).isForceOutput();
        if (isForceOutput) {
            return true;
        }
        boolean isForceNotOutput = message.get(message.size() - 1).isForceNotOutput();
        if (isForceNotOutput) {
            return false;
        }
        return GlobalContext.getInstance().isTraceEnabledInConfig();
    }

    /**
     * Evaluates the trace flag found at index {@code IDX_TRACE_FLAG} of the head info.
     * A flag of {@code TRACE_ENABLED} enables the trace; otherwise, or when the head info
     * is too short, the trace log config decides.
     *
     * @param headInfo head info carrying the trace flag
     * @return event enabled state.
     */
    public static boolean isTraceEnabledDependsOnEventAndConfig(String[] headInfo) {
        if (headInfo != null && headInfo.length >= IDX_TRACE_FLAG + 1) {
            String traceFlag = headInfo[IDX_TRACE_FLAG];
            return isTraceEnabledBasedOnTraceFlag(traceFlag);
        }

        return isTraceEnabledBasedOnTraceFlag(null);
    }

    public static boolean isTraceEnabledBasedOnTraceFlag(String traceFlag) {
        // Only TRACE_ENABLED overrides config here; TRACE_DISABLED and null both fall through to
        // ConfigUtils.isTraceLog.
        if (isForceOutputRequired(traceFlag)) {
            return true;
        }
        return ConfigUtils.isTraceLog();
    }

    public static boolean isForceOutputRequired(String traceFlag) {
        // Calling equals on the constant makes a null flag simply false.
        return TRACE_ENABLED.equals(traceFlag);
    }

    public static boolean isForceNotOutputRequired(String traceFlag) {
        return TRACE_DISABLED.equals(traceFlag);
    }

    /**
     * Returns the same event it was given, so callers can cast the result back to their own event
     * type.
     */
    protected static IEvent appendLogCenterNecessaryEventInfo(IEvent event, int version) {
        event.setStringArrayAttributeValue("23", new String[]{"", "", "", ""});
        // 改造日志版本号，T3应该是3，T2应该是2
        event.setIntegerAttributeValue("37", version);
        return event;
    }

    public static byte[] getTraceEventDisabledHintBytes(Protocol protocol, Encode encode) {
        if (null == protocol) {
            // Without a protocol, the hint is encoded with the platform default charset.
            return TRACE_EVENT_DISABLED_HINT.getBytes();
        }
        String charset = "UTF-8";
        //除了T3  t2都要 GBK
        if (protocol != Protocol.T3 && null != encode && encode== Encode.GBK) {
            charset = "GBK";
        }
        try {
            if (protocol == Protocol.T2) {
                // T2 carries the hint as a one-row dataset with a single "message" column inside a
                // CommonEvent_1.
                IDataset dss = DatasetService.getDefaultInstance().getDataset();
                dss.addColumn(MESSAGE, 83);
                dss.appendRow();
                dss.updateValue(MESSAGE, TRACE_EVENT_DISABLED_HINT);
                CommonEvent_1 t2Event = new CommonEvent_1();
                t2Event.putEventData(dss);
                t2Event = (CommonEvent_1) appendLogCenterNecessaryEventInfo(t2Event, 2);
                return t2Event.packAllAttributes(charset);

            } else if (protocol == Protocol.T3) {
                T3Event t3Event = new T3Event();
                // T3 carries the hint directly as the event body.
                t3Event.setEventBody(TRACE_EVENT_DISABLED_HINT);
                t3Event = (T3Event) appendLogCenterNecessaryEventInfo(t3Event, 3);
                return t3Event.packAllAttributes(charset);
            } else {
                return TRACE_EVENT_DISABLED_HINT.getBytes();
            }
        } catch (Exception e) {
            // do nothing
        }
        // Any packing failure falls back to the plain hint bytes in the platform default charset.
        return TRACE_EVENT_DISABLED_HINT.getBytes();
    }
}
