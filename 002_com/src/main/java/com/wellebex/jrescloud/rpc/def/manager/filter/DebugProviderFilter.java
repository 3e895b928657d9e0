/*
 * Records debug traces around provider-side calls when the configured protocol name is "t3" and
 * DebugCache marks the request's event for debugging. Before the call it sends an "addTrace"
 * command of type "0" with the function id, the method name, the JSON arguments and the Base64
 * message body. After the call it sends type "1" with a return code and the JSON of either the
 * result or the exception converted to a BaseException. Both records go through
 * CommandExecutor.execute with the protocol name. isDebug is computed once and reused for the
 * response record, whether the call returns or throws.
 */
package com.wellebex.jrescloud.rpc.def.manager.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugCache;
import com.wellebex.jrescloud.rpc.def.manager.command.CommandExecutor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate(group = "provider", order = -9990)
public class DebugProviderFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(DebugProviderFilter.class);
    private static final String PROTOCOL_T3="t3";
    @SuppressWarnings({"rawtypes", "deprecation"})
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String t2Version = ConfigUtils.get("rpc.protocol.name");
        // Any protocol name other than "t3" bypasses all tracing and invokes directly.
        if (!StringUtils.equals(t2Version,PROTOCOL_T3)){
            return invoker.invoke(invocation);
        }

        Map<String, String> attachments = invocation.getAttachments();
        IEvent event = null;
        // For invocations that are not DefaultRpcInvocation, event stays null and
        // DebugCache.isDebug decides with a null event.
        if(invocation instanceof DefaultRpcInvocation){
            DefaultRpcInvocation tempInvocation = (DefaultRpcInvocation) invocation;
            event = tempInvocation.getEvent();
        }
        boolean isDebug = DebugCache.isDebug(event);
        if (isDebug) {
            Map<String, Object> other = new HashMap<>();
            other.put("functionId", attachments.get("invoke.functionId"));
            other.put("type", "0");
            // The request record names the method resolved through RpcUtils.getMethod, while the
            // response records use invocation.getMethodName().
            other.put("api", RpcUtils.getMethod(invoker, invocation).getName());
            String value = null;
            try {
                // A serialization failure is only logged at debug level, and the record is still
                // sent with a null value.
                value = JsonUtils.getObjectMapper().writeValueAsString(invocation.getArguments());
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
            }
            other.put("value", value);
            try {
                if(invocation instanceof DefaultRpcInvocation){
                    DefaultRpcInvocation tempRpcInvocation = (DefaultRpcInvocation) invocation;
                    // The raw message body is Base64-encoded. A failure here only drops the
                    // "event" entry and logs a warning; the trace is still sent.
                    other.put("event", Base64.encode(tempRpcInvocation.getMsgBody()));
                }
            } catch (Exception e) {
                logger.warn("Exception during debug trace. ", e);
            }
            CommandExecutor.execute("addTrace", t2Version, other);
        }

        BaseException baseException = null;
        try {
            Result result = invoker.invoke(invocation);
            if (result.hasException()) {
                // An exception carried inside the Result is converted with -1 as the second
                // argument, while the thrown-exception path below passes Integer.MAX_VALUE.
                baseException = ExceptionUtils.getBaseException(result.getException(), -1);
            }

            if (isDebug) {
                Map<String, Object> other = new HashMap<>();
                other.put("functionId", attachments.get("invoke.functionId"));
                other.put("type", "1");
                other.put("api", invocation.getMethodName());

                String value = null;
                if (result.hasException()) {
                    // When the result holds an exception, the recorded value is the converted
                    // BaseException rather than the raw exception.
                    other.put("returnCode", "-1");
                    try {
                        value = JsonUtils.getObjectMapper().writeValueAsString(baseException);
                    } catch (Exception e) {
                        logger.debug(e.getMessage(), e);
                    }
                } else {
                    other.put("returnCode", "0");
                    try {
                        value = JsonUtils.getObjectMapper().writeValueAsString(result.getValue());
                    } catch (Exception e) {
                        logger.debug(e.getMessage(), e);
                    }
                }

                other.put("value", value);
                CommandExecutor.execute("addTrace", t2Version, other);
            }

            return result;
        } catch (Exception e) {
            // Exceptions thrown by the downstream invoker are traced with returnCode "-1" and then
            // rethrown unchanged, so callers see the original exception.
            baseException = ExceptionUtils.getBaseException(e, Integer.MAX_VALUE);

            if (isDebug) {
                Map<String, Object> other = new HashMap<>();
                other.put("functionId", attachments.get("invoke.functionId"));
                other.put("type", "1");
                other.put("api", invocation.getMethodName());

                other.put("returnCode", "-1");
                String value = null;
                try {
                    value = JsonUtils.getObjectMapper().writeValueAsString(baseException);
                } catch (Exception e1) {
                    logger.debug(e1.getMessage(), e1);
                }

                other.put("value", value);

                CommandExecutor.execute("addTrace", t2Version, other);
            }

            throw e;
        }
    }
}
