/*
 * Holds one registered HTTP service address as protocol, host, port, path and a sorted parameter
 * map, and converts it to and from its string form. The string is built by buildString: first
 * toSimpleString(), then the parameters in key order. The String constructor splits that form back
 * into its parts. Setters store named parameters through set(), which removes a key when the value
 * is null. toString() and buildDatas() include the timestamp parameter, while
 * toStringWithOutTimeStamp() leaves it out, so two registrations that differ only in time give the
 * same string. encode and decode are static UTF-8 helpers that map null or empty input to "".
 */
package com.wellebex.jrescloud.registry.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * A registered HTTP service address: {@code protocol://host:port/path?key=value&...}. Parameters
 * are written in key order, so equal URLs give equal strings. The string, URL-encoded, is the
 * registry node name.
 */
public class URL {

    private static final String TIMESTAMP = "timestamp";

    private String protocol;
    private String host;
    private Integer port;
    private String path;
    /**
     * Because a TreeMap keeps keys sorted, the same parameters set in any order produce the same
     * string. For example, b=2 then a=1 is written ?a=1&b=2.
     */
    private final Map<String, String> parameters = new TreeMap<String, String>();

    public URL() {
    }

    /**
     * Parses the form produced by {@link #toString()}.
     */
    public URL(String url) {
        String rest = url;
        int i = rest.indexOf("://");
        if (i >= 0) {
            protocol = emptyToNull(rest.substring(0, i));
            rest = rest.substring(i + 3);
        }
        i = rest.indexOf('?');
        if (i >= 0) {
            for (String pair : rest.substring(i + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty key are dropped. Only the first '=' splits a
                // pair, so a value may itself contain '='.
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            rest = rest.substring(0, i);
        }
        i = rest.indexOf('/');
        if (i >= 0) {
            path = emptyToNull(rest.substring(i + 1));
            rest = rest.substring(0, i);
        }
        // lastIndexOf splits the port off the last ':' left after the path is removed. An empty
        // port or the text "null" leaves port null, and any other non-number throws
        // NumberFormatException.
        i = rest.lastIndexOf(':');
        if (i >= 0) {
            String portStr = rest.substring(i + 1);
            port = portStr.isEmpty() || "null".equals(portStr) ? null : Integer.valueOf(portStr);
            rest = rest.substring(0, i);
        }
        host = emptyToNull(rest);
    }

    public static String encode(String value) {
        // Null and empty both give "". UTF-8 is a charset every JVM must support, so the catch
        // only wraps the checked exception.
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The content stored in the registry node: the full URL string.
     */
    public String buildDatas() {
        // Includes the timestamp parameter, unlike toStringWithOutTimeStamp().
        return toString();
    }

    /**
     * protocol://host:port/path, without parameters.
     */
    public String toSimpleString() {
        // Null parts are written as empty, but the separators are always present. This keeps the
        // layout the constructor expects.
        return (protocol == null ? "" : protocol) + "://" + (host == null ? "" : host) + ":"
                + (port == null ? "" : port) + "/" + (path == null ? "" : path);
    }

    public String toStringWithOutTimeStamp() {
        return buildString(false);
    }

    @Override
    public String toString() {
        return buildString(true);
    }

    private String buildString(boolean withTimestamp) {
        StringBuilder buf = new StringBuilder(toSimpleString());
        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Only the timestamp key is skipped; every other parameter is written.
            if (!withTimestamp && TIMESTAMP.equals(entry.getKey())) {
                continue;
            }
            // Keys and values are appended as stored, without encoding. The first parameter is
            // preceded by '?' and each later one by '&'.
            buf.append(first ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        return buf.toString();
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private void set(String key, String value) {
        // A null value removes the key, so it is left out of the string instead of being written
        // as key=null.
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAccepts(String accepts) {
        set("accepts", accepts);
    }

    public void setAlive(String alive) {
        set("alive", alive);
    }

    public void setAnyhost(String anyhost) {
        set("anyhost", anyhost);
    }

    public String getApidescs() {
        return parameters.get("apidescs");
    }

    public void setApidescs(String apidescs) {
        set("apidescs", apidescs);
    }

    public String getApis() {
        return parameters.get("apis");
    }

    public void setApis(String apis) {
        set("apis", apis);
    }

    public String getApiurls() {
        return parameters.get("apiurls");
    }

    public void setApiurls(String apiurls) {
        set("apiurls", apiurls);
    }

    public void setAppalias(String appalias) {
        set("appalias", appalias);
    }

    public String getApplication() {
        return parameters.get("application");
    }

    public void setApplication(String application) {
        set("application", application);
    }

    public void setApppartition(String apppartition) {
        set("apppartition", apppartition);
    }

    public void setCharset(String charset) {
        set("charset", charset);
    }

    public void setCorethreads(String corethreads) {
        set("corethreads", corethreads);
    }

    /**
     * "true" or "false" when the node says whether it is ephemeral; null leaves it to the
     * registry's default.
     */
    public String getDynamic() {
        return parameters.get("dynamic");
    }

    public void setGeneric(String generic) {
        set("generic", generic);
    }

    public String getGroup() {
        return parameters.get("group");
    }

    public void setGroup(String group) {
        set("group", group);
    }

    public void setInterface(String interfaceName) {
        set("interface", interfaceName);
    }

    public void setKeepalive(String keepalive) {
        set("keepalive", keepalive);
    }

    public String getMethods() {
        return parameters.get("methods");
    }

    public void setMethods(String methods) {
        set("methods", methods);
    }

    public String getPartitions() {
        return parameters.get("partitions");
    }

    public void setPartitions(String partitions) {
        set("partitions", partitions);
    }

    public void setPid(String pid) {
        set("pid", pid);
    }

    public void setRevision(String revision) {
        set("revision", revision);
    }

    public String getSide() {
        return parameters.get("side");
    }

    public void setSide(String side) {
        set("side", side);
    }

    public void setThreads(String threads) {
        set("threads", threads);
    }

    /**
     * Goes through the TIMESTAMP constant, the same key that buildString(false) skips.
     */
    public void setTimestamp(String timestamp) {
        set(TIMESTAMP, timestamp);
    }

    public void setUrllowercase(String urllowercase) {
        set("urllowercase", urllowercase);
    }

    public String getVersion() {
        return parameters.get("version");
    }

    public void setVersion(String version) {
        set("version", version);
    }
}
