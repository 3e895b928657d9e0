/*
 * Declares the operations on the current call's context and has no behaviour of its own;
 * implementations decide storage and scope. Most state comes in pairs, a setter or put beside a
 * getter, plus clear, reset, close or clean calls that undo it. Code that sets the sharding, tag
 * or trace flag should therefore pair the call with its clear or reset. Baggage is kept per
 * direction, request and response, and keyed by string.
 */
package com.wellebex.jrescloud.rpc.api;

import com.wellebex.jrescloud.common.exception.UnSupportedException;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The context of the current RPC call (per thread): baggage passed with the request and the
 * response, sharding, tags, timeout, trace flags and the async handles.
 */
public interface IRpcContext {

    void putRequestBaggage(String key, String value);

    void putResponseBaggage(String key, String value);

    String getRequestBaggage(String key);

    String getResponseBaggage(String key);

    void putResponseException(String errorCode, String errorMessage);

    /**
     * These are two different handles. getFuture returns a java.util.concurrent Future with no
     * fixed result type. getAsyncFuture returns the provider-side AsyncFuture, whose set overloads
     * take a value or a Throwable.
     */
    Future<?> getFuture();

    AsyncFuture getAsyncFuture();

    void set(String key, Object value);

    Object get(String key);

    void clearContext();

    IEvent getEvent();

    String[] getSenderInfo();

    void putSenderInfo(String[] senderInfo);

    /**
     * The send methods come in pairs; each second overload adds a String-to-Object context map
     * after the function id and body.
     */
    void sendT3BySenderInfo(String[] sendInfo, String functionId, Object body);

    void sendT3BySenderInfo(String[] sendInfo, String functionId, Object body, Map<String, Object> context);

    void sendT3ToCresByIdentityName(String identityName, String functionId, Object body);

    void sendT3ToCresByIdentityName(String identityName, String functionId, Object body, Map<String, Object> context);

    Set<String> getAllCresIdentityNames();

    String getPartition(String providerApplication, String column, String value);

    /**
     * This overload narrows the lookup by the provider's group as well as its application, column
     * and value.
     */
    String getPartition(String providerApplication, String providerGroup, String column, String value);

    String getProcessID();

    String getLocale();

    void setCurrentSharding(String sharding);

    String getCurrentSharding();

    void clearCurrentSharding();

    /**
     * close and reopen form their own pair, separate from clearCurrentSharding.
     */
    void closeCurrentSharding();

    void reopenCurrentSharding();

    void setTag(String tag);

    String getTag();

    void setForceUseTag(boolean forceUseTag);

    boolean isForceUseTag();

    void setAppReservedField(String appReserved);

    String getAppReservedField();

    void setSystemNo(String systemNo);

    String getSystemNo();

    void setSubSystemNo(String subSystemNo);

    String getSubSystemNo();

    void setBranchNo(String branchNo);

    String getBranchNo();

    void setCompID(String compId);

    String getCompID();

    /**
     * Only a setter exists for the timeout; this interface offers no getter or reset for it.
     */
    void setTimeout(int timeout);

    String getClientChannelCensoredByIAR();

    void clearCurrentLogIdx();

    /**
     * Declares the checked UnSupportedException, so callers must catch or declare it.
     */
    boolean isReadWriteSplitting() throws UnSupportedException;

    String getEventWideIpMac();

    void disableDownstreamTraceLogEvent();

    void resetDownstreamTraceLogEvent();

    void setTraceFlag(String traceFlag);

    String getTraceFlag();

    void resetTraceFlag();

    void setPackVersion(int packVersion);

    void cleanProxyFlag();
}
