/*
 * Collects the spans of one traced call under a single trace id and turns them into JSON log
 * lines. A caller first sets the trace id (setOrNewTraceId or newTraceId), the span id and the
 * server name, then calls the create methods. Each create method stamps a TraceSpan with the time,
 * app name, local IP and the current thread's SpanContext values, and appends it to the list. Each
 * create method returns null and records nothing when the trace id is empty or the thread's
 * SpanContext lacks a charset or span type. toStrings then renders the collected spans in creation
 * order, one JSON string each.
 */
package com.wellebex.jrescloud.trace.log;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.DateUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.trace.log.contants.DepotEnum;
import com.wellebex.jrescloud.trace.log.contants.LogTypeEnum;
import com.wellebex.jrescloud.trace.log.contants.ModuleEnum;
import com.wellebex.jrescloud.trace.log.contants.ResponseEnum;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class TraceLog {

    /**
     * Static, so one counter is shared by every TraceLog in the JVM rather than kept per trace;
     * getNextSpanNo hands out 0, 1, 2 and so on across all instances.
     */
    private static AtomicInteger spanNo = new AtomicInteger(0);
    private String traceId;

    /**
     * Shared by every span this log creates; the create methods read it, and createServerStartSpan
     * may set it to "0".
     */
    private String spanId;
    /**
     * 请求方 或 响应方 namespace
     */
    private String serverName;
    /**
     * Spans accumulate in call order and toStrings emits one string per entry in that same order;
     * nothing in this class removes entries.
     */
    private List<TraceSpan> spans = new ArrayList<>(2);

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * A null or whitespace-only id makes TraceUtils generate a fresh one; any other value is kept
     * as given, untrimmed, so " abc " is stored with its spaces.
     */
    public void setOrNewTraceId(String traceId) {
        if (null == traceId || "".equals(traceId.trim())) {
            this.newTraceId();
        } else {
            this.traceId = traceId;
        }
    }

    public void newTraceId() {
        this.traceId = TraceUtils.generatorTraceId();
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * 创建客户端发送的span
     *
     * @return TraceSpan 若traceId 无值或SpanContext的charset,spanType校验不通过则返回null
     */
    public TraceSpan createClientStartSpan() {
        if (StringUtils.isEmpty(traceId)) {
            return null;
        }
        if (!checkSpanContext()) {
            return null;
        }
        // Unlike createServerStartSpan, a missing span id is not defaulted to "0" here, so the
        // client side must set one before this call.
        if (StringUtils.isEmpty(spanId)) {
            return null;
        }

        TraceSpan traceSpan = new TraceSpan();
        traceSpan.setSpanId(this.spanId);                                // span_id
        // The client start span always uses the request depot, because this method takes no depot
        // argument.
        traceSpan.setDepotId(DepotEnum.REQ.getDepot());                  //depot_id
        traceSpan.setModuleType(ModuleEnum.CS.getModule());             // module_type
        traceSpan.setTimestamp(DateUtils.getDateStringNow());          //timestamp
        traceSpan.setName(ConfigUtils.getAppName());                     // name
        traceSpan.setIp(NetUtils.getLocalHost());                                  // ip
        traceSpan.setServerName(this.serverName);                      // server_name
        // Charset, span type and version come from the calling thread's SpanContext, so this must
        // run on the thread where that context was filled in.
        traceSpan.setCharset(SpanContext.getContext().getCharset());      // charset
        traceSpan.setSpanType(SpanContext.getContext().getSpanType());    // span_type
        traceSpan.setVersion(SpanContext.getContext().getVersion());      // version

        this.spans.add(traceSpan);

        return traceSpan;
    }

    /**
     * 创建服务端接收的span
     *
     * @return TraceSpan 若traceId 无值或SpanContext的charset,spanType校验不通过则返回null
     */
    public TraceSpan createServerStartSpan(String depotId) {
        if (StringUtils.isEmpty(traceId)) {
            return null;
        }
        if (!checkSpanContext()) {
            return null;
        }

        TraceSpan traceSpan = new TraceSpan();
        // An absent or blank span id is treated as the root: "0" is written both to the span and
        // back to this log, so a later end span created on the same object reuses "0".
        if (null == this.spanId || "".equals(this.spanId.trim())) {
            traceSpan.setSpanId("0");
            this.spanId = "0";
        } else {
            traceSpan.setSpanId(this.spanId);
        }
        // A given depot id is lowercased, so "REQ_X" becomes "req_x"; an empty one falls back to
        // the request depot.
        if (StringUtils.isEmpty(depotId)) {
            traceSpan.setDepotId(DepotEnum.REQ.getDepot());   //depot_id
        } else {
            traceSpan.setDepotId(depotId.toLowerCase());
        }
        traceSpan.setModuleType(ModuleEnum.SR.getModule());              // module_type
        traceSpan.setTimestamp(DateUtils.getDateStringNow());          //timestamp
        traceSpan.setName(ConfigUtils.getAppName());                     // name
        traceSpan.setIp(NetUtils.getLocalHost());                                  // ip
        traceSpan.setServerName(this.serverName);                      // server_name
        traceSpan.setCharset(SpanContext.getContext().getCharset());      // charset
        traceSpan.setSpanType(SpanContext.getContext().getSpanType());    // span_type
        traceSpan.setVersion(SpanContext.getContext().getVersion());      // version

        this.spans.add(traceSpan);

        return traceSpan;
    }

    /**
     * Records the client receiving a reply. The span id is copied from this log as it stands, so
     * it may be null, which toStrings renders as an empty string. Here the depot id is stored
     * without lowercasing, unlike in the two server methods.
     */
    public TraceSpan createClientEndSpan(String depotId, Object myPackage) {
        if (StringUtils.isEmpty(traceId)) {
            return null;
        }
        if (!checkSpanContext()) {
            return null;
        }

        TraceSpan traceSpan = new TraceSpan();
        traceSpan.setSpanId(this.spanId);                                 // span_id
        traceSpan.setModuleType(ModuleEnum.CR.getModule());             // module_type
        if (StringUtils.isEmpty(depotId)) {
            traceSpan.setDepotId(DepotEnum.RES.getDepot());                   //depot_id
        } else {
            traceSpan.setDepotId(depotId);
        }
        // Outcome rules: null means success with no package; a BaseException means failure, with a
        // JSON object holding its error code and escaped message; a byte[] means success, with its
        // Base64 text under "message"; any other object means success with no package.
        if (null == myPackage) {
            traceSpan.setResponseStatus(ResponseEnum.SUCCESS.getResult());    // response_status
        } else if (myPackage instanceof BaseException) {
            BaseException hsRpcException = (BaseException) myPackage;
            traceSpan.setResponseStatus(ResponseEnum.FAIL.getResult());        // response_status
            // The fragment is built by hand, and toStrings later appends it unquoted, so the
            // message goes through escapeJson first; a double quote inside the message becomes a
            // backslash followed by a quote.
            traceSpan.setMyPackage("{\"error_no\":\"" + hsRpcException.getErrorCode() + "\"," +
                    "\"error_info\":\"" + escapeJson(hsRpcException.getMessage()) + "\"}");    // my_package
        } else {
            traceSpan.setResponseStatus(ResponseEnum.SUCCESS.getResult());    // response_status
            if (myPackage instanceof byte[]){
            	byte[] bmyPackage =(byte[])myPackage;
            	traceSpan.setMyPackage("{\"message\":\"" + Base64.encode(bmyPackage) + "\"}");    // my_package
            }
            
        }
        traceSpan.setTimestamp(DateUtils.getDateStringNow());          //timestamp
        traceSpan.setName(ConfigUtils.getAppName());                     // name
        traceSpan.setIp(NetUtils.getLocalHost());                                  // ip
        traceSpan.setServerName(this.serverName);                      // server_name
        traceSpan.setCharset(SpanContext.getContext().getCharset());      // charset
        traceSpan.setSpanType(SpanContext.getContext().getSpanType());    // span_type
        traceSpan.setVersion(SpanContext.getContext().getVersion());      // version

        this.spans.add(traceSpan);

        return traceSpan;
    }

    /**
     * Records the server sending its reply. It follows the same steps as createClientEndSpan,
     * except that the depot id is lowercased and any non-exception result, a byte[] included, is
     * marked as success with no package attached.
     */
    public TraceSpan createServerEndSpan(String depotId, Object myPackage) {
        if (StringUtils.isEmpty(traceId)) {
            return null;
        }
        if (!checkSpanContext()) {
            return null;
        }

        TraceSpan traceSpan = new TraceSpan();
        traceSpan.setSpanId(this.spanId);                                 // span_id
        traceSpan.setModuleType(ModuleEnum.SS.getModule());             // module_type
        if (StringUtils.isEmpty(depotId)) {
            traceSpan.setDepotId(DepotEnum.RES.getDepot());                   //depot_id
        } else {
            traceSpan.setDepotId(depotId.toLowerCase());
        }
        if (null == myPackage) {
            traceSpan.setResponseStatus(ResponseEnum.SUCCESS.getResult());    // response_status
        } else if (myPackage instanceof BaseException) {
        	BaseException hsRpcException = (BaseException) myPackage;
            traceSpan.setResponseStatus(ResponseEnum.FAIL.getResult());        // response_status
            traceSpan.setMyPackage("{\"error_no\":\"" + hsRpcException.getErrorCode() + "\"," +
                    "\"error_info\":\"" + escapeJson(hsRpcException.getMessage()) + "\"}");    // my_package
        } else {
            traceSpan.setResponseStatus(ResponseEnum.SUCCESS.getResult());
        }
        traceSpan.setTimestamp(DateUtils.getDateStringNow());          //timestamp
        traceSpan.setName(ConfigUtils.getAppName());                     // name
        traceSpan.setIp(NetUtils.getLocalHost());                                  // ip
        traceSpan.setServerName(this.serverName);                      // server_name
        traceSpan.setCharset(SpanContext.getContext().getCharset());      // charset
        traceSpan.setSpanType(SpanContext.getContext().getSpanType());    // span_type
        traceSpan.setVersion(SpanContext.getContext().getVersion());      // version

        this.spans.add(traceSpan);

        return traceSpan;
    }

    /**
     * Both values are read from the current thread's SpanContext. A fresh context has a null span
     * type, so this check fails until setSpanType has been called with a non-empty value on that
     * thread.
     */
    private boolean checkSpanContext() {
        if (StringUtils.isEmpty(SpanContext.getContext().getCharset())) {
            return false;
        }
        if (StringUtils.isEmpty(SpanContext.getContext().getSpanType())) {
            return false;
        }
        return true;
    }

    private static String escapeJson(String value) {
        if (null == value) {
            return null;
        }
        // The 16 extra chars of capacity leave room for a few escapes before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the current value and then increments it atomically, so concurrent callers never
     * receive the same number; past Integer.MAX_VALUE the counter wraps to negative values.
     */
    public int getNextSpanNo() {
        return spanNo.getAndAdd(1);
    }

    /**
     * Returns null, not an empty list, when no span has been created. Each string has the form
     * {"type":"T","info":[14 quoted fields]}, optionally followed by a myPackage member.
     */
    public List<String> toStrings() {
        if (this.spans.size() == 0) {
            return null;
        }

        List<String> logs = new ArrayList<String>(this.spans.size());
        for (TraceSpan span : this.spans) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("{\"type\":\"");
            // A span without a type of its own is labelled with the TRACE log type.
            buffer.append(null == span.getType() ? LogTypeEnum.TRACE.getType() : span.getType());
            buffer.append("\",\"info\":[\"");
            // Every span is written with this log's trace id as it is at serialization time, not
            // at span creation.
            buffer.append(null == this.traceId ? "" : this.traceId);
            buffer.append("\",\"");
            // The fields are positional, so the order of these appends is the record format that
            // readers rely on; a null field becomes an empty string, so the field count never
            // changes.
            buffer.append(null == span.getSpanId() ? "" : span.getSpanId());
            buffer.append("\",\"");
            buffer.append(null == span.getDepotId() ? "" : span.getDepotId());
            buffer.append("\",\"");
            buffer.append(null == span.getModuleType() ? "" : span.getModuleType());
            buffer.append("\",\"");
            buffer.append(null == span.getTimestamp() ? "" : span.getTimestamp());
            buffer.append("\",\"");
            buffer.append(null == span.getName() ? "" : span.getName());
            buffer.append("\",\"");
            buffer.append(null == span.getIp() ? "" : span.getIp());
            buffer.append("\",\"");
            buffer.append(null == span.getResponseStatus() ? "" : span.getResponseStatus());
            buffer.append("\",\"");
            buffer.append(null == span.getVersion() ? "" : span.getVersion());
            buffer.append("\",\"");
            buffer.append(null == span.getSpanType() ? "" : span.getSpanType());
            buffer.append("\",\"");
            buffer.append(null == span.getServerName() ? "" : span.getServerName());
            buffer.append("\",\"");
            buffer.append(null == span.getAppType() ? "" : span.getAppType());
            buffer.append("\",\"");
            buffer.append(null == span.getCharset() ? "" : span.getCharset());
            buffer.append("\",\"");
            buffer.append(null == span.getServerPath() ? "" : span.getServerPath());
            buffer.append("\"]");
            // The package is appended raw rather than quoted, because the end-span methods already
            // store it as a JSON object; an empty package is left out entirely.
            if (null != span.getMyPackage() && !span.getMyPackage().equals("")) {
                buffer.append(",\"myPackage\":");
                buffer.append(span.getMyPackage());
            }
            buffer.append("}");
            logs.add(buffer.toString());
        }

        return logs;
    }
}
