/*
 * Holds thirteen String fields of one trace log record. Each has a getter, and eleven have a
 * setter that stores the value without any check. The class is abstract but has no abstract
 * methods, so it is used only through subclasses; it has no synchronization, and every field
 * starts null.
 */
package com.wellebex.jrescloud.trace.log;

/**
 * Fields of one legacy trace log line; TraceLog fills them and writes them in a fixed order.
 * type and appType have no setter here, so TraceLog writes their defaults.
 */
@Deprecated
public abstract class AbstractSpan {

    /**
     * Private and assigned nowhere in this class, so subclasses cannot set it directly.
     */
    private String type;
    private String spanId;
    private String depotId;
    private String moduleType;
    /**
     * Kept as a String, with no format checked.
     */
    private String timestamp;
    private String name;
    private String ip;
    private String responseStatus;
    private String version;
    private String spanType;
    private String serverName;
    /**
     * Like type, nothing in this class assigns it.
     */
    private String appType;
    private String charset;

    public String getType() {
        return type;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getDepotId() {
        return depotId;
    }

    public void setDepotId(String depotId) {
        this.depotId = depotId;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSpanType() {
        return spanType;
    }

    public void setSpanType(String spanType) {
        this.spanType = spanType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getAppType() {
        return appType;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Stored as given; it is not checked to be a valid charset name.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
}
