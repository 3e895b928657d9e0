package com.wellebex.jrescloud.rpc.parameter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * A generic call over T3: the target function and its JSON body.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class T3InvokeParam {

    /** Provider application. */
    private String application;

    private String interfaceName;

    private String group;

    private String version;

    private String functionId;

    /** Service (provider system) name, for its url/charset keys. */
    private String service;

    /** The request body (a JSON string, or an object written as JSON). */
    private Object body;

    /** Request baggage sent with the call. */
    private Map<String, String> attachments;

    /** Direct url of the provider; empty means the registry. */
    private String targetUrl;

    private Integer timeout;

    private String partition;

    private String charset;
}
